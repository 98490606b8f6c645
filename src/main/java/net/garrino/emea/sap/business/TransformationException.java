package net.garrino.emea.sap.business;

/**
 * Exception that can happen while transforming the source data for the target system.
 */
public class TransformationException extends WorkException {

	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor
	 */
	public TransformationException(String message) {
		super(message);
	}
	
	/**
	 * Constructor
	 */
	public TransformationException(String message, Throwable t) {
		// WorkException.getMessage appends this cause's message after " --> ".
		super(message, t);
	}

}
