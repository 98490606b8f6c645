package net.garrino.emea.sap.business;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.garrino.emea.sap.Main;
import net.garrino.emea.sap.configuration.BackendConfiguration;
import net.garrino.emea.sap.configuration.DatabaseConfiguration;
import net.garrino.emea.sap.persistence.HibernateUtility;
import net.garrino.emea.sap.persistence.JobDAO;
import net.garrino.emea.sap.persistence.PersistenceException;
import net.garrino.emea.sap.persistence.metadata.Column;
import net.garrino.emea.sap.persistence.metadata.DatabaseTableDescriptor;
import net.garrino.emea.sap.persistence.metadata.Table;
import net.garrino.emea.sap.pojo.DataType;
import net.garrino.emea.sap.pojo.Job;
import net.garrino.emea.sap.pojo.TableRowData;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.WildcardFilter;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;

/**
 * Worker class for doing the complete ETL (fetch from SAP and store to relational database) processing.
 *
 * <ol>
 * <li>Read all pending jobs</li>
 * <li>For each job</li>
 * <li>Pull data from SAP (via the configured backend adapter)</li>
 * <li>Transform data to a format that can be recognized by the backend relational database</li>
 * <li>Put loaded data into table of relational database system</li>
 * </ol>
 *
 *
 */
public final class Worker {

    /**
     * The logger for the current class.
     */
    protected static final Logger LOGGER = Logger.getLogger(Worker.class);

    /**
     * Every table work file starts with this int, and checkHeader rejects any file that does not.
     * File jobs are read through the same path, so their source files must start with it too.
     * Changing it makes existing work, backup and failed-import files unreadable.
     */
    public static final int MAGIC_NUMBER = -1313847535;

    /**
     * The format version for the work files - must be increased if the file format changes!
     */
    public static final byte FORMAT_VERSION = 1;

    /**
     * Identifier byte with value "w" for work file rows.
     */
    public static final byte ROW_HEADER = 119; // "w" for work file rows

    /**
     * Identifier byte for the work file footer.
     */
    public static final byte FOOTER_HEADER = 19;

    private final BackendConfiguration backendConfig;

    private final DatabaseConfiguration databaseConfig;

    /**
     * Creates a worker using the current backend and database configuration.
     */
    public Worker() {
        backendConfig = BackendConfiguration.getInstance();
        databaseConfig = DatabaseConfiguration.getInstance();
    }

    /**
     * Method for executing the whole ETL logic.
     */
    public void execute() {
        try {
            List<Job> jobs = JobDAO.getInstance().loadPendingJobsAndDetach();
            LOGGER.info("Found " + jobs.size() + " pending jobs");
            if (jobs.size() > 0) {
                logJobs(jobs);
                removeSemanticDuplicates(jobs);
                LOGGER.info("After removing semantic duplicates there are " + jobs.size() + " pending jobs");
                logJobs(jobs);
                for (Job job : jobs) {
                    // One job's failure is recorded on that job alone, and the loop goes on with
                    // the next.
                    try {
                        LOGGER.info("Starting to work on pending job: " + job);
                        workOnJob(job);
                        LOGGER.info("Finished work for job: " + job);
                    } catch (SourceSystemException e) {
                        LOGGER.error("Unable to work on job (source system): " + job, e);
                        writeErrorMessage(job, "Source system failure: " + e.getClass().getSimpleName() + ": "
                            + e.getMessage());
                    } catch (TargetSystemException e) {
                        LOGGER.error("Unable to work on job (target system): " + job, e);
                        writeErrorMessage(job, "Target system failure: " + e.getClass().getSimpleName() + ": "
                            + e.getMessage());
                    } catch (TransformationException e) {
                        LOGGER.error("Unable to work on job (data transformation): " + job, e);
                        writeErrorMessage(job, "Transformation failure: " + e.getClass().getSimpleName() + ": "
                            + e.getMessage());
                    } catch (Exception e) {
                        LOGGER.error("Unable to work on job (unexpected exception): " + job, e);
                        writeErrorMessage(job, "Caught unexpected exception: " + e.getClass().getSimpleName() + ": "
                            + e.getMessage());
                    }
                }
            }
            // Housekeeping runs even when there are no pending jobs. Its failures never mask the
            // job results.
            try {
                housekeeping();
            } catch (Exception e) {
                LOGGER.error("Unable to perform general housekeeping", e);
            }
        } catch (PersistenceException e) {
            LOGGER.error("Unable to load list of pending jobs from database", e);
        } catch (RuntimeException e) {
            LOGGER.error("Unable to load list of pending jobs or remove semantic duplicates (unexpected runtime exception)", e);
        } finally {
            // The session factory is closed even when loading or deduplicating jobs fails.
            HibernateUtility.getSessionFactory().close(); // frees DB resources allocated by hibernate
        }
    }

