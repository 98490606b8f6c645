package net.garrino.emea.sap.configuration;

import java.math.BigInteger;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Provide access to the backend configuration
 * 
 */
public final class BackendConfiguration {
	
	/**
	 * The instance.
	 */
	private static BackendConfiguration instance;
	
	/**
	 * Cached configuration.
	 */
	private Configuration configuration;

	/**
	 * Get the instance.
	 */
	public static synchronized BackendConfiguration getInstance() {
		// Lazy single instance. The synchronized method ensures only one is ever created across
		// threads.
		if (instance == null) {
			instance = new BackendConfiguration();
		}

		return instance;
	}

	/**
	 * Constructor
	 */
	private BackendConfiguration() {
		try {
			// The file is loaded once, here. Each getter then reads from this cached
			// configuration.
			configuration = new PropertiesConfiguration("backend.properties");
		} catch (org.apache.commons.configuration.ConfigurationException e) {
			// The checked library exception is wrapped, and no throws clause is declared, so
			// callers receive it unchecked.
			throw new ConfigurationException(e);
		}
	}
	
	/**
	 * Backup directory enabled?
	 * 
	 */
	public boolean isBackupEnabled() {
		// Keys read without a default must be present. getBoolean and getInt throw when the key is
		// missing.
		return configuration.getBoolean("backend.backup.enabled");
	}

	/**
	 * Backup directory
	 * 
	 */
	public String getBackupDirectory() {
		// A missing key yields null here, so trim() fails. The same holds for every
		// getString(...).trim() without a default.
		return configuration.getString("backend.backup.directory").trim();
	}
	
	/**
	 * Work directory
	 * 
	 */
	public String getWorkDirectory() {
		return configuration.getString("backend.work.directory").trim();
	}

	/**
	 * Work directory: housekeeping enabled?
	 * 
	 */
	public boolean isWorkHousekeepingEnabled() {
		return configuration.getBoolean("backend.work.housekeeping.enabled");
	}

	/**
	 * Work directory: housekeeping days
	 * 
	 */
	public int getWorkHousekeepingDays() {
		// Negative values are clamped to 0.
		return Math.max(0, configuration.getInt("backend.work.housekeeping.days"));
	}

	/**
	 * Failed work archive enabled?
	 * 
	 */
	public boolean isFailedArchiveEnabled() {
		return configuration.getBoolean("backend.failed.archive.enabled");
	}

	/**
	 * Failed work archive directory
	 * 
	 */
	public String getFailedArchiveDirectory() {
		return configuration.getString("backend.failed.archive.directory").trim();
	}
	
	/**
	 * Failed work archive count
	 * 
	 */
	public int getFailedArchiveCount() {
		// Negative values are clamped to 0.
		return Math.max(0, configuration.getInt("backend.failed.archive.count"));
	}
	
	/**
	 * Get the backend type
	 */
	public BackendType getBackendType() {
		// The value is trimmed and upper-cased before lookup, so " csv " selects CSV. Any name
		// that is not an enum constant throws IllegalArgumentException.
		return BackendType.valueOf(configuration.getString("backend.type").trim().toUpperCase());
	}

	/**
	 * Backend Type: Simulation: count
	 */
	public int getBackendSimulationCount() {
		// A negative count becomes 0, which makes the simulation return no rows.
		return Math.max(0, configuration.getInt("backend.type.simulation.count"));
	}
	
	/**
	 * Backend Type: Simulation: NULL values enabled?
	 */
	public boolean isBackendSimulationNullEnabled() {
		return configuration.getBoolean("backend.type.simulation.null.enabled");
	}
	
	/**
	 * Backend Type: CSV: directory
	 */
	public String getBackendCsvDirectory() {
		return configuration.getString("backend.type.csv.directory").trim();
	}

	/**
	 * Backend Type: CSV: header available?
	 */
	public boolean isBackendCsvHeader() {
		// Defaults to true when the key is absent.
		return configuration.getBoolean("backend.type.csv.header", true);
	}

	/**
	 * Backend Type: CSV: delimiter
	 */
	public char getBackendCsvDelimiter() {
		// Only the first character left after trimming is used, so "; " gives ';'. A value of only
		// whitespace leaves an empty string, and charAt(0) then throws.
		return configuration.getString("backend.type.csv.delimiter", ",").trim().charAt(0);
	}

	/**
	 * Backend Type: CSV: quote
	 */
	public char getBackendCsvQuote() {
		String value = configuration.getString("backend.type.csv.quote", "\"").trim();

		// Empty string indicates no quote is to be used.
		if (value.length() == 0) {
			// The char 0 is the "no quote" marker, so callers must test for it rather than use it
			// as a quote.
			return 0;
		}

		return value.charAt(0);
	}

