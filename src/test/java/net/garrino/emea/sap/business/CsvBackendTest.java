/*
 * Runs table jobs through the csv backend, which reads csv/<TABLE>.csv in the working directory,
 * and calls CsvBackendAdapter's own main on a file. With a header line, fields are matched to
 * table columns by name, whatever the letter case or order. Without one, they are matched by
 * position and extra fields are ignored. A non-numeric value for a decimal column fails the whole
 * job.
 */
package net.garrino.emea.sap.business;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import net.garrino.emea.sap.ProgramTestCase;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

/**
 * Table jobs with the CSV backend, and its diagnostic main.
 */
public class CsvBackendTest extends ProgramTestCase {

	private void csv(String table, String content) throws Exception {
		write("csv/" + table + ".csv", content);
	}

	@Test
	public void matchesHeaderNamesInAnyOrderAndReportsInvalidNumbers() throws Exception {
		createTable("CSV_H", "ID DECIMAL(10), NAME VARCHAR(10), DAY DATE");
		createTable("CSV_BAD", "ID DECIMAL(10), NAME VARCHAR(10)");
		// The quoted field keeps its semicolon, and the dates follow the dd.MM.yyyy pattern set
		// below.
		csv("CSV_H", "DAY;name;ID\n02.01.2026;\"a;b\";1\n03.01.2026;c;2\n");
		csv("CSV_BAD", "ID;NAME\n1;x\nabc;y\n");
		backend("backend.type", "csv");
		backend("backend.type.csv.header", true);
		backend("backend.type.csv.date.pattern", "dd.MM.yyyy");
		job(1, "TABLE_NAME", "CSV_H");
		job(2, "TABLE_NAME", "CSV_BAD");

		assertEquals(0, runMain().status);

		assertEquals(Arrays.asList("1|a;b|2026-01-02", "2|c|2026-01-03"), rows("SELECT ID, NAME, DAY FROM CSV_H ORDER BY ID"));
		assertEquals(Arrays.asList("2"), rows("SELECT ROWS_LOADED FROM JCO_ROUTE_CARDS WHERE JCO_ROUTE_CARD_ID = ?", 1));
		// The error lists the bad row's values, [abc, y], and CSV_BAD gets no row at all.
		assertContains(errorMessage(2), "contains invalid number formats: [abc, y]");
		assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM CSV_BAD"));
	}

	@Test
	public void takesColumnsByPositionWithoutHeaderAndQuote() throws Exception {
		createTable("CSV_P", "ID DECIMAL(10), NAME VARCHAR(10), DAY DATE");
		csv("CSV_P", "1;\"q\";2026-01-02;ignored\n2;r;2026-01-03;ignored\n");
		backend("backend.type", "csv");
		backend("backend.type.csv.header", false);
		// An empty quote setting turns quoting off, so the quotes around q are stored as part of
		// the text.
		backend("backend.type.csv.quote", "");
		job(1, "TABLE_NAME", "CSV_P");

		assertEquals(0, runMain().status);

		assertEquals(Arrays.asList("1|\"q\"|2026-01-02", "2|r|2026-01-03"), rows("SELECT ID, NAME, DAY FROM CSV_P ORDER BY ID"));
	}

	@Test
	public void mainListsTheCellsLongerThan10000Characters() throws Exception {
		String longCell = StringUtils.repeat("x", 10001);
		csv("LONG", "a;" + StringUtils.repeat("y", 10000) + "\nb;" + longCell + "\n");

		Run run = run(CsvBackendAdapter.class, new File(dir, "csv/LONG.csv").getPath());

		assertContains(run.output, "1: " + longCell + "\n");
		assertContains(run.output, "errors: 1");
	}
}
