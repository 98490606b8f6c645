package net.garrino.emea.sap.business;

/**
 * Exceptions that can happen due to misconfiguration or missing input data
 */
public abstract class WorkException extends Exception {

	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = -672368390433273477L;
	
	/**
	 * Constructor
	 */
	protected WorkException() {
		super();
	}
	
	/**
	 * Constructor
	 */
	protected WorkException(String message) {
		super(message);
	}
	
	/**
	 * Constructor
	 */
	protected WorkException(Throwable t) {
		// Only the cause's class name: getMessage appends the cause's message itself.
		super(t == null ? null : t.getClass().getName(), t);
	}

	
	/**
	 * Constructor
	 */
	protected WorkException(String message, Throwable t) {
		super(message, t);
	}

	/**
	 * Get the message.
	 * 
	 */
	@Override
	public String getMessage() {
		StringBuilder result = new StringBuilder();
		
		// A null message is appended as the text "null".
		result.append(super.getMessage());
		
		// The check against this keeps a self-referencing cause from being appended. Example:
		// "Load failed" with cause "timeout" gives "Load failed --> timeout".
		if (getCause() != null && getCause() != this) {
			result.append(" --> ").append(getCause().getMessage());
		}
		
		return result.toString();
	}

}