	/**
	 * Backend Type: CSV: date pattern
	 */
	public String getBackendCsvDatePattern() {
		return configuration.getString("backend.type.csv.date.pattern", "yyyy-MM-dd").trim();
	}

	/**
	 * Backend Type: SAP: Pool size
	 */
	public int getBackendSapPoolSize() {
		// At least 1, with a default of 6.
		return Math.max(1, configuration.getInt("backend.type.sap.pool.size", 6));
	}

	/**
	 * Backend Type: SAP: Max rows value
	 */
	public int getBackendSapMaxRowsValue() {
		// At least 1. The default Integer.MAX_VALUE leaves the row count practically unlimited.
		return Math.max(1, configuration.getInt("backend.type.sap.max.rows.value", Integer.MAX_VALUE));
	}

	/**
	 * Backend Type: SAP: Max rows enabled?
	 */
	public boolean isBackendSapMaxRowsEnabled() {
		return configuration.getBoolean("backend.type.sap.max.rows.enabled", true);
	}

	/**
	 * Backend Type: SAP: ID Range enabled?
	 */
	public boolean isBackendSapIdRangeEnabled() {
		// Off unless set.
		return configuration.getBoolean("backend.type.sap.idrange.enabled", false);
	}

	/**
	 * Backend Type: SAP: ID Range Fetchsize.
	 */
	public BigInteger getBackendSapIdRangeFetchsize() {
		// Neither trimmed nor clamped. The default is 10000.
		return configuration.getBigInteger("backend.type.sap.idrange.fetchsize", new BigInteger("10000"));
	}

	/**
	 * Backend Type: SAP: Custom Table-Name or Flat-Table parameter enabled?
	 */
	public boolean isBackendSapCustomTablenameParameterEnabled() {
		// Off unless set.
		return configuration.getBoolean("backend.type.sap.custom.tablename.parameter.enabled", false);
	}

	/**
	 * Backend Type: SAP: Custom Table-Name/Flat-Table parameter name
	 */
	public String getBackendSapCustomTablenameParameterName() {
		// Returned untrimmed, unlike most string settings here.
		return configuration.getString("backend.type.sap.custom.tablename.parameter.name", "TABLE");
	}

	/**
	 * Backend Type: SAP: Custom Date parameter name
	 */
	public String getBackendSapCustomDateParameterName() {
		// Returned untrimmed. The default is "S_EXDAT".
		return configuration.getString("backend.type.sap.custom.date.parameter.name", "S_EXDAT");
	}

	/**
	 * Backend Type: SAP: Custom Date parameter pattern
	 */
	public String getBackendSapCustomDateParameterPattern() {
		return configuration.getString("backend.type.sap.custom.date.parameter.pattern", "yyyyMMdd").trim();
	}

	/**
	 * Backend Type: SAP: ReturnMessage enabled?
	 */
	public boolean isBackendSapReturnMessageEnabled() {
		return configuration.getBoolean("backend.type.sap.return.message.enabled", true);
	}

	/**
	 * Backend Type: SAP: check enabled?
	 */
	public boolean isBackendSapCheckEnabled() {
		return configuration.getBoolean("backend.type.sap.check.ping.enabled");
	}

	/**
	 * Backend Type: SAP: check ping timeout
	 */
	public int getBackendSapCheckTimeout() {
		// At least 1. The key has no default and must be present.
		return Math.max(1, configuration.getInt("backend.type.sap.check.ping.timeout"));
	}
	
	/**
	 * Backend Type: SAP: check ping target
	 */
	public String getBackendSapCheckTarget() {
		return configuration.getString("backend.type.sap.check.ping.target").trim();
	}

	/**
	 * Backend Type: SAP: Function Pattern
	 */
	public String getBackendSapFunctionPattern() {
		// The default is "BAPI_{0}_GETLIST".
		return configuration.getString("backend.type.sap.function.pattern", "BAPI_{0}_GETLIST").trim();
	}

	/**
	 * Backend Type: SAP: Table Pattern
	 */
	public String getBackendSapTablePattern() {
		return configuration.getString("backend.type.sap.table.pattern", "{0}_LIST").trim();
	}

	/**
	 * Backend Type: SAP: Logon System
	 */
	public String getBackendSapLogon() {
		return configuration.getString("backend.type.sap.logon").trim();
	}
	
	/**
	 * Backend Type: SAP: Logon System #1: gwhost
	 */
	public String getBackendSapLogon1_gwhost() {
		return configuration.getString("backend.type.sap.logon.1.gwhost").trim();
	}
	
	/**
	 * Backend Type: SAP: Logon System #1: gwserv
	 */
	public String getBackendSapLogon1_gwserv() {
		return configuration.getString("backend.type.sap.logon.1.gwserv").trim();
	}
	
