package net.garrino.emea.sap.configuration;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Provide access to the database configuration
 * 
 */
public final class DatabaseConfiguration {

	/**
	 * The instance.
	 */
	private static DatabaseConfiguration instance;
	
	/**
	 * Cached configuration.
	 */
	private Configuration configuration;
	
	/**
	 * Get the instance.
	 */
	public static synchronized DatabaseConfiguration getInstance() {
		// Lazy single instance, created at most once because the method is synchronized.
		if (instance == null) {
			instance = new DatabaseConfiguration();
		}

		return instance;
	}

	/**
	 * Constructor
	 */
	private DatabaseConfiguration() {
		try {
			configuration = new PropertiesConfiguration("database.properties");
		} catch (org.apache.commons.configuration.ConfigurationException e) {
			// Wrapped into this package's unchecked ConfigurationException, since the constructor
			// declares no checked exception.
			throw new ConfigurationException(e);
		}
	}
	
	/**
	 * @return the driver
	 */
	public String getDriver() {
		// A missing key yields null, so trim() fails. The same applies to user and check target.
		return configuration.getString("database.jdbc.driver").trim();
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		// Not trimmed, so any surrounding spaces in the password are kept, and the same holds for
		// the URL.
		return configuration.getString("database.jdbc.password");
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return configuration.getString("database.jdbc.url");
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return configuration.getString("database.jdbc.user").trim();
	}

	/**
	 * @return the debug
	 */
	public boolean isDebug() {
		// Key without a default, so it must be present.
		return configuration.getBoolean("database.jdbc.debug");
	}

	/**
	 * Database: check enabled?
	 */
	public boolean isCheckEnabled() {
		return configuration.getBoolean("database.check.ping.enabled");
	}

	/**
	 * Database: check ping timeout
	 */
	public int getCheckTimeout() {
		// At least 1. The key has no default.
		return Math.max(1, configuration.getInt("database.check.ping.timeout"));
	}
	
	/**
	 * Database: check ping target
	 */
	public String getCheckTarget() {
		return configuration.getString("database.check.ping.target").trim();
	}
	
	/**
	 * Import Batch Size
	 * 
	 */
	public int getImportBatchSize() {
		// A value of 0 or less becomes 1, so every batch holds at least one row.
		return Math.max(1, configuration.getInt("database.import.batch.size"));
	}
	
	/**
	 * Import Reload Meta Data from DB info
	 * 
	 */
	public boolean isReloadMetadataOnFilejob() {
		// Defaults to false when absent, unlike the other boolean settings here, which must be
		// present.
		return configuration.getBoolean("database.import.filejob.metadata.reload", false);
	}
}
