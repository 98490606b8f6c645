package net.garrino.emea.sap.persistence;

/**
 * Indicates that a persistence operation on the database failed.
 */
public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message, Throwable t) {
		super(message, t);
	}

}