    /**
     * Method for removing semantic duplicates of jobs.
     * <p>
     * A semantic duplicate is an unstarted job (jobs that have a {@link Job#getLoadScheduled()} value are always
     * regarded as started) that could get executed (i.e. imported) twice since it requests the same table name or
     * filename. Only the youngest (i.e. last scheduled job processing) job of these (if at least two exist) is kept
     * while the others get removed from the worklist (jobs parameter) and dummy-executed (only an error message
     * associated with the job).
     */
    private void removeSemanticDuplicates(List<Job> jobs) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Removing semantic duplicates of the " + jobs.size() + " jobs");
        }
        HashMap<String, ArrayList<Job>> mapName2Job = new HashMap<String, ArrayList<Job>>();
        // Jobs are grouped by name alone, whether they are table or file jobs. HashMap accepts a
        // null key, so all jobs without a name form one group.
        for (Job job : jobs) {
            String key = job.getName();
            ArrayList<Job> jobListByName = mapName2Job.get(key);
            if (jobListByName == null) {
                jobListByName = new ArrayList<Job>();
                mapName2Job.put(key, jobListByName);
            }
            jobListByName.add(job);
        }
        Comparator<Job> youngestLoadScheduledComparator = new Comparator<Job>() {
            @Override
            public int compare(Job left, Job right) {
                Date leftDate = left.getLoadScheduled();
                Date rightDate = right.getLoadScheduled();
                // a null date for loadScheduled indicates that the job has not been started
                if (leftDate == null && rightDate == null) {
                    return 0;
                } else {
                    if (leftDate != null && rightDate == null) {
                        return -1; // left was (is) started while right is not -> so right is regarded the younger one
                    } else {
                        if (leftDate == null && rightDate != null) {
                            return 1; // right was (is) started while left is not -> so left is regarded the younger one
                        }
                    }
                }
                return leftDate.compareTo(rightDate);
            }
        };
        for (Map.Entry<String, ArrayList<Job>> entry : mapName2Job.entrySet()) {
            List<Job> jobCandidateList = entry.getValue();
            if (jobCandidateList.size() > 1) {
                // The comparator puts jobs with a loadScheduled value first (oldest date first)
                // and unstarted jobs last, so the last element wins: any unstarted job beats every
                // scheduled one. Example: A scheduled at 10:00, B at 11:00 and C unscheduled sort
                // to [A, B, C], so C is kept and A and B get an error message. Collections.sort is
                // stable, so among several unstarted jobs the one latest in the loaded list wins.
                Collections.sort(jobCandidateList, youngestLoadScheduledComparator);
                Job winner = jobCandidateList.get(jobCandidateList.size() - 1);
                for (int i = 0; i < jobCandidateList.size() - 1; i++) {
                    Job loser = jobCandidateList.get(i);
                    LOGGER.warn("Removing job (" + loser + ") from worklist that was a duplicate of newer unstarted job: " + winner);
                    // Removed jobs get only an error message, written in its own transaction, and
                    // are never worked on in this run.
                    jobs.remove(loser);
                    writeErrorMessage(loser, "Semantic duplicate with same table/file name (therefore ignored) of newer unstarted job with ID "
                        + winner.getId());
                }
            }
        }
    }

    /**
     * Method for working on a single job:
     * <ol>
     * <li>Get source data into temp binary work file (backend table data or file copy, depending on job type)</li>
     * <li>Perform optional rolling backup of work file</li>
     * <li>Open custom TX in Hibernate and obtain JDBC connection</li>
     * <li>Import work file data into table (optionally truncating the table first)</li>
     * <li>Commit DB TX</li>
     * <li>Delete work file</li>
     * </ol>
     * <p>
     * Notes on transactionality: The import of a job maps to a DB transaction on the JDBC layer.
     * <p>
     * Notes on robustness: Non-fatal errors and evidences of possible data corruption are simply logged. Generally any
     * error that leads to an exception (i.e. non-functional processing of the current job) should also lead to an error
     * message being written to the database.
     */
    private void workOnJob(Job job) throws SourceSystemException, TransformationException, TargetSystemException {
        // Immediately mark this job as being worked on (in a separate database transaction)
        try {
            // The start time is stored and committed before any data is touched, so it stays even
            // if the import later rolls back.
            writeLoadStarted(job);
        } catch (PersistenceException e) {
            throw new TargetSystemException("Unable to write load-started value to database for job: " + job, e);
        } catch (RuntimeException e) {
            throw new TargetSystemException("Unable to write load-started value to database for job (due to an unexpected exception): " + job, e);
        }
        // For the current job prepare a unique filename within the work directory
        File workDirectory = new File(backendConfig.getWorkDirectory());
        if (!workDirectory.exists()) {
            LOGGER.info("Work directory does not exist (creating it now): " + workDirectory.getAbsolutePath());
            workDirectory.mkdirs();
        }
        // A random UUID keeps work files of different jobs and runs apart. The .gz suffix is what
        // housekeeping matches when it sweeps leftovers.
        StringBuffer filename = new StringBuffer(UUID.randomUUID().toString()).append(".gz");
        File workFile = new File(workDirectory, filename.toString());
        try {
            // Write data into work file depending on job type
            try {
                LOGGER.info("writeDataToWorkFile");
                writeDataToWorkFile(job, workFile);
                LOGGER.info("writeDataToWorkFile END");
            } catch (RuntimeException e) {
                throw new TransformationException("Unable to write loaded data to current work file for job (due to an unexpected exception): " + job, e);
            }
            assert (workFile.exists());
		    LOGGER.info("workFile.exists(): " + workFile.renameTo(workFile));

            // Perform optional rolling backup of work file
            try {
                // Backups are made only for table jobs with a positive archive count, and before
                // the import. A copy therefore exists even if the import fails.
                if (job.isTableJob() && job.getArchiveCount() != null && job.getArchiveCount() > 0) {
                    LOGGER.info("job.isTableJob()");
                    backupLoadedData(workFile, job.getArchiveCount(), job.getName());
                    LOGGER.info("backupLoadedData finished");					
					LOGGER.info("workFile.exists1(): " + workFile.renameTo(workFile));
                }
            } catch (Exception e) {
                LOGGER.error("Unable to perform rolling backup of loaded data: " + workFile, e);
            }

            // Import data into table of application database (in a single database transaction!)
            LOGGER.info("performImportTransaction");
            performImportTransaction(job, workFile);
			LOGGER.info("workFile.exists2(): " + workFile.renameTo(workFile));
            LOGGER.info("Done.");
        } catch (Throwable throwable) {
            LOGGER.error(throwable.getMessage(),throwable);
            // Cleanup: delete temporary work file
            try {
                if (workFile.exists()) {
                    LOGGER.info("Deleting current work file: " + workFile + " with size: "
                        + FileUtils.byteCountToDisplaySize(workFile.length()));
                    if (!Files.deleteIfExists(workFile.toPath())) {
                        LOGGER.warn("Unable to delete current work file: " + workFile);
                    }
                } else {
                    LOGGER.info("Not deleting current workfile as it does not exist: " + workFile);
                }
            } catch (Exception exc) {
                LOGGER.error("Unable to perform housekeeping for current work file: " + workFile, exc);
            }
            throw throwable;
        }

        try {
            LOGGER.info("workFile.exists3(): " + workFile.renameTo(workFile));
            if (workFile.exists()) {
                LOGGER.info("Deleting current work file: " + workFile + " with size: "
                    + FileUtils.byteCountToDisplaySize(workFile.length()));
                if (!Files.deleteIfExists(workFile.toPath())) {
                    LOGGER.warn("Unable to delete current work file: " + workFile);
                }
            } else {
                LOGGER.info("Not deleting current workfile as it does not exist: " + workFile);
            }
        } catch (Exception exc) {
            LOGGER.error("Unable to perform housekeeping for current work file: " + workFile + ":: " + exc.getMessage(), exc);
        }
    }

    /**
     * Method for handling the import of the job/file into the database in a single transaction.
     *
     * @param workFile
     *            The work file to load.
     * @throws TargetSystemException
     *            if an error in the target database system occurs
     * @throws TransformationException
     *            if the source data could not be transformed into a representation acceptable by the target system
     */
    private void performImportTransaction(final Job job, final File workFile) throws TargetSystemException,
        TransformationException {
        Session session = null;
        Transaction tx = null;
        try {
            session = HibernateUtility.getSessionFactory().openSession();
            tx = session.beginTransaction();
            // define variable here since they are referenced from within inner class and must therefore be final
            final Session innerSession = session;
            session.doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    try {
                        // Truncate, all insert batches and the load-finished update must commit or
                        // roll back together. That only holds if this connection belongs to the
                        // open Hibernate transaction and does not commit each statement itself.
                        if (connection.getAutoCommit()) {
                            throw new SQLException(
                                    "Though a custom transaction (TX) was opened the underlying JDBC connection is still in auto-commit mode");
                        }

                        // Table jobs were described from the database moments ago, so only file
                        // jobs, whose stored metadata may be stale, can re-read it.
                        boolean reloadMetadata = job.isFileJob() && databaseConfig.isReloadMetadataOnFilejob();
                        long rowsLoaded = loadFileAndWorkOnData(workFile, job.isTruncate(), reloadMetadata, connection);
                        LOGGER.info("Loaded rows for job (" + job.getId() + "): " + rowsLoaded);

                        // The load-finished time and row count are written through the import
                        // session, so they commit together with the data. On rollback the job
                        // keeps no finished mark.
                        writeLoadFinished(job, rowsLoaded, innerSession);
                    } catch (Exception e) {
                        // Work.execute may only throw SQLException, so every failure is wrapped.
                        // Hibernate surfaces it as an exception caught below.
                        throw new SQLException(e);
                    }
                }
            });
            tx.commit();
        } catch (Exception e1) {
            if (tx != null) {
                tx.rollback();
                LOGGER.warn("Rolled back database transaction");
            }
            // perform rolling archive of the work file of the failed import
            try {
                // Archiving runs after rollback but while the work file still exists; workOnJob
                // deletes it only after this method returns.
                archiveFailedImport(workFile, job.getId());
            } catch (Exception exc) {
                LOGGER.error("Unable to perform rolling archiving of failed import data (unexpected exception): " + workFile, exc);
            }
            throw new TargetSystemException(e1);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (HibernateException e1) {
                    ; // ignored
                }
            }
        }
    }

    private void writeHeader(DataOutputStream output) throws IOException {
        output.writeInt(MAGIC_NUMBER);
        output.writeByte(FORMAT_VERSION);
    }

    private void checkHeader(DataInputStream input) throws IOException {
        long magicNumber = input.readInt();
        if (magicNumber != MAGIC_NUMBER) {
            throw new IOException("Invalid format: magic number does not match");
        }
        byte formatVersion = input.readByte();
        if (formatVersion > FORMAT_VERSION) {
            throw new IOException("Format version is higher than this application's format version: read " + formatVersion
                + " but expected " + FORMAT_VERSION + " (you must use a newer version of this application to process the data)");
        } else {
            if (formatVersion < FORMAT_VERSION) {
                LOGGER.warn("Format version is lower than this application's format version: read " + formatVersion
                    + " but expected " + FORMAT_VERSION + " (therefore processing the data in a backward compatible way)");
            }
        }
    }

    /**
     * Method for writing data into work file depending on the type of job. For a file job the file is copied to the work
     * directory. For a table job the backend data is received and written in a binary, gzipped format into the work file. The
     * work file has a header and a footer.
     *
     * @param job
     *            The job to work on.
     * @param workFile
     *            The work file to write to.
     * @throws SourceSystemException
     *             if an error in the source system occurs
     * @throws TransformationException
     *             if the source data could not be transformed into a representation acceptable by the target system
     */
    private void writeDataToWorkFile(Job job, File workFile) throws SourceSystemException, TransformationException,
        TargetSystemException {
        if (job.isFileJob()) { // load file
            LOGGER.info("isFileJob");
            // A file job's source is copied byte for byte. It is later read exactly like a table
            // work file, so it must already be in that gzipped format.
            File sourceFile = new File(job.getFileName());
            if (!sourceFile.exists()) {
                throw new SourceSystemException("File of job (" + job.getId() + ") does not exist: " + sourceFile);
            }
            if (!sourceFile.canRead()) {
                throw new SourceSystemException("File of job (" + job.getId() + ") does exist but is not readable: " + sourceFile);
            }
            try {
                LOGGER.info("FileUtils.copyFile");
                // Passing false makes the copy's timestamp the copy time. Housekeeping ages work
                // files by last-modified time, so a fresh copy is not swept at once.
                FileUtils.copyFile(sourceFile, workFile, false);
            } catch (IOException e) {
                throw new TransformationException("Unable to copy work data from source file (" + sourceFile + ") to: " + workFile, e);
            }
            LOGGER.info("Data (" + sourceFile + ") copied to work file: " + workFile);
        } else if (job.isTableJob()) { // load table
            DataOutputStream output = null;
            try {
                CRC32 checksum = new CRC32();
                // Layout of a table work file, uncompressed: a 5-byte header (int, byte), table
                // metadata, then per row one ROW_HEADER byte plus the row, and finally a 17-byte
                // footer (identifier byte, long row count, long CRC). The whole stream is
                // gzip-compressed.
                output = new DataOutputStream(new CheckedOutputStream(new BufferedOutputStream(new GZIPOutputStream(
                    new FileOutputStream(workFile))), checksum));
                writeHeader(output);
                LOGGER.info("writeHeader ok");
                Table tableMetaData = extractMetaData(job.getTableName());
                tableMetaData.write(output);
                LOGGER.info("tableMetaData ok");

                long rowCount = 0;

                BackendAdapter backendAdapter = null;
                try {
                    backendAdapter = backendConfig.getBackendType().createBackendAdapter();

                    LOGGER.info("Using backend adapter: " + backendAdapter);

                    backendAdapter.setJob(job);
                    backendAdapter.setTableMetaData(tableMetaData);

                    for (TableRowData tableRowData : backendAdapter) {
                        rowCount++;
                        output.writeByte(ROW_HEADER);
                        tableRowData.write(output);
                    }
                    LOGGER.info("Rowcount " + rowCount);
                } catch (BackendException e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new SourceSystemException("Unable to retrieve data and write it to work file (caused by a backend runtime exception)", e);
                } catch (RuntimeException e) {
                    LOGGER.error(e.getMessage(), e);
                    // re-throw any unexpected runtime error from the backend as custom exception
                    throw new SourceSystemException("Unable to retrieve data and write it to work file (caused by an unexpected exception)", e);
                } catch (IllegalAccessException e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new TransformationException("Not allowed to create backend adapter instance", e);
                } catch (UTFDataFormatException e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new TransformationException(
                        "Unable to write String value in UTF format (too long?) near source row: " + rowCount, e);
                } finally {
                    // closes the adapter (and its connection) also when the rows could not be read or written
                    IOUtils.closeQuietly(backendAdapter);
                }
                LOGGER.info("write checksum...");
                output.writeByte(FOOTER_HEADER);
                output.writeLong(rowCount);
                output.flush();
                // The value is taken before these eight bytes are written, so the stored CRC never
                // covers itself. The checksum sits inside the gzip layer, so it is computed over
                // the uncompressed bytes.
                output.writeLong(checksum.getValue());
                output.flush();

                LOGGER.info("write writeDataToWorkFile.");
                output.close();
            } catch (WorkException e) {
                // source, metadata and row failures keep their own kind and message
                throw e;
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw new TransformationException("Unable to open work file for writing: " + workFile, e);
            } finally {
                IOUtils.closeQuietly(output);
            }
            LOGGER.info("Data written to work file: " + workFile + " with size: "
                + FileUtils.byteCountToDisplaySize(workFile.length()));
        } else {
            LOGGER.info("is not table job -  exception");
            // A job must be either a file job or a table job; anything else ends here.
            throw new IllegalArgumentException("Job is neither a file-job nor a table-job: " + job.getId());
        }
    }

    /**
     * Method for loading file data into a table.
     *
     * @param workFile
     *            The work file to load.
     * @param truncateTargetTable
     *            Variable to determine whether the target table shall be truncated (i.e. clear all previous data rows).
     * @param reloadMetadata
     *            Variable to determine whether the table's metadata shall be read at insertion time from the database
     *            instead of using the metadata saved in the job work file (archive) itself. If the metadata cannot be
     *            reloaded, the stored one is used.
     * @param connection
     *            The JDBC connection of the running import transaction.
     * @return The number of loaded rows.
     * @throws TransformationException
     *             if the work file could not be read or its data could not be inserted
     */
    private long loadFileAndWorkOnData(File workFile, boolean truncateTargetTable, boolean reloadMetadata, Connection connection) throws TransformationException {
        DataInputStream input = null;
        long rowsLoaded = 0;
        try {
            CRC32 checksum = new CRC32();
            // The stream layers mirror the writer: gzip, then buffering, then the CRC over
            // uncompressed bytes, so both sides checksum the same byte sequence.
            input = new DataInputStream(new CheckedInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(
                workFile))), checksum));
            checkHeader(input);
            Table tableMetaData = Table.read(input);
            // If reloading fails, the metadata stored in the file is kept and the import goes on.
            if (reloadMetadata) { // this is only done for file jobs!
                String tableName = tableMetaData.getName();
                try {
                    LOGGER.info("Reloading table metadata for database table: " + tableName);
                    tableMetaData = extractMetaData(tableName);
                } catch (TargetSystemException e) {
                    LOGGER.warn("Unable to reload metadata from database for table (therefore reusing the stored one): "
                        + tableName, e);
                }
            }
            LOGGER.info("Working on database target table: " + tableMetaData);

            PreparedStatement preparedStatement = null;
            try {
                if (truncateTargetTable) {
                    // The truncate runs on the same connection as the inserts, inside the same
                    // transaction.
                    preparedStatement = connection.prepareStatement("TRUNCATE TABLE " + tableMetaData.getName());
                    preparedStatement.execute();
                    DbUtils.closeQuietly(preparedStatement);
                    LOGGER.info("Truncated target table before starting to insert data: " + tableMetaData.getName());
                } else {
                    LOGGER.info("Not truncated target table before starting to insert data (for this job truncate is disabled): " + tableMetaData.getName());
                }
                preparedStatement = connection.prepareStatement(createSql(tableMetaData));
                int batchSize = databaseConfig.getImportBatchSize();
                boolean executePending = false; // flag that is used for the case when the last rows are not written above the batch window to the database
                // Any byte other than ROW_HEADER ends the row loop; the footer byte is not checked
                // against FOOTER_HEADER itself. After the loop the footer byte is already
                // consumed, so the next read is the stored row count.
                while (input.readByte() == ROW_HEADER) {
                    rowsLoaded++;
                    executePending = true;

                    TableRowData tableRowData = TableRowData.read(input);
                    assert (tableRowData != null);

                    if (Main.debug) {
                        System.out.println(tableRowData);
                    }

                    preparedStatement.clearParameters();
                    setColumnValues(preparedStatement, tableMetaData, tableRowData, rowsLoaded);
                    preparedStatement.addBatch();

                    // Batches are flushed every batchSize rows, and the rest goes out after the
                    // loop. Example: batchSize 500 and 1203 rows run batches at 500 and 1000, then
                    // the final 203 rows. A batchSize of 0 makes the modulo throw
                    // ArithmeticException, which ends the import as a TransformationException.
                    if (rowsLoaded % batchSize == 0) {
                        executeBatch(preparedStatement);
                        executePending = false;
                    }
                }
                if (executePending) { // execute last batch of rows not reaching the batch window
                    executeBatch(preparedStatement);
                }
            } catch (NumberFormatException e) {
                throw new TransformationException("Unable to parse number value", e);
            } finally {
                DbUtils.closeQuietly(preparedStatement);
            }

            long rowCountRead = input.readLong();
            // A count mismatch is logged only, in line with the rule that signs of corruption do
            // not fail the job.
            if (rowsLoaded != rowCountRead) {
                LOGGER.warn("Mismatch of rows loaded (" + rowsLoaded + ") and rows counted (" + rowCountRead + "): " + workFile);
            }
            // The checksum is read before the stored value. Java evaluates the left operand first,
            // so the CRC covers exactly the bytes the writer had covered when it took its value:
            // header, metadata, every row, the footer byte and the row count. A mismatch is only
            // logged, and the import still commits.
            if (checksum.getValue() != input.readLong()) {
                LOGGER.warn("Mismatch of CRC-32 checksum for raw data content of file: " + workFile);
            }
        } catch (Exception e) {
            // The input is closed on both paths: here on failure and before the return on success.
            IOUtils.closeQuietly(input);
            throw new TransformationException("Unable to open work file for reading: " + workFile, e);
        }

        IOUtils.closeQuietly(input);
        return rowsLoaded;
    }

    /**
     * Method for creating the SQL statement for inserting values into the target table.
     *
     * <pre>
     * INSERT INTO <TABLE_NAME> (column, column1, ...)
     * VALUES (?, ?, ...)
     * </pre>
     *
     * @param tableMetaData
     *            The meta data of the target database table.
     * @return The assembled SQL string.
     */
    private String createSql(Table tableMetaData) {
        // Example: table T with columns A and B gives "INSERT INTO T (A, B) VALUES (?, ?) ".
        StringBuffer sql = new StringBuffer("INSERT INTO ").append(tableMetaData.getName()).append(" (");
        StringBuffer values = new StringBuffer("VALUES (");
        Iterator<Column> columns = tableMetaData.getColumns().iterator();
        while (columns.hasNext()) {
            Column column = columns.next();
            sql.append(column.getName());
            values.append("?");
            if (columns.hasNext()) {
                sql.append(", ");
                values.append(", ");
            }
        }
        sql.append(") ");
        values.append(") ");
        sql.append(values);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Assembled SQL string " + sql);
        }
        return sql.toString();
    }

    /**
     * Method for giving values for all fields of the sql statement to write data into the database.
     *
     * @param preparedStatement
     *            The SQL statment with all column placeholders.
     * @param tableMetaData
     *            The meta data of the target database table.
     * @param tableRowData
     *            The data for a single table row.
     * @param rowsLoaded
     *            Just for convenience in a potential exception. Does not actually have to equal the current row number
     *            (since rows might be filtered or the import might have been resumed at a certain position).
     * @throws SQLException
     *             if a column value could not be set
     * @throws TransformationException
     *             if a table row value is longer than its target database table column width
     */
    private void setColumnValues(PreparedStatement preparedStatement, Table tableMetaData, TableRowData tableRowData, long rowsLoaded)
        throws SQLException, TransformationException {
        int index = 0;
        // Parameter indices follow the column order of the metadata, which must match both the row
        // value indices and the placeholder order that createSql built from the same column list.
        for (Column column : tableMetaData.getColumns()) {
            int sqlType = column.getDataType();
            DataType dataType = DataType.getDataTypeFromSqlType(sqlType);
            int paramIndex = index + 1;
            switch (dataType) {
                case STRING:
                    String stringValue = tableRowData.getStringValue(index);
                    if (stringValue == null) {
                        // Null values are bound with the column's own SQL type for each data type.
                        preparedStatement.setNull(paramIndex, sqlType);
                    } else {
                        // Length is counted in Java chars against the column size. Example: a
                        // 12-char value for a size-10 column aborts the whole import.
                        if (stringValue.length() > column.getSize()) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Content too long (see following exception): " + stringValue);
                            }
                            throw new TransformationException("String value to insert into target database is longer ("
                                + stringValue.length() + " characters near source row " + (rowsLoaded + 1)
                                + ") than column length: " + column);
                        }
                        preparedStatement.setString(paramIndex, stringValue);
                    }
                    break;
                case DATE:
                    Date dateValue = tableRowData.getDateValue(index);
                    if (dateValue == null) {
                        preparedStatement.setNull(paramIndex, sqlType);
                    } else {
                        // Every date type is rebuilt from epoch millis. TIMESTAMP and TIME columns
                        // get their own JDBC types, and any other date-mapped column gets
                        // java.sql.Date.
                        long millis = dateValue.getTime();
                        if (Types.TIMESTAMP == sqlType) {
                            preparedStatement.setTimestamp(paramIndex, new Timestamp(millis));
                        } else if (Types.TIME == sqlType) {
                            preparedStatement.setTime(paramIndex, new Time(millis));
                        } else {
                            preparedStatement.setDate(paramIndex, new java.sql.Date(millis));
                        }
                    }
                    break;
                case NUMBER:
                    BigDecimal numberValue = tableRowData.getNumberValue(index);
                    if (numberValue == null) {
                        preparedStatement.setNull(paramIndex, sqlType);
                    } else {
                        preparedStatement.setBigDecimal(paramIndex, numberValue);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown data type provided: " + dataType);
            }
            index++;
        }
    }

    private void executeBatch(PreparedStatement preparedStatement) throws SQLException {
        // Per-statement counts are only logged in debug mode at trace level; they are not checked.
        int[] rowsAffectedCounts = preparedStatement.executeBatch();
        if (Main.debug && LOGGER.isTraceEnabled()) {
            LOGGER.trace("Batch execution rows affected counts = " + Arrays.toString(rowsAffectedCounts));
        }
    }

    /**
     * Method for extracting the metadata of the target database (column names).
     *
     * @param tableName
     *            The name of the table to get the metadata for.
     * @return The metadata for the table.
     * @throws TargetSystemException
     *             if a metadata column definition could not be obtained
     */
    private Table extractMetaData(final String tableName) throws TargetSystemException {
        // Thrown before the try, so a null name is not wrapped as a TargetSystemException.
        if (tableName == null) {
            throw new NullPointerException("tableName must not be null");
        }
        Session session = null;

        try {
            // Metadata is read through a separate session and connection, never the one of a
            // running import transaction.
            session = HibernateUtility.getSessionFactory().openSession();
            return session.doReturningWork(new ReturningWork<Table>() {
                @Override
                public Table execute(Connection connection) throws SQLException {
                    Table table = DatabaseTableDescriptor.describeDatabaseTable(connection, tableName);
                    if (table == null) {
                        throw new SQLException("Unable to determine table metadata from database (got null): " + tableName);
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Determined table metadata from database: " + table);
                    }
                    return table;
                }
            });
        } catch (Exception e1) {
            throw new TargetSystemException("Unable to determine table metadata from database: " + tableName, e1);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (HibernateException e1) {
                    ; // ignored
                }
            }
        }
    }

    /**
     * Method for performing a rolling backup of a copy of the loaded data for a couple of archive generations (defined by the
     * job's archive count).
     * <p>
     * A failure only results in writing a warning message but does not alter any other actions!
     *
     * @param workFile
     *            The work file to back up.
     * @param archiveCount
     *            The number of file generations to keep (i.e. if 3 backup files are kept then this value must be 3).
     * @param baseName
     *            The name used in the backup file names.
     */
    private void backupLoadedData(File workFile, int archiveCount, String baseName) {
        if (!backendConfig.isBackupEnabled()) {
            LOGGER.warn("Not performing rolling backup of loaded data: " + workFile + " (archive count size is defined as "
                + archiveCount + ") since backup is globally disabled");
            return;
        }
        File backupDirectory = new File(backendConfig.getBackupDirectory());
        if (!backupDirectory.exists()) {
            LOGGER.info("Backup directory does not exist (creating it now): " + backupDirectory.getAbsolutePath());
            backupDirectory.mkdirs();
        }
        // Example name: BACKUP.ORDERS.2024-01-31.13-05-09.gz. The fixed-width timestamp makes name
        // order equal time order.
        StringBuffer fileName = new StringBuffer("BACKUP.").append(baseName).append(
            new SimpleDateFormat(".yyyy-MM-dd.HH-mm-ss").format(new Date())).append(".gz");
        File backupFile = new File(backupDirectory, fileName.toString());
        LOGGER.info("Performing rolling backup of loaded data: " + workFile + " (archive count size is defined as " + archiveCount + ") to file: " + backupFile);
        try {
            FileUtils.copyFile(workFile, backupFile, false);
            // The backup is set read-only; a failure here is ignored.
            backupFile.setReadOnly(); // no problem if this fails
        } catch (IOException e) {
            LOGGER.warn("Unable to backup loaded data from work file (" + workFile + ") to backup file (" + backupFile + ")", e);
        }
        // delete old generation number of archive files according to set backup filter
        try {
            StringBuffer filter = new StringBuffer("BACKUP.").append(baseName).append(".*.gz");
            // TreeSet orders files by path, which here is chronological, so the first delta
            // entries are the oldest. Example: archive count 3 with 5 matching files deletes the 2
            // oldest. A delta of zero or less deletes nothing.
            TreeSet<File> oldBackupFiles = new TreeSet<File>(FileUtils.listFiles(backupDirectory, new WildcardFilter(filter.toString()), null));
            int delta = oldBackupFiles.size() - archiveCount;
            int counter = 0;
            for (File oldBackupFile : oldBackupFiles) {
                if (counter++ < delta) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Deleting old backup file: " + oldBackupFile + " with size: " + FileUtils.byteCountToDisplaySize(oldBackupFile.length()));
                    }
                    if (!oldBackupFile.delete()) {
                        LOGGER.warn("Unable to delete old backup file: " + oldBackupFile);
                    }
                }
            }
        } catch (Exception exc) {
            LOGGER.error("Unable to perform housekeeping of old backup files", exc);
        }
    }

    /**
     * Method for performing a rolling archiving of a file after the database TX failed. This is done
     * for all job types (files and tables) to allow later analysis (if this action is enabled
     * using the global backend configuration).
     * <p>
     * A failure only results in writing a warning message but does not alter any other actions!
     *
     * @param workFile
     *            The work file to archive.
     * @param jobId
     *            The ID of this job (required since every archive file name must be unqiue).
     */
    private void archiveFailedImport(File workFile, long jobId) {
        int archiveCount = backendConfig.getFailedArchiveCount();
        if (!backendConfig.isFailedArchiveEnabled()) {
            LOGGER.warn("Not performing rolling archiving of failed import data: " + workFile + " (archive count size is defined as " + archiveCount
                + ") since  archiving of failed import is globally disabled");
            return;
        }
        File archiveDirectory = new File(backendConfig.getFailedArchiveDirectory());
        if (!archiveDirectory.exists()) {
            LOGGER.info("Failed import archive directory does not exist (creating it now): " + archiveDirectory.getAbsolutePath());
            archiveDirectory.mkdirs();
        }
        // The timestamp comes before the job id, so name order is time order across all jobs.
        StringBuffer fileName = new StringBuffer("FAILED_IMPORT").append(new SimpleDateFormat(".yyyy-MM-dd.HH-mm-ss").format(new Date())).append(
            ".JOB-").append(jobId).append(".gz");
        File archiveFile = new File(archiveDirectory, fileName.toString());
        LOGGER.info("Performing rolling archiving of failed import: " + workFile + " (archive count size is defined as " + archiveCount + ") to file: " + archiveFile);
        try {
            FileUtils.copyFile(workFile, archiveFile, false);
            archiveFile.setReadOnly(); // no problem if this fails
        } catch (IOException e) {
            LOGGER.warn("Unable to archive failed import from work file (" + workFile + ") to archive file (" + archiveFile + ")", e);
        }
        // delete old generation number of archive files according to set archive filter
        try {
            StringBuffer filter = new StringBuffer("FAILED_IMPORT.").append("*.gz");
            // The filter matches failed-import files of every job, so the count limit applies to
            // the directory as a whole. A count of 0 deletes every matching file, including the
            // one just copied.
            TreeSet<File> oldArchiveFiles = new TreeSet<File>(FileUtils.listFiles(archiveDirectory, new WildcardFilter(filter.toString()), null));
            int delta = oldArchiveFiles.size() - archiveCount;
            int counter = 0;
            for (File oldArchiveFile : oldArchiveFiles) {
                if (counter++ < delta) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Deleting old failed import archive file: " + oldArchiveFile + " with size: "
                            + FileUtils.byteCountToDisplaySize(oldArchiveFile.length()));
                    }
                    if (!oldArchiveFile.delete()) {
                        LOGGER.warn("Unable to delete old failed import archive file: " + oldArchiveFile);
                    }
                }
            }
        } catch (Exception exc) {
            LOGGER.error("Unable to perform housekeeping of old failed import archive files", exc);
        }
    }

    /**
     * Method for deleting old work files (housekeeping on work directory).
     */
    private void housekeeping() {
        try {
            if (backendConfig.isWorkHousekeepingEnabled()) {
                File workDirectory = new File(backendConfig.getWorkDirectory());
                if (workDirectory.exists()) {
                    int days = backendConfig.getWorkHousekeepingDays();
                    Calendar cutoff = Calendar.getInstance();
                    // Zero days puts the cutoff at now, which makes every .gz file in the
                    // directory eligible.
                    cutoff.add(Calendar.DATE, -days);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Checking for old work files (housekeeping) with cutoff date: " + cutoff.getTime());
                    }
                    // only zipped work files older than the cutoff date
                    AndFileFilter fileFilter = new AndFileFilter(new WildcardFilter("*.gz"), new AgeFileFilter(cutoff.getTime()));

                    Collection<File> oldFiles = FileUtils.listFiles(workDirectory, fileFilter, null);
                    for (File oldFile : oldFiles) {
                        LOGGER.warn("Old work file found (should already be deleted): " + oldFile);
                        boolean oldFileDeletionSuccess = oldFile.delete();
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("File deletion success (" + oldFile + "): " + oldFileDeletionSuccess);
                        }
                    }
                } else {
                    LOGGER.warn("Not performing housekeeping on eventually old work files as the work directory does not exist: "
                        + workDirectory.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unable to perform housekeeping for eventually existing old work files", e);
        }
    }

    private void logJobs(List<Job> jobs) {
        if (LOGGER.isDebugEnabled()) {
            if ((jobs == null) || (jobs.size() == 0)) {
                return;
            }
            LOGGER.debug("Start of listing the jobs in detail --------------------------------- ");
            for (Job job : jobs) {
                LOGGER.debug(job);
            }
            LOGGER.debug("End of listing the jobs in detail --------------------------------- ");
        }
    }

    private final void writeLoadStarted(Job job) throws PersistenceException {
        job.setLoadStarted(new Date());
        JobDAO.getInstance().updateDetachedJob(job);
    }

    /**
     * Unlike writeLoadStarted, this update joins the caller's session and transaction.
     */
    private final void writeLoadFinished(Job job, long rowsLoaded, Session session) throws PersistenceException {
        job.setLoadFinished(new Date());
        job.setRowsLoaded(rowsLoaded);
        JobDAO.getInstance().updateDetachedJob(job, session);
    }

    /**
     * Failures while saving the message are only logged, so one job's status write cannot stop the
     * remaining jobs.
     */
    private void writeErrorMessage(Job job, String message) {
        try {
            job.setErrorMessage(message);
            JobDAO.getInstance().updateDetachedJob(job);
        } catch (PersistenceException e) {
            LOGGER.error("Unable to write error message for job " + job + " to database: " + message, e);
        } catch (RuntimeException e) {
            LOGGER.error("Unexpected exception while writing error message for job " + job + " to database: " + message, e);
        }
    }

}
