/*
 * Runs three simulated table jobs with nulls enabled and four rows each: one truncating, one
 * appending and one for a missing table. It checks the loaded values and each job's LOAD_STARTED,
 * LOAD_FINISHED, ROWS_LOADED and ERROR_MESSAGE.
 */
package net.garrino.emea.sap.business;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import net.garrino.emea.sap.ProgramTestCase;

import org.junit.Test;

/**
 * Table jobs with the simulation backend.
 */
public class SimulationTableJobTest extends ProgramTestCase {

	@Test
	public void loadsTheSimulatedRowsAndRecordsEachJob() throws Exception {
		createTable("SIM_T", "ID DECIMAL(10), NAME VARCHAR(10), DAY DATETIME");
		createTable("SIM_KEEP", "ID DECIMAL(10), NAME VARCHAR(10), DAY DATETIME");
		update("INSERT INTO SIM_T (ID, NAME) VALUES (?, ?)", 99, "OLD");
		update("INSERT INTO SIM_KEEP (ID, NAME) VALUES (?, ?)", 99, "OLD");
		backend("backend.type", "simulation");
		backend("backend.type.simulation.count", 4);
		backend("backend.type.simulation.null.enabled", true);
		job(1, "TABLE_NAME", "SIM_T", "TRUNCATE_TABLE", true);
		job(2, "TABLE_NAME", "SIM_KEEP");
		job(3, "TABLE_NAME", "SIM_MISSING");

		assertEquals(0, runMain().status);

		// rows 2 and 4 are all NULL; the truncated table lost its old row, the other kept it
		assertEquals(Arrays.asList("4|2|4|2|X"), rows("SELECT COUNT(*), COUNT(ID), SUM(ID), COUNT(DAY), MIN(NAME) FROM SIM_T"));
		// SIM_KEEP holds its old row plus the four new ones, 5 rows in all, and its IDs sum to 99
		// + 1 + 3 = 103.
		assertEquals(Arrays.asList("5|103"), rows("SELECT COUNT(*), SUM(ID) FROM SIM_KEEP"));
		assertEquals(Arrays.asList("1|1|4|null", "1|1|4|null"), rows("SELECT LOAD_STARTED IS NOT NULL, "
				+ "LOAD_FINISHED IS NOT NULL, ROWS_LOADED, ERROR_MESSAGE FROM JCO_ROUTE_CARDS WHERE JCO_ROUTE_CARD_ID < ?", 3));
		// The missing table fails before any row is loaded, so only LOAD_STARTED is set.
		assertContains(errorMessage(3), "Unable to determine table metadata from database: SIM_MISSING");
		assertEquals(Arrays.asList("1|null|null"), rows("SELECT LOAD_STARTED IS NOT NULL, LOAD_FINISHED, ROWS_LOADED "
				+ "FROM JCO_ROUTE_CARDS WHERE JCO_ROUTE_CARD_ID = ?", 3));
	}
}
