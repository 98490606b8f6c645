/*
 * Sets up aged files in backup, failed and work, runs one good and one failing csv job, and checks
 * which files remain. A table job keeps only its ARCHIVE_HISTORY newest backups. A failed import's
 * work file is archived, with backend.failed.archive.count capping the archives. Housekeeping
 * removes work .gz files older than the configured number of days.
 */
package net.garrino.emea.sap.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import net.garrino.emea.sap.ProgramTestCase;

import org.junit.Test;

/**
 * Rolling backups, failed-import archives and the housekeeping of the work directory.
 */
public class FilesKeptTest extends ProgramTestCase {

	/**
	 * Writes a small file and sets its modification time the given number of days back; 10 days is
	 * past the one-day housekeeping limit set below.
	 */
	private File file(String path, long ageInDays) throws Exception {
		File file = write(path, "old");
		file.setLastModified(System.currentTimeMillis() - ageInDays * 24 * 3600 * 1000);
		return file;
	}

	private TreeSet<String> names(String directory) {
		return new TreeSet<String>(Arrays.asList(new File(dir, directory).list()));
	}

	@Test
	public void keepsTheNewestBackupsAndFailedImportsAndSweepsOldWorkFiles() throws Exception {
		createTable("KEEP", "ID DECIMAL(10), NAME VARCHAR(3)");
		createTable("LONGV", "ID DECIMAL(10), NAME VARCHAR(3)");
		write("csv/KEEP.csv", "ID;NAME\n1;abc\n");
		write("csv/LONGV.csv", "ID;NAME\n1;abc\n2;TOOLONG\n");
		for (int day = 1; day <= 3; day++) {
			file("backup/BACKUP.KEEP.2000-01-0" + day + ".00-00-00.gz", 0);
		}
		file("failed/FAILED_IMPORT.2000-01-01.00-00-00.JOB-9.gz", 0);
		file("failed/FAILED_IMPORT.2000-01-02.00-00-00.JOB-9.gz", 0);
		file("work/old.gz", 10);
		file("work/old.txt", 10);
		file("work/new.gz", 0);
		backend("backend.type", "csv");
		backend("backend.failed.archive.count", 2);
		backend("backend.work.housekeeping.days", 1);
		database("database.import.batch.size", 1);
		job(1, "TABLE_NAME", "KEEP", "ARCHIVE_HISTORY", 2);
		job(2, "TABLE_NAME", "LONGV");

		assertEquals(0, runMain().status);

		TreeSet<String> backups = names("backup");
		assertEquals(2, backups.size());
		// With ARCHIVE_HISTORY 2, only the new backup and the newest dated one, 2000-01-03,
		// remain.
		assertEquals("BACKUP.KEEP.2000-01-03.00-00-00.gz", backups.first());
		assertTrue(backups.last().matches("BACKUP\\.KEEP\\.20\\d\\d-\\d\\d-\\d\\d\\.\\d\\d-\\d\\d-\\d\\d\\.gz"));

		// the import of LONGV rolled back: no row, its work file archived, the oldest archive gone
		assertContains(errorMessage(2), "Target system failure: TargetSystemException: ");
		assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM LONGV"));
		TreeSet<String> archives = names("failed");
		assertEquals(2, archives.size());
		// The oldest archive, 2000-01-01, is gone, and the newest is the one for job 2.
		assertEquals("FAILED_IMPORT.2000-01-02.00-00-00.JOB-9.gz", archives.first());
		assertTrue(archives.last().matches("FAILED_IMPORT\\.20\\d\\d-.*\\.JOB-2\\.gz"));

		// Only old.gz is removed: old.txt is not a .gz file, and new.gz is too recent.
		assertEquals(new TreeSet<String>(Arrays.asList("new.gz", "old.txt")), names("work"));
	}
}
