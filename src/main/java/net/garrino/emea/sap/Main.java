package net.garrino.emea.sap;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import net.garrino.emea.sap.business.Worker;
import net.garrino.emea.sap.configuration.BackendConfiguration;
import net.garrino.emea.sap.configuration.BackendType;
import net.garrino.emea.sap.configuration.DatabaseConfiguration;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * The main application.
 * 
 */
public final class Main
{
    /** The Logger for this class. */
    protected final static Logger LOGGER = Logger.getLogger(Main.class);
    
    /** If debug/development mode is active. */
    public static boolean debug;
    
    /**
     * Keys in the per-user preference node for this package.
     */
    private static final String EXECUTION_COUNTER = "executionCounter";
    private static final String FIRST_EXECUTION = "firstExecutionTimestamp";
    private static final String LAST_EXECUTION = "lastExecutionTimestamp";
    
    static {
        // The static block leaves debug false. Only the "debug" argument turns it on.
        debug = true;
        
        // TODO delete
        debug = false;
    }
    
    
    
    
    /**
     * @param args the command line arguments.
     */
    public static void main(String[] args) {
        // Resolved against the working directory. init() later exits if the file is not there.
        DOMConfigurator.configure("log4j.xml");
        LOGGER.info("Starting");
        
        // handle main argument (some commands are there for debugging purposes)
        if (args.length > 0) {
            // Any first argument other than "debug" is treated as a file path to view. The process
            // then exits with 0, even if viewing failed, and no import work runs.
            String arg = args[0];
            
            if ("debug".equals(arg)) {
                // special processing for DEBUG
                debug = true;
            } else {
                // view content of file
                ImportFileViewer fileViewer = new ImportFileViewer(args[0]);
                fileViewer.printContent(System.out);
                System.exit(0);
            }
        }
        
        // basic initializing of whole application
        init();
        
        // execute the actual functionality
        final FileLockChecker lockChecker = new FileLockChecker(new File(".running"));
        
        boolean success;
        try {
            success = lockChecker.acquireLock();
        } catch (IOException e) {
            // we log the problem, but we will try to do already things
            LOGGER.warn("Unable to check file-based locking to avoid multiple simultaneously running instances", e);
            // An IO failure while locking counts as success, so the work still runs. In that case
            // two instances can run at the same time.
            success = true;
        }
        
        if (success) {
            // Records the start time in the lock file, so a blocked instance can log when the
            // running one started.
            lockChecker.writeContentQuietly(new Date());
            
            try {
                // A System.exit inside doWork skips this finally, and ".running" then remains on
                // disk. The OS drops the lock with the process, so the next start can still
                // acquire it.
                doWork();
            } finally {
                // release quietly the lock
                lockChecker.releaseLockQuietly();
            }
        } else {
            // May be null if the file is unreadable. It is then logged as "null".
            Date date = lockChecker.readContentQuietly();
            LOGGER.warn("Another instance is still running (startet at date: " + date + ")");
        }
    }
    
    /**
     * Initialize the basic things of this application.
     */
    private static void init() {
        // This is checked after logging was configured, so the hint goes to System.err directly.
        if (!new File("log4j.xml").exists()) {
            System.err
                    .println("Please start this application from its main directory (that one which contains the JAR file as well as the configuration files)");
            System.exit(-1);
        }
        
        LOGGER.info("Starting generic SAP interface execution (version " + BuildNumber.VERSION_MAJOR + "."
                + BuildNumber.VERSION_MINOR + "." + BuildNumber.VERSION_PATCH + " with build number "
                + BuildNumber.getBuildNumber() + ")");
        
        logSystemProperties();
        
        logMemory();
    }
    
    /**
     * Collect a few information about the VM memory usage.
     */
    private static void logMemory() {
        LOGGER.debug("Available processors: " + Runtime.getRuntime().availableProcessors());
        LOGGER.debug("Free memory: " + Runtime.getRuntime().freeMemory());
        LOGGER.debug("Total memory: " + Runtime.getRuntime().totalMemory());
        LOGGER.debug("Max memory: " + Runtime.getRuntime().maxMemory());
    }
    
