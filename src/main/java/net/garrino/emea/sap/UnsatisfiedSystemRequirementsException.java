package net.garrino.emea.sap;

/**
 * Indicates that something regarding the system requirements does not meet - so we can't work.
 * 
 */
public class UnsatisfiedSystemRequirementsException extends Exception
{
    
    /**
     * Fixed serialization id. Change it only if the serialized form must become incompatible.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructor.
     */
    public UnsatisfiedSystemRequirementsException() {
        super();
    }
    
    /**
     * Constructor.
     * @param message the exception message.
     */
    public UnsatisfiedSystemRequirementsException(String message) {
        super(message);
    }
    
    /**
     * Constructor.
     * @param t the throwable.
     */
    public UnsatisfiedSystemRequirementsException(Throwable t) {
        super(t);
    }
    
    /**
     * Constructor.
     * @param message the exception message.
     * @param t the throwable.
     */
    public UnsatisfiedSystemRequirementsException(String message, Throwable t) {
        // Keeps the cause, so the resolve or IO failure behind a failed check appears in the
        // logged stack trace.
        super(message, t);
    }
    
}
