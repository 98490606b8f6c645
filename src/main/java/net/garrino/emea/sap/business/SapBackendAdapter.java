/*
 * Reads rows from an SAP system through the JCo connector and hands them out one at a time as
 * TableRowData. iterator() reloads the settings and opens a client through init(), then returns a
 * lazy iterator. That iterator builds a function name from the job or the configured pattern, sets
 * the import parameters, executes the function and wraps the returned table in a
 * SapFetchBlockIterator. With the id range option on, the function is called again for each next
 * LOW/HIGH window, until a call returns no rows or a window reaching the ten-digit maximum is used
 * up. Configuration values and the function repository are static and shared by all adapters,
 * while the connection and block positions belong to each adapter.
 */
package net.garrino.emea.sap.business;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

import net.garrino.emea.sap.configuration.BackendConfiguration;
import net.garrino.emea.sap.persistence.metadata.Column;
import net.garrino.emea.sap.pojo.DataType;
import net.garrino.emea.sap.pojo.TableRowData;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class SapBackendAdapter extends AbstractBackendAdapter {
	protected final static Logger LOGGER = Logger.getLogger(SapBackendAdapter.class);
	/**
	 * Upper bound for id windows: the largest ten-digit number, which matches the ten-character
	 * zero padding applied to LOW and HIGH.
	 */
	private final static BigInteger IDRANGE_MAXIMUM = new BigInteger("9999999999");
	private final static String IDRANGE_TABLE_NAME = "SO_IDRANGE";
	/**
	 * Static and therefore shared by all adapters and their iterators; later blocks of any
	 * iterator use whichever repository was created last.
	 */
	private static JCO.Repository repository;
	private static int connectionPoolMaxSize;
	private static int maxRowsValue;
	private static BigInteger idRangeFetchsizeAdjusted;
	private static boolean maxRowsEnabled;
	private static boolean idRangeEnabled;
	private static boolean customTablenameParameterEnabled;
	private static boolean returnMessageEnabled;
	private static String logonType;
	private static String functionPattern;
	private static String tablePattern;
	private static String customTablenameParameterName;
	private static String customDateParameterName;
	private static String customDateParameterPattern;
	private JCO.Client connection;
	/**
	 * The block positions live on the adapter, not on the returned iterator. Each call to
	 * iterator() sets them back, so its iterator starts again at 1.
	 */
	private BigInteger currentFetchBlockStart = BigInteger.ZERO; // inclusive
	private BigInteger currentFetchBlockEnd = BigInteger.ZERO; // inclusive

	/**
	 * Refreshes every static setting from BackendConfiguration, then opens a new JCo client from
	 * the logon properties file. A null logon type, function pattern or table pattern stops it
	 * with NullPointerException before the file is read. It is synchronized on the class, so two
	 * callers do not interleave their writes to the shared settings.
	 */
	private synchronized static JCO.Client init() {
		final BackendConfiguration config = BackendConfiguration.getInstance();
		logonType = config.getBackendSapLogon();
		if (logonType == null) throw new NullPointerException("SAP logon type must not be null in configuration");
		else if (LOGGER.isDebugEnabled()) LOGGER.debug("SAP logon type: " + logonType);
		connectionPoolMaxSize = config.getBackendSapPoolSize();
		if (LOGGER.isDebugEnabled()) LOGGER.debug("SAP connection pool max size: " + connectionPoolMaxSize);
		maxRowsValue = config.getBackendSapMaxRowsValue();
		if (LOGGER.isDebugEnabled()) LOGGER.debug("SAP import parameter MAXROWS: " + maxRowsValue);
		maxRowsEnabled = config.isBackendSapMaxRowsEnabled();
		if (LOGGER.isDebugEnabled()) LOGGER.debug("SAP import parameter MAXROWS enabled flag: " + maxRowsEnabled);
		// Fetch size minus one, because both window ends are inclusive: a fetch size of 500 gives
		// 499, so a window starting at 1 ends at 500 and holds 500 ids.
		idRangeFetchsizeAdjusted = config.getBackendSapIdRangeFetchsize().subtract(BigInteger.ONE); // must not be null
		if (LOGGER.isDebugEnabled()) LOGGER.debug("SAP import parameter IDRANGE fetchsize (already adjusted by 1 as both ends are inclusive): " + idRangeFetchsizeAdjusted);
		idRangeEnabled = config.isBackendSapIdRangeEnabled();
		if (LOGGER.isDebugEnabled()) LOGGER.debug("SAP import parameter IDRANGE enabled flag: " + idRangeEnabled);
		customTablenameParameterEnabled = config.isBackendSapCustomTablenameParameterEnabled();
		if (LOGGER.isDebugEnabled()) LOGGER.debug("SAP custom tablename parameter enabled flag: " + customTablenameParameterEnabled);
		customTablenameParameterName = config.getBackendSapCustomTablenameParameterName();
		if (LOGGER.isDebugEnabled()) LOGGER.debug("SAP custom tablename parameter name: " + customTablenameParameterName);
		customDateParameterName = config.getBackendSapCustomDateParameterName();
		if (LOGGER.isDebugEnabled()) LOGGER.debug("SAP custom date parameter name: " + customDateParameterName);
		customDateParameterPattern = config.getBackendSapCustomDateParameterPattern();
		if (LOGGER.isDebugEnabled()) LOGGER.debug("SAP custom date parameter pattern: " + customDateParameterPattern);
		returnMessageEnabled = config.isBackendSapReturnMessageEnabled();
		if (LOGGER.isDebugEnabled()) LOGGER.debug("SAP return message enabled flag: " + returnMessageEnabled);
		functionPattern = config.getBackendSapFunctionPattern();
		if (functionPattern == null) throw new NullPointerException("SAP function pattern must not be null in configuration");
		else if (LOGGER.isDebugEnabled()) LOGGER.debug("SAP function pattern: " + functionPattern);
		tablePattern = config.getBackendSapTablePattern();
		if (tablePattern == null) throw new NullPointerException("SAP table pattern must not be null in configuration");
		else if (LOGGER.isDebugEnabled()) LOGGER.debug("SAP table pattern: " + tablePattern);
		// Stays null until createClient succeeds; on any failure the method throws instead of
		// returning it.
		JCO.Client con = null;
		final String filename = config.getBackendSapLogon6_file();
		BufferedInputStream input = null;
		try {
			// The seven keys client, user, passwd, lang, mshost, r3name and group are passed in
			// that order, and a key missing from the file arrives as null.
			input = new BufferedInputStream(new FileInputStream(filename));
			final Properties customLogonProperties = new Properties();
			customLogonProperties.load(input);
			con = JCO.createClient(
					customLogonProperties.getProperty("client"),
					customLogonProperties.getProperty("user"),
					customLogonProperties.getProperty("passwd"),
					customLogonProperties.getProperty("lang"),
					customLogonProperties.getProperty("mshost"),
					customLogonProperties.getProperty("r3name"),
					customLogonProperties.getProperty("group"));
			// connect() runs inside the try, so a refused logon is reported through the same
			// BackendException as an unreadable file, with the file name in the message.
			con.connect();
		}
		catch (final Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new BackendException("Unable to load config file / create SAP connection: " + filename, e);
		}
		finally {
			// Runs on both success and failure; closeQuietly also accepts the null left behind
			// when opening the file failed.
			IOUtils.closeQuietly(input);
		}
		return con;
	}

	/**
	 * Writes each connection property at debug level and does nothing when debug logging is off.
	 */
	public static void logConnectionProperties(final Properties connectionProperties) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Start of listing connection properties in detail --------------------------------- ");
			final Enumeration<?> propertyNames = connectionProperties.propertyNames();
			while (propertyNames.hasMoreElements()) {
				final String propertyName = (String) propertyNames.nextElement();
				String propertyValue = connectionProperties.getProperty(propertyName);
				// never write passwords to the log
				final String lowerCaseName = propertyName.toLowerCase();
				// The match is made on the lower-cased name, so keys such as PASSWD or
				// userPassword are masked as well.
				if (lowerCaseName.contains("passwd") || lowerCaseName.contains("password")) propertyValue = "********";
				LOGGER.debug("Connection property \"" + propertyName + "\" = \"" + propertyValue + "\"");
			}
			LOGGER.debug("End of listing connection properties in detail --------------------------------- ");
		}
	}

	@Override
	public Iterator<TableRowData> iterator() {
		// Checked before close(), so a call made too early leaves the current connection
		// untouched.
		if (tableMetaData == null) throw new IllegalStateException("Table meta data must be set before requesting the iterator");

		// Each call releases any earlier connection, then opens a new one and stores it on the
		// adapter. close() releases that most recent connection.
		close();
		// init() also reloads every static setting, so configuration changes take effect on the
		// next iterator() call.
		connection = init();
		// Only the end needs resetting, because the start of the next window is always computed
		// from it.
		currentFetchBlockEnd = BigInteger.ZERO;
		LOGGER.info("Successfully initted");

		try {
			// Only logging happens in this try before the return; a failure here releases the new
			// connection before the exception is rethrown.
			if (LOGGER.isInfoEnabled()) LOGGER.info("Successfully connected to SAP system: " + connection.getAttributes());
			logConnectionProperties(connection.getProperties());

			return new Iterator<TableRowData>() {

				// Block for the current id window, or the single block when id ranges are off; it
				// stays null until hasNext() first runs, and next() calls hasNext() too.
				private SapFetchBlockIterator sapFetchBlockIterator;
				// Once true it stays true, and hasNext() then answers without another call to SAP.
				private boolean reachedTheVeryEnd;

				// Loads or advances a block as needed, so a call to SAP can happen inside
				// hasNext(), and any failure surfaces there as BackendException.
				public synchronized boolean hasNext() {
					if (reachedTheVeryEnd) return false;
					ensureCurrentFetchBlock();
					return !reachedTheVeryEnd;
				}

				public synchronized TableRowData next() {
					// Calling hasNext() first also performs the lazy block load when next() is
					// used without a prior hasNext().
					if (!hasNext()) throw new NoSuchElementException();
					return sapFetchBlockIterator.next();
				}

				public synchronized void remove() {
					throw new UnsupportedOperationException("This iterator does not support the optional remove method");
				}

				// Decides whether the next row needs a new SAP call. Without id ranges only the
				// first call loads a block. With id ranges, a new window is loaded whenever the
				// current block is used up and the window end is still below the maximum. A
				// freshly loaded empty block ends the iteration, even if higher ids were never
				// requested.
				private void ensureCurrentFetchBlock() {
					try {
						if (sapFetchBlockIterator == null) loadCurrentFetchBlock();
						else if (idRangeEnabled) {
							// possible idRange fetching:
							if (sapFetchBlockIterator.hasNext()) return; // still work to do, so do nothing here
							else if (currentFetchBlockEnd.compareTo(IDRANGE_MAXIMUM) >= 0) {
								reachedTheVeryEnd = true;
								return; // no more data, so do nothing here
							}
							loadCurrentFetchBlock();
						}
						assert sapFetchBlockIterator != null;
						// Without id ranges, this marks the end as soon as the single block is
						// exhausted.
						if (!sapFetchBlockIterator.hasNext()) reachedTheVeryEnd = true;
					}
					catch (final ExceptionInInitializerError e) {
						// Failures while loading a block release the connection first; the release
						// can fail in the same native way, hence the two swallowed catches.
						if (connection != null) try {
							JCO.releaseClient(connection);
						}
						catch (final Exception e1) { /* nothing to do here */
						}
						catch (final UnsatisfiedLinkError e1) { /* nothing to do here */
						}
						throw new BackendException("Unable to load SAP native connector libraries in JCO initializer: Please install the SAP-JConnector properly (see README.txt in sub-folder 'native')", e);
					}
					catch (final UnsatisfiedLinkError e) {
						if (connection != null) try {
							JCO.releaseClient(connection);
						}
						catch (final Exception e1) { /* nothing to do here */
						}
						catch (final UnsatisfiedLinkError e1) { /* nothing to do here */
						}
						throw new BackendException("Unable to load SAP native connector libraries: Please install the SAP-JConnector properly (see README.txt in sub-folder 'native')", e);
					}
					catch (final JCO.AbapException e) {
						if (connection != null) try {
							JCO.releaseClient(connection);
						}
						catch (final Exception e1) { /* nothing to do here */
						}
						catch (final UnsatisfiedLinkError e1) { /* nothing to do here */
						}
						throw new BackendException("Unable to work with SAP native connector libraries (ABAP)", e);
					}
					catch (final JCO.Exception e) {
						// Unlike the native-library branches, this one and the BackendException
						// branch log the error before releasing.
						LOGGER.error(e.getMessage() + " (JCO.Exception e)", e);
						if (connection != null) try {
							JCO.releaseClient(connection);
						}
						catch (final Exception e1) {
							LOGGER.info("unused", e1);
						}
						catch (final UnsatisfiedLinkError e1) {
							LOGGER.info("unused", e1);
						}
						throw new BackendException("Unable to work with SAP native connector libraries: ", e);
					}
					catch (final BackendException e) {
						LOGGER.error(e.getMessage() + " (BackendException e)", e);
						if (connection != null) try {
							JCO.releaseClient(connection);
						}
						catch (final Exception e1) {
							LOGGER.info("unused", e1);
						}
						catch (final UnsatisfiedLinkError e1) {
							LOGGER.info("unused", e1);
						}
						// Rethrown unchanged, so the later catch of Exception does not wrap it a
						// second time.
						throw e;
					}
					catch (final Exception e) {
						LOGGER.error("Exception: " + e.getMessage(), e);
						if (connection != null) try {
							JCO.releaseClient(connection);
						}
						catch (final Exception e1) { /* nothing to do here */
						}
						catch (final UnsatisfiedLinkError e1) { /* nothing to do here */
						}
						throw new BackendException("Unable to work with SAP native connector libraries (unexpected exception)", e);
					}
				}

				private void loadCurrentFetchBlock() {
					// The repository is static and is created anew with this iterator's connection
					// when it loads its first block. Its later blocks reuse it.
					if (sapFetchBlockIterator == null) repository = new JCO.Repository("MyRepository", connection);
					// A job's own BAPI name is used as given. Otherwise the table name fills {0}
					// of the function pattern and the whole result is upper-cased: the pattern
					// Z_READ_{0} and the table orders give Z_READ_ORDERS.
					final String functionName = (job.getBapiName() == null ? MessageFormat.format(functionPattern, tableMetaData.getName()).toUpperCase() : job.getBapiName());
					if (LOGGER.isInfoEnabled()) LOGGER.info("Loading SAP function (via function template): " + functionName);
					final IFunctionTemplate functionTemplate = repository.getFunctionTemplate(functionName);
					if (functionTemplate == null) throw new BackendException("Unable to locate function template in SAP system (result was null): " + functionName);
					if (LOGGER.isDebugEnabled()) LOGGER.debug("Retrieved function template: " + functionTemplate);
					final JCO.Function function;
					// The function is fetched anew for every block and has its parameters filled
					// again below.
					if ((function = functionTemplate.getFunction()) == null) throw new BackendException("Unable to locate function in SAP system from function template (result was null): " + functionName);
					if (LOGGER.isDebugEnabled()) LOGGER.debug("Retrieved function: " + function);
					assert function != null;
					// Upper-cased table name, reused for the custom table-name parameter and for
					// the default return table key.
					final String tableName = tableMetaData.getName().toUpperCase();
					if (customTablenameParameterEnabled && customTablenameParameterName != null) {
						if (LOGGER.isDebugEnabled()) LOGGER.debug("Setting SAP custom tablename parameter (" + customTablenameParameterName + ") to: " + tableName);
						// JCo takes the value first and the field name second.
						function.getImportParameterList().setValue(tableName, customTablenameParameterName);
					}
					// Set only when the name, the pattern and the job's date are all present; if
					// any is missing, the filter is skipped without notice.
					if (customDateParameterName != null && customDateParameterPattern != null && job.getCustomDateParameter() != null) {
						// A pattern such as yyyyMMdd yields an eight-digit string.
						final String filterDateValue = new SimpleDateFormat(customDateParameterPattern).format(job.getCustomDateParameter());
						if (LOGGER.isDebugEnabled()) LOGGER.debug("Setting SAP custom date filter parameter (" + customDateParameterName + ") to: " + filterDateValue);
						function.getImportParameterList().setValue(filterDateValue, customDateParameterName);
					}
					if (maxRowsEnabled) {
						if (LOGGER.isDebugEnabled()) LOGGER.debug("Setting SAP MAXROWS import parameter to: " + maxRowsValue);
						// Sent with every block call, including each id window.
						function.getImportParameterList().setValue(maxRowsValue, "MAXROWS");
					}
					if (idRangeEnabled) {
						// Advances the window before its bounds are read, which is why the first
						// window starts at 1 and not 0.
						incrementCurrentFetchPosition();
						// Both bounds are zero-padded to ten characters: 1 and 500 become
						// 0000000001 and 0000000500.
						final String lowStringValue = StringUtils.leftPad(currentFetchBlockStart.toString(), 10, "0");
						final String highStringValue = StringUtils.leftPad(currentFetchBlockEnd.toString(), 10, "0");
						if (LOGGER.isInfoEnabled()) LOGGER.info("Setting SAP IDRANGE import parameters via table parameter (" + lowStringValue + ", " + highStringValue + ")");
						final JCO.ParameterList importParameterList = function.getImportParameterList();
						if (importParameterList == null) throw new BackendException("Unable to locate import parameter list from function (was null). Consider disabling the stepwise fetching of data via idrange.");
						// The window goes into the LOW and HIGH fields of the SO_IDRANGE
						// structure; a function without that structure fails here, with advice to
						// turn id ranges off.
						final JCO.Structure idrange = importParameterList.getStructure(IDRANGE_TABLE_NAME);
						if (idrange == null) throw new BackendException("Unable to locate structure " + IDRANGE_TABLE_NAME + " from import parameter list from function (was null). Consider disabling the stepwise fetching of data via idrange.");
						idrange.setValue(lowStringValue, "LOW");
						idrange.setValue(highStringValue, "HIGH");
					}
					if (LOGGER.isDebugEnabled()) LOGGER.debug("Executing SAP function");
					// Runs only after every import parameter is set; the results are then read
					// from the same function object.
					connection.execute(function);
					if (returnMessageEnabled) {
						if (LOGGER.isDebugEnabled()) LOGGER.debug("Fetching export parameter list from executed SAP function");
						final JCO.ParameterList exportParameterList;
						if ((exportParameterList = function.getExportParameterList()) == null) throw new BackendException("Unable to locate export parameter list from function (was null)");
						if (LOGGER.isDebugEnabled()) LOGGER.debug("Retrieved export parameter list: " + exportParameterList);
						if (LOGGER.isDebugEnabled()) LOGGER.debug("Fetching return structure (named RETURN) from export parameter list");
						final JCO.Structure returnStructure;
						if ((returnStructure = exportParameterList.getStructure("RETURN")) == null) throw new BackendException("Unable to locate return structure from export parameter list (was null)");
						if (LOGGER.isDebugEnabled()) LOGGER.debug("Retrieved export parameter list: " + returnStructure);
						if (LOGGER.isDebugEnabled()) LOGGER.debug("Fetching message type from return structure (named TYPE)");
						final String executionResultType = returnStructure.getString("TYPE");
						if (LOGGER.isDebugEnabled()) LOGGER.debug("Return message type from executed SAP function is: " + executionResultType);
						LOGGER.info("Return message from executed SAP function: " + returnStructure.getString("MESSAGE"));
						// An empty type or S counts as success; any other type, such as E or W,
						// throws with the returned message.
						if (!"".equals(executionResultType) && !"S".equals(executionResultType)) throw new BackendException("Unsuccessful execution of SAP function: error message: " + returnStructure.getString("MESSAGE"));
					}
					if (LOGGER.isDebugEnabled()) LOGGER.debug("Fetching table parameter list from executed SAP function");
					final JCO.ParameterList tableParameterList;
					if ((tableParameterList = function.getTableParameterList()) == null) throw new BackendException("Unable to locate table parameter list from function (was null)");
					if (LOGGER.isDebugEnabled()) LOGGER.debug("Retrieved table parameter list: " + tableParameterList);
					// A job's return table name wins; otherwise the upper-cased table name fills
					// {0} of the table pattern and the result is upper-cased.
					final String tableKey = (job.getReturnTableName() == null ? MessageFormat.format(tablePattern, tableName).toUpperCase() : job.getReturnTableName());
					if (LOGGER.isDebugEnabled()) LOGGER.debug("Fetching return table from table parameter list: " + tableKey);
					final JCO.Table table;
					if ((table = tableParameterList.getTable(tableKey)) == null) throw new BackendException("Unable to locate table " + tableKey + " from table parameter list (was null)");
					if (LOGGER.isDebugEnabled()) LOGGER.debug("Retrieved table " + tableKey + " from table parameter list");
					// The row count is read once and fixes how many rows the block iterator will
					// hand out.
					final int rowCount = table.getNumRows();
					if (LOGGER.isInfoEnabled()) LOGGER.info("Successfully got handle on return table from SAP with field count: " + table.getNumFields() + " and row count: " + rowCount);
					final List<Column> columns = tableMetaData.getColumns();
					// The previous block drops its table before it is replaced.
					if (sapFetchBlockIterator != null) sapFetchBlockIterator.close();
					sapFetchBlockIterator = new SapFetchBlockIterator(table, columns, rowCount);
				}

				// Moves to the next inclusive window. With an end of 0 and a fetch size of 500,
				// the window becomes 1..500, then 501..1000. An end that would pass 9999999999 is
				// cut to it, and ensureCurrentFetchBlock stops once the block ending there is used
				// up.
				private void incrementCurrentFetchPosition() {
					currentFetchBlockStart = currentFetchBlockEnd.add(BigInteger.ONE);
					currentFetchBlockEnd = currentFetchBlockStart.add(idRangeFetchsizeAdjusted);
					if (currentFetchBlockEnd.compareTo(IDRANGE_MAXIMUM) > 0) currentFetchBlockEnd = IDRANGE_MAXIMUM;
				}
			};
		}
		catch (final ExceptionInInitializerError e) {
			// Handling matches the iterator's, but here it covers failures while logging the new
			// connection's details; the Errors are caught separately because catch Exception does
			// not cover them.
			if (connection != null) try {
				JCO.releaseClient(connection);
			}
			catch (final Exception e1) { /* nothing to do here */
			}
			catch (final UnsatisfiedLinkError e1) { /* nothing to do here */
			}
			throw new BackendException("Unable to load SAP native connector libraries in JCO initializer: Please install the SAP-JConnector properly (see README.txt in sub-folder 'native')", e);
		}
		catch (final UnsatisfiedLinkError e) {
			if (connection != null) try {
				JCO.releaseClient(connection);
			}
			catch (final Exception e1) { /* nothing to do here */
			}
			catch (final UnsatisfiedLinkError e1) { /* nothing to do here */
			}
			throw new BackendException("Unable to load SAP native connector libraries: Please install the SAP-JConnector properly (see README.txt in sub-folder 'native')", e);
		}
		catch (final JCO.AbapException e) {
			if (connection != null) try {
				JCO.releaseClient(connection);
			}
			catch (final Exception e1) { /* nothing to do here */
			}
			catch (final UnsatisfiedLinkError e1) { /* nothing to do here */
			}
			throw new BackendException("Unable to work with SAP native connector libraries (ABAP)", e);
		}
		catch (final JCO.Exception e) {
			if (connection != null) try {
				JCO.releaseClient(connection);
			}
			catch (final Exception e1) { /* nothing to do here */
			}
			catch (final UnsatisfiedLinkError e1) { /* nothing to do here */
			}
			throw new BackendException("Unable to work with SAP native connector libraries :: ", e);
		}
		catch (final BackendException e) {
			if (connection != null) try {
				JCO.releaseClient(connection);
			}
			catch (final Exception e1) { /* nothing to do here */
			}
			catch (final UnsatisfiedLinkError e1) { /* nothing to do here */
			}
			// Rethrown unchanged, so the later catch of Exception does not wrap it again.
			throw e;
		}
		catch (final Exception e) {
			LOGGER.error(e.getMessage(), e);
			if (connection != null) try {
				JCO.releaseClient(connection);
			}
			catch (final Exception e1) { /* nothing to do here */
			}
			catch (final UnsatisfiedLinkError e1) { /* nothing to do here */
			}
			throw new BackendException("Unable to work with SAP native connector libraries (unexpected exception)", e);
		}
	}

	@Override
	public void close() {
		// Failures to release are only logged as warnings, so iterator() can still go on to open a
		// new connection.
		if (connection != null) try {
			JCO.releaseClient(connection);
		}
		catch (final Exception e1) {
			LOGGER.warn("Unable to release SAP connection to pool", e1);
		}
		catch (final UnsatisfiedLinkError e2) {
			LOGGER.warn("Unable to release SAP connection to pool (native driver problem)", e2);
		}
	}

	/**
	 * Hands out the rows of one returned JCo table in order, turning each row into a TableRowData
	 * whose values follow the order of the column list.
	 */
	private final static class SapFetchBlockIterator implements Iterator<TableRowData> {
		private final int rowCount;
		private final List<Column> columns;
		private JCO.Table table;
		/**
		 * Index of the next row to return; it counts up from 0 to rowCount.
		 */
		private int rowPosition = 0;

		public SapFetchBlockIterator(final JCO.Table table, final List<Column> columns, final int rowCount) {
			if (table == null) throw new NullPointerException("table must not be null");
			else if (columns == null) throw new NullPointerException("columns must not be null");
			this.table = table;
			this.columns = columns;
			this.rowCount = rowCount;
		}

		/**
		 * Drops the table reference; the row position is kept.
		 */
		public synchronized void close() {
			table = null;
		}

		public synchronized boolean hasNext() {
			return rowPosition < rowCount;
		}

		public synchronized TableRowData next() {
			if (!hasNext()) throw new NoSuchElementException();
			// Moves the table's row cursor, so the getters below read this row.
			table.setRow(rowPosition);
			final TableRowData tableRowData = new TableRowData();
			String columnNameUpperCase = null;
			DataType dataType = null;
			try {
				for (final Column column : columns) {
					// Columns are looked up by upper-cased name, so a column named order_id reads
					// the field ORDER_ID.
					columnNameUpperCase = column.getName().toUpperCase();
					// The column's SQL type picks which getter and which add method are used.
					dataType = DataType.getDataTypeFromSqlType(column.getDataType());
					switch (dataType) {
						case STRING:
							tableRowData.addStringValue(table.getString(columnNameUpperCase));
							break;
						case NUMBER:
							tableRowData.addNumberValue(table.getBigDecimal(columnNameUpperCase));
							break;
						case DATE:
							tableRowData.addDateValue(table.getDate(columnNameUpperCase));
							break;
						default:
							// Not caught below, so it leaves next() as an
							// IllegalArgumentException.
							throw new IllegalArgumentException("Unknown data type provided: " + dataType);
					}
				}
			}
			catch (final JCO.ConversionException e) {
				// The column name and type held when the failure occurs identify the field that
				// could not be converted.
				throw new BackendException("Unable to convert field (" + columnNameUpperCase + ") in SAP table (" + table.getName() + ") to desired target data type: " + dataType, e);
			}
			catch (final JCO.Exception e) {
				throw new BackendException("Trouble while accessing field (" + columnNameUpperCase + ") in SAP table: " + table.getName(), e);
			}
			// Advanced only after the whole row has been read, so a failed row is not counted as
			// consumed.
			rowPosition++;
			return tableRowData;
		}

		public synchronized void remove() {
			throw new UnsupportedOperationException("This iterator does not support the optional remove method");
		}
	}
}
