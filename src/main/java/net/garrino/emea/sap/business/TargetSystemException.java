package net.garrino.emea.sap.business;

/**
 * Exception that can happen on the target system.
 */
public class TargetSystemException extends WorkException {

	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor
	 */
	public TargetSystemException() {
		super();
	}
	
	/**
	 * Constructor
	 */
	public TargetSystemException(String message) {
		super(message);
	}
	
	/**
	 * Constructor
	 */
	public TargetSystemException(Throwable t) {
		super(t);
	}

	
	/**
	 * Constructor
	 */
	public TargetSystemException(String message, Throwable t) {
		// WorkException.getMessage appends this cause's message after " --> ".
		super(message, t);
	}




}
