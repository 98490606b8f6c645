/*
 * Checks the single-instance guard. While one process holds the lock on the .running file, a
 * second Main run exits with status 0, names the holder's start date and logs no worker.execute.
 * The third test shows the same exclusion between two FileLockChecker processes on .dummy.
 */
package net.garrino.emea.sap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.junit.Test;

/**
 * One instance at a time, through the lock file.
 */
public class SingleInstanceTest extends ProgramTestCase {

	@Test
	public void secondMainDoesNothingWhileTheFirstHoldsTheLock() throws Exception {
		// A debug run keeps running until the test ends, so once its sleep message appears its
		// lock is taken.
		start(Main.class, "debug");
		awaitOutput("Sleeping for 10 minutes");

		Run second = runMain();

		assertEquals(0, second.status);
		assertContains(second.output, "Another instance is still running (startet at date: ");
		assertFalse(second.output.contains("startet at date: null"));
		assertFalse(second.output.contains("worker.execute"));
	}

	@Test
	public void secondMainReportsNoDateWhileTheHolderHasNotWrittenIt() throws Exception {
		// Here the test itself holds the lock and writes no date, so the second run must report
		// the date as null.
		try (RandomAccessFile file = new RandomAccessFile(new File(dir, ".running"), "rw");
				FileLock lock = file.getChannel().lock()) {
			Run second = runMain();

			assertEquals(0, second.status);
			assertContains(second.output, "Another instance is still running (startet at date: null)");
		}
	}

	@Test
	public void fileLockCheckerShowsTheLockBetweenTwoProcesses() throws Exception {
		start(FileLockChecker.class);
		awaitOutput("File locked exclusively: .dummy");

		Run second = run(FileLockChecker.class);

		assertContains(second.output, "Unable to acquire exclusive lock on file (already locked by someone else): .dummy with date: ");
		assertFalse(second.output.contains("with date: null"));
	}
}
