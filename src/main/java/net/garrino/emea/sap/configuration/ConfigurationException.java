package net.garrino.emea.sap.configuration;

/**
 * Unchecked wrapper for a configuration file that could not be loaded.
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public ConfigurationException(org.apache.commons.configuration.ConfigurationException e) {
		super(e);
	}

}
