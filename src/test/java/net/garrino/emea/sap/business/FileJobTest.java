/*
 * A simulated table job with ARCHIVE_HISTORY 1 leaves a backup work file, which file jobs then
 * load back through FILE_NAME. The rows go to the table named in the file's stored metadata, and a
 * job whose file is missing gets an error message. With database.import.filejob.metadata.reload
 * set, the columns come from the database instead, so a renamed column still loads.
 */
package net.garrino.emea.sap.business;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import net.garrino.emea.sap.ProgramTestCase;

import org.junit.Test;

/**
 * File jobs: a work file, here the backup of a table job, imported into the table of its metadata.
 */
public class FileJobTest extends ProgramTestCase {

	@Test
	public void importsAWorkFileWithStoredOrReloadedMetadata() throws Exception {
		createTable("FJ", "ID DECIMAL(10), OLDNAME VARCHAR(5)");
		backend("backend.type", "simulation");
		backend("backend.type.simulation.count", 3);
		backend("backend.type.simulation.null.enabled", false);
		job(1, "TABLE_NAME", "FJ", "ARCHIVE_HISTORY", 1);
		assertEquals(0, runMain().status);
		File backup = new File(dir, "backup").listFiles()[0];

		// Clearing the jobs and rows leaves only the file jobs, so the three rows found in FJ
		// afterwards come from the backup.
		update("DELETE FROM JCO_ROUTE_CARDS");
		update("DELETE FROM FJ");
		job(2, "FILE_NAME", backup.getAbsolutePath());
		job(3, "FILE_NAME", new File(dir, "missing.gz").getAbsolutePath());
		assertEquals(0, runMain().status);

		assertEquals(Arrays.asList("1|X", "2|X", "3|X"), rows("SELECT ID, OLDNAME FROM FJ ORDER BY ID"));
		assertEquals(Arrays.asList("3"), rows("SELECT ROWS_LOADED FROM JCO_ROUTE_CARDS WHERE JCO_ROUTE_CARD_ID = ?", 2));
		assertContains(errorMessage(3), "Source system failure: SourceSystemException: File of job (3) does not exist: ");

		// the stored metadata names OLDNAME; reloaded from the database it names NEWNAME
		update("DELETE FROM JCO_ROUTE_CARDS");
		update("ALTER TABLE FJ CHANGE OLDNAME NEWNAME VARCHAR(5)");
		update("DELETE FROM FJ");
		database("database.import.filejob.metadata.reload", true);
		job(4, "FILE_NAME", backup.getAbsolutePath());
		assertEquals(0, runMain().status);

		assertEquals(Arrays.asList("1|X", "2|X", "3|X"), rows("SELECT ID, NEWNAME FROM FJ ORDER BY ID"));
		// Only job 4 remains, and it loaded all three rows without error.
		assertEquals(Arrays.asList("3|null"), rows("SELECT ROWS_LOADED, ERROR_MESSAGE FROM JCO_ROUTE_CARDS"));
	}
}
