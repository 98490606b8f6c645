/*
 * Makes a backup by running a two-row simulated table job with nulls enabled, then passes its path
 * to Main, which prints the file's header, table metadata, rows and footer. ImportFileViewer must
 * print the same text from "Content of file" on. Main reports a missing file, and ImportFileViewer
 * without an argument exits with 255.
 */
package net.garrino.emea.sap;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * Printing a work file, here the backup of a table job.
 */
public class WorkFileViewerTest extends ProgramTestCase {

	@Test
	public void printsHeaderMetadataRowsAndFooter() throws Exception {
		createTable("VIEW_T", "ID DECIMAL(10), NAME VARCHAR(10)");
		backend("backend.type", "simulation");
		backend("backend.type.simulation.count", 2);
		backend("backend.type.simulation.null.enabled", true);
		job(1, "TABLE_NAME", "VIEW_T", "ARCHIVE_HISTORY", 1);
		runMain();
		// The backup folder is new for this test and the job keeps a history of 1, so its first
		// entry is this job's backup.
		String backup = new File(dir, "backup").listFiles()[0].getAbsolutePath();

		Run run = runMain(backup);

		assertEquals(0, run.status);
		assertContains(run.output, "Header magic number: -1313847535\nHeader format version: 1\n");
		assertContains(run.output, "Table metadata stored in file: VIEW_T with 2 columns: [ID (type 3, size 10, nullable), NAME (type 12, size 10, nullable)]");
		// Each row shows every cell as its Java class and value, tab-separated; the second
		// simulated row is all null.
		assertContains(run.output, "java.math.BigDecimal=1 \tjava.lang.String=X \t\nnull=null \tnull=null \t\n");
		assertContains(run.output, "end of rows (2)");
		assertContains(run.output, "Footer stored row count: 2\nFooter stored checksum: ");
		assertEquals(run.output.substring(run.output.indexOf("Content of file")),
				run(ImportFileViewer.class, backup).output);
		assertContains(runMain("missing.gz").output, "File does not exist: ");

		Run withoutFile = run(ImportFileViewer.class);
		assertEquals(255, withoutFile.status);
		assertContains(withoutFile.output, "Please provide the filename as parameter");
	}
}