    /**
     * Debugging tool - print informations about the system.
     */
    private static void logSystemProperties() {
        // The guard avoids building a string for every system property when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Start of listing system properties in detail --------------------------------- ");
            
            Properties systemProperties = System.getProperties();
            Enumeration<?> propertyNames = systemProperties.propertyNames();
            while (propertyNames.hasMoreElements()) {
                String propertyName = (String) propertyNames.nextElement();
                String propertyValue = systemProperties.getProperty(propertyName);
                LOGGER.debug("System property \"" + propertyName + "\" = \"" + propertyValue + "\"");
            }
            
            LOGGER.debug("End of listing system properties in detail --------------------------------- ");
        }
    }
    
    /**
     * Executes the real work.
     * Calls first {@link #trackUsage()}, then {@link #checkSystemRequirements()} and then {@link Worker#execute()}.
     */
    private static void doWork() {
        // Each phase has its own try, so a failure in usage tracking or an unexpected error in the
        // checks does not stop the worker. Only UnsatisfiedSystemRequirementsException ends the
        // process.
        try {
            LOGGER.info("-----------> Main.trackUsage();");
            
            trackUsage();
        } catch (Exception e) {
            // no matter what happens, we log it but go on with the whole application processing...
            LOGGER.error("Caught unexpected exception while tracking usage", e);
        }
        
        try {
            LOGGER.info("-----------> Main.checkSystemRequirements();");
            
            checkSystemRequirements();
        } catch (UnsatisfiedSystemRequirementsException e) {
            LOGGER.error("System requirements do not meet (therefore exiting)", e);
            
            // Ends the JVM here, so the lock release in main's finally does not run.
            System.exit(-1);
        } catch (Exception e) {
            // no matter what happens, we log it but go on with the whole application processing...
            LOGGER.error("Caught unexpected exception while checking system requirements (so this check is pointless and we continue)", e);
        }
        
        try {
            LOGGER.info("-----------> worker.execute();");
            
            Worker worker = new Worker();
            worker.execute();
        } catch (Exception e) {
            // no matter what happens, we log it but go on with the whole application processing...
            LOGGER.error("Caught unexpected exception while executing worker", e);
        }
        
        
        // all done, logging a final message
        LOGGER.info("-----------> DONE");
        LOGGER.info("Exiting generic SAP interface execution");
        
        // in debug / development mode, we artificially slow down the exit of the JVM
        if (debug) {
            System.err.println("Sleeping for 10 minutes before exiting (so you're able to connect any agents to the JVM to debug / inspect)...");
            
            try {
                // 10 * 60 * 1000 = 600000 ms, i.e. ten minutes.
                Thread.sleep(10 * 60 * 1000);
            } catch (InterruptedException e) {
                // that happens, log it
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Tests if all system requirements are fulfilled for connecting to the database and to the backend system.
     * Depending on the configuration, some checks are skipped.
     * The configured hosts are tried to reach by the isReachable() method of InetAddress.
     * If this fails, the connections cannot be established.
     * @throws UnsatisfiedSystemRequirementsException when something is wrong.
     */
    private static void checkSystemRequirements() throws UnsatisfiedSystemRequirementsException {
        LOGGER.info("Checking of system requirements started");
        
        checkDatabaseServer();
        checkBackendSapServer();
        
        LOGGER.info("Checking of system requirements finished");
    }
    
    /**
     * Tests if all system requirements are fulfilled for connecting to the database.
     * @throws UnsatisfiedSystemRequirementsException when something is wrong.
     * @see #checkSystemRequirements()
     */
    private static void checkDatabaseServer() throws UnsatisfiedSystemRequirementsException {
        // load requirements for database
        DatabaseConfiguration jdbcConfig = DatabaseConfiguration.getInstance();
        
        // check, if enabled (only if check is enabled do the following)
        if (jdbcConfig.isCheckEnabled()) {
            
            // try to reach the host
            int timeout = jdbcConfig.getCheckTimeout();
            String target = jdbcConfig.getCheckTarget();
            try {
                
                // try to reach the host
                InetAddress databaseServer = InetAddress.getByName(target);
                // The timeout is configured in seconds and converted to milliseconds, e.g. 5
                // becomes 5000 ms.
                boolean reachable = databaseServer.isReachable(timeout * 1000);
                
                // react on unsuccesfull try to reach the host
                if (!reachable) {
                    LOGGER.info("Database check-target-server (" + target + ") is not reachable");
                    
                    // This exception is not an IOException, so it passes the catch blocks below
                    // unchanged.
                    throw new UnsatisfiedSystemRequirementsException("Host of database check-target-server (" + target
                            + ") could not be reached within the configured timeout of " + timeout + " seconds");
                }
                
                LOGGER.info("Database check-target-server (" + target + ") is reachable");
            } catch (UnknownHostException e) {
                throw new UnsatisfiedSystemRequirementsException("Host of database check-target-server (" + target
                        + ") could not be resolved", e);
            } catch (IOException e) {
                throw new UnsatisfiedSystemRequirementsException("IOException while trying to reach database check-target-server ("
                        + target + ")", e);
            }
            
        } else {
            LOGGER.warn("Checking of database system requirements is disabled in configuration");
        }
    }
    
    /**
     * Tests if all system requirements are fulfilled for connecting to the backend SAP server.
     * @throws UnsatisfiedSystemRequirementsException when something is wrong.
     * @see #checkSystemRequirements()
     */
    private static void checkBackendSapServer() throws UnsatisfiedSystemRequirementsException {
        // load requirements for backend
        BackendConfiguration backendConfig = BackendConfiguration.getInstance();
        
        // Only the SAP backend type is checked. Other types skip the check without any warning.
        if (backendConfig.getBackendType() == BackendType.SAP) {
            // check, if enabled (only if check is enabled do the following)
            if (backendConfig.isBackendSapCheckEnabled()) {
                
                // try to reach the host
                int timeout = backendConfig.getBackendSapCheckTimeout();
                String target = backendConfig.getBackendSapCheckTarget();
                try {
                    
                    // try to reach the host
                    InetAddress backendSapServer = InetAddress.getByName(target);
                    boolean reachable = backendSapServer.isReachable(timeout * 1000);
                    
                    // react on unsuccesfull try to reach the host
                    if (!reachable) {
                        LOGGER.info("Backend SAP check-target-server (" + target + ") is not reachable");
                        
                        throw new UnsatisfiedSystemRequirementsException("Host of backend SAP check-target-server (" + target
                                + ") could not be reached within the configured timeout of " + timeout + " seconds");
                    }
                    
                    LOGGER.info("Backend SAP check-target-server (" + target + ") is reachable");
                } catch (UnknownHostException e) {
                    throw new UnsatisfiedSystemRequirementsException("Host of backend SAP check-target-server (" + target
                            + ") could not be resolved", e);
                } catch (IOException e) {
                    throw new UnsatisfiedSystemRequirementsException(
                            "IOException while trying to reach backend SAP check-target-server (" + target + ")", e);
                }
                
            } else {
                LOGGER.warn("Checking of backend SAP system requirements is disabled in configuration");
            }
        }
    }
    
    
    /**
     * Tracks usage information (execution counter, first and last execution) in the user preferences.
     */
    private static void trackUsage() {
        try {
            Preferences preferences = Preferences.userNodeForPackage(Main.class);
            
            // Logs the stored value before incrementing, so the first run logs 0 and stores 1.
            long executionCounter = preferences.getLong(EXECUTION_COUNTER, 0);
            LOGGER.info("Execution counter on this machine for this user: " + (executionCounter));
            preferences.putLong(EXECUTION_COUNTER, ++executionCounter);
            
            long firstRun = preferences.getLong(FIRST_EXECUTION, 0);
            // 0 means no first run was recorded. In that case the current time is stored and
            // nothing is logged.
            if (firstRun > 0) {
                LOGGER.info("First execution on this machine for this user was: " + new Date(firstRun));
            } else {
                preferences.putLong(FIRST_EXECUTION, new Date().getTime());
            }
            
            long lastRun = preferences.getLong(LAST_EXECUTION, 0);
            if (lastRun > 0) {
                LOGGER.info("Last execution on this machine for this user was: " + new Date(lastRun));
            }
            // Overwritten on every run, after the previous value has been logged.
            preferences.putLong(LAST_EXECUTION, new Date().getTime());
            // Flushes to the backing store. Failure raises BackingStoreException, which is only
            // logged.
            preferences.sync();
        } catch (BackingStoreException e) {
            LOGGER.warn("Unable to track usage due to problems with writing in the backing store", e);
        } catch (Exception e) {
            // ignore the result of all other possible exceptions
            LOGGER.warn("Unable to track usage (unexpected exception)", e);
        }
    }
    
}
