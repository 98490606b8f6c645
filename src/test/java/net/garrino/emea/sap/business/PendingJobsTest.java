/*
 * Seeds nine jobs and reads from Main's output which ones start and in what order. Pending jobs
 * run by schedule time, then by ORDER_NO. Of two jobs for the same table only the one scheduled
 * later runs, and the older one gets an error message. Disabled, previously failed, already
 * started and future jobs stay unchanged.
 */
package net.garrino.emea.sap.business;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.garrino.emea.sap.ProgramTestCase;

import org.junit.Test;

/**
 * Which pending jobs run, and in which order.
 */
public class PendingJobsTest extends ProgramTestCase {

	@Test
	public void runsTheLatestOfDuplicatesInScheduleOrderAndLeavesOthersAlone() throws Exception {
		for (String table : Arrays.asList("DUP", "P3", "P45", "P5", "P6", "P7", "P8", "P9")) {
			createTable(table, "ID DECIMAL(10)");
		}
		backend("backend.type", "simulation");
		backend("backend.type.simulation.count", 1);
		job(1, "TABLE_NAME", "DUP", "LOAD_SCHEDULED", minutesFromNow(-3));
		job(2, "TABLE_NAME", "DUP", "LOAD_SCHEDULED", minutesFromNow(-2));
		job(3, "TABLE_NAME", "P3", "LOAD_SCHEDULED", minutesFromNow(-10));
		job(4, "TABLE_NAME", "P45", "LOAD_SCHEDULED", minutesFromNow(-5), "ORDER_NO", 2);
		job(5, "TABLE_NAME", "P5", "LOAD_SCHEDULED", minutesFromNow(-5), "ORDER_NO", 1);
		job(6, "TABLE_NAME", "P6", "ENABLED", false);
		job(7, "TABLE_NAME", "P7", "ERROR_MESSAGE", "earlier failure");
		job(8, "TABLE_NAME", "P8", "LOAD_STARTED", minutesFromNow(-1));
		job(9, "TABLE_NAME", "P9", "LOAD_SCHEDULED", minutesFromNow(60));

		Run run = runMain();

		List<String> started = new ArrayList<String>();
		// Captures the id from each "Starting to work on pending job" line, in the order the lines
		// appear.
		Matcher matcher = Pattern.compile("Starting to work on pending job: .*?\\[id=(\\d+),").matcher(run.output);
		while (matcher.find()) {
			started.add(matcher.group(1));
		}
		// Job 3 is the oldest; jobs 5 and 4 share a schedule and go by ORDER_NO 1 then 2; job 2
		// runs in place of its duplicate, job 1.
		assertEquals(Arrays.asList("3", "5", "4", "2"), started);
		assertEquals("Semantic duplicate with same table/file name (therefore ignored) of newer unstarted job with ID 2", errorMessage(1));
		assertEquals(Arrays.asList("1|1|null"), rows("SELECT LOAD_STARTED IS NOT NULL, ROWS_LOADED, ERROR_MESSAGE "
				+ "FROM JCO_ROUTE_CARDS WHERE JCO_ROUTE_CARD_ID = ?", 2));
		// Of jobs 6 to 9, only job 8 has LOAD_STARTED, the value it was given at setup, and none
		// has loaded rows.
		assertEquals(Arrays.asList("6|1|null|null", "7|1|null|earlier failure", "8|0|null|null", "9|1|null|null"),
				rows("SELECT JCO_ROUTE_CARD_ID, LOAD_STARTED IS NULL, ROWS_LOADED, ERROR_MESSAGE FROM JCO_ROUTE_CARDS WHERE JCO_ROUTE_CARD_ID > ?", 5));
		assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM P6"));
	}
}