	/**
	 * Backend Type: SAP: Logon System #1: tpname
	 */
	public String getBackendSapLogon1_tpname() {
		return configuration.getString("backend.type.sap.logon.1.tpname").trim();
	}
	
	/**
	 * Backend Type: SAP: Logon System #2: gwhost
	 */
	public String getBackendSapLogon2_gwhost() {
		return configuration.getString("backend.type.sap.logon.2.gwhost").trim();
	}
	
	/**
	 * Backend Type: SAP: Logon System #2: gwserv
	 */
	public String getBackendSapLogon2_gwserv() {
		return configuration.getString("backend.type.sap.logon.2.gwserv").trim();
	}
	
	/**
	 * Backend Type: SAP: Logon System #2: tpname
	 */
	public String getBackendSapLogon2_tpname() {
		return configuration.getString("backend.type.sap.logon.2.tpname").trim();
	}
	
	/**
	 * Backend Type: SAP: Logon System #2: tphost
	 */
	public String getBackendSapLogon2_tphost() {
		return configuration.getString("backend.type.sap.logon.2.tphost").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #3: client
	 */
	public String getBackendSapLogon3_client() {
		return configuration.getString("backend.type.sap.logon.3.client").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #3: user
	 */
	public String getBackendSapLogon3_user() {
		return configuration.getString("backend.type.sap.logon.3.user").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #3: passwd
	 */
	public String getBackendSapLogon3_passwd() {
		// Trimmed like the other settings, so leading or trailing spaces in the password are
		// dropped.
		return configuration.getString("backend.type.sap.logon.3.passwd").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #3: lang
	 */
	public String getBackendSapLogon3_lang() {
		return configuration.getString("backend.type.sap.logon.3.lang").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #3: ashost
	 */
	public String getBackendSapLogon3_ashost() {
		return configuration.getString("backend.type.sap.logon.3.ashost").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #3: sysnr
	 */
	public String getBackendSapLogon3_sysnr() {
		return configuration.getString("backend.type.sap.logon.3.sysnr").trim();
	}
	
	/**
	 * Backend Type: SAP: Logon System #4: client
	 */
	public String getBackendSapLogon4_client() {
		return configuration.getString("backend.type.sap.logon.4.client").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #4: user
	 */
	public String getBackendSapLogon4_user() {
		return configuration.getString("backend.type.sap.logon.4.user").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #4: passwd
	 */
	public String getBackendSapLogon4_passwd() {
		return configuration.getString("backend.type.sap.logon.4.passwd").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #4: lang
	 */
	public String getBackendSapLogon4_lang() {
		return configuration.getString("backend.type.sap.logon.4.lang").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #4: mshost
	 */
	public String getBackendSapLogon4_mshost() {
		return configuration.getString("backend.type.sap.logon.4.mshost").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #4: r3name
	 */
	public String getBackendSapLogon4_r3name() {
		return configuration.getString("backend.type.sap.logon.4.r3name").trim();
	}
	
	/**
	 * Backend Type: SAP: Logon System #4: group
	 */
	public String getBackendSapLogon4_group() {
		return configuration.getString("backend.type.sap.logon.4.group").trim();
	}
	
	/**
	 * Backend Type: SAP: Logon System #5: client
	 */
	public String getBackendSapLogon5_client() {
		return configuration.getString("backend.type.sap.logon.5.client").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #5: user
	 */
	public String getBackendSapLogon5_user() {
		return configuration.getString("backend.type.sap.logon.5.user").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #5: passwd
	 */
	public String getBackendSapLogon5_passwd() {
		return configuration.getString("backend.type.sap.logon.5.passwd").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #5: lang
	 */
	public String getBackendSapLogon5_lang() {
		return configuration.getString("backend.type.sap.logon.5.lang").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #5: ashost
	 */
	public String getBackendSapLogon5_ashost() {
		return configuration.getString("backend.type.sap.logon.5.ashost").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #5: sysnr
	 */
	public String getBackendSapLogon5_sysnr() {
		return configuration.getString("backend.type.sap.logon.5.sysnr").trim();
	}

	/**
	 * Backend Type: SAP: Logon System #5: gwhost
	 */
	public String getBackendSapLogon5_gwhost() {
		return configuration.getString("backend.type.sap.logon.5.gwhost").trim();
	}
	
	/**
	 * Backend Type: SAP: Logon System #5: gwserv
	 */
	public String getBackendSapLogon5_gwserv() {
		return configuration.getString("backend.type.sap.logon.5.gwserv").trim();
	}
	

	/**
	 * Backend Type: SAP: Logon System #6: file
	 */
	public String getBackendSapLogon6_file() {
		return configuration.getString("backend.type.sap.logon.6.file").trim();
	}
	
}
