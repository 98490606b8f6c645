/*
 * Checks that an unresolvable ping target ends Main with status 255 before any job starts, first
 * for the database and then for the backend.
 */
package net.garrino.emea.sap;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The checks of the database and SAP hosts before any job.
 */
public class SystemRequirementsTest extends ProgramTestCase {

	@Test
	public void unresolvableHostsEndTheProgramBeforeAnyJob() throws Exception {
		job(1, "TABLE_NAME", "NO_TABLE");
		database("database.check.ping.enabled", true);
		database("database.check.ping.target", "no-such-host.invalid");

		Run run = runMain();

		assertEquals(255, run.status);
		assertContains(run.output, "Host of database check-target-server (no-such-host.invalid) could not be resolved");
		// The job row is untouched, with neither LOAD_STARTED nor ERROR_MESSAGE set, so the check
		// ends the run before the job is picked up.
		assertEquals(Arrays.asList("null|null"), rows("SELECT LOAD_STARTED, ERROR_MESSAGE FROM JCO_ROUTE_CARDS"));

		// The database target goes back to localhost so that only the backend check can fail in
		// the second run.
		database("database.check.ping.target", "localhost");
		backend("backend.type", "sap");
		backend("backend.type.sap.check.ping.enabled", true);
		backend("backend.type.sap.check.ping.target", "no-such-host.invalid");

		run = runMain();

		assertEquals(255, run.status);
		assertContains(run.output, "Host of backend SAP check-target-server (no-such-host.invalid) could not be resolved");
		assertEquals(Arrays.asList("null|null"), rows("SELECT LOAD_STARTED, ERROR_MESSAGE FROM JCO_ROUTE_CARDS"));
	}
}
