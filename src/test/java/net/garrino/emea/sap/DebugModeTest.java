/*
 * Runs Main with the debug argument against two simulated rows without nulls, and expects each row
 * to be printed before the announced sleep.
 */
package net.garrino.emea.sap;

import org.junit.Test;

/**
 * The debug argument: rows printed, exit delayed.
 */
public class DebugModeTest extends ProgramTestCase {

	@Test
	public void printsEachImportedRowAndSleepsBeforeExit() throws Exception {
		createTable("DEBUG_T", "ID DECIMAL(10), NAME VARCHAR(10)");
		backend("backend.type", "simulation");
		backend("backend.type.simulation.count", 2);
		backend("backend.type.simulation.null.enabled", false);
		job(1, "TABLE_NAME", "DEBUG_T");

		// Started rather than run to its end, because the debug process sleeps before exiting; the
		// base class kills it after the test.
		start(Main.class, "debug");
		String output = awaitOutput("Sleeping for 10 minutes before exiting");

		assertContains(output, "[cells=[1, X]]");
		assertContains(output, "[cells=[2, X]]");
	}
}
