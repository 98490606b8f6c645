package net.garrino.emea.sap.business;

/**
 * Exception that can happen on the source system.
 */
public class SourceSystemException extends WorkException {

	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor
	 */
	public SourceSystemException() {
		super();
	}
	
	/**
	 * Constructor
	 */
	public SourceSystemException(String message) {
		super(message);
	}
	
	/**
	 * Constructor
	 */	
	public SourceSystemException(Throwable t) {
		super(t);
	}

	
	/**
	 * Constructor
	 */
	public SourceSystemException(String message, Throwable t) {
		// WorkException.getMessage appends this cause's message after " --> ".
		super(message, t);
	}




}
