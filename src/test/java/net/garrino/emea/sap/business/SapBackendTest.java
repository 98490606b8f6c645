/*
 * Runs table jobs with the sap backend, whose functions return the rows of csv files at
 * sys/<function>/<table>.csv. It checks the loaded rows, the logged call parameters and each
 * failing job's error message. A table T uses the function BAPI_T_GETLIST and its table T_LIST
 * unless BAPI_NAME and RESULT_TABLE_NAME name others.
 */
package net.garrino.emea.sap.business;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import net.garrino.emea.sap.ProgramTestCase;

import org.junit.Before;
import org.junit.Test;

/**
 * Table jobs with the SAP backend, against the connector's stand-in system in the folder sys.
 */
public class SapBackendTest extends ProgramTestCase {

	/**
	 * Five rows; row 3 has an empty DAY, which loads as NULL.
	 */
	private static final String ROWS = "ID;NAME;DAY\n1;one;20260101\n2;two;20260102\n3;three;\n4;four;20260104\n5;five;20260105\n";

	private void function(String name, String table, String content) throws Exception {
		write("sys/" + name + "/" + table + ".csv", content);
	}

	@Before
	public void prepareSystem() throws Exception {
		new File(dir, "sys").mkdirs();
		write("logon.properties", "client=100\nuser=TEST\npasswd=secret\nlang=EN\nmshost=sys\nr3name=DEV\ngroup=PUBLIC\n");
		backend("backend.type", "sap");
		backend("backend.type.sap.logon.6.file", "logon.properties");
		// Each table gets one old row, 99|OLD, which a successful truncating job replaces and a
		// failed one leaves in place.
		for (String table : Arrays.asList("SAPT", "SAPC", "SAPNOFN", "SAPERR", "SAPCONV")) {
			createTable(table, "ID DECIMAL(10), NAME VARCHAR(10), DAY DATE");
			update("INSERT INTO " + table + " (ID, NAME) VALUES (?, ?)", 99, "OLD");
		}
	}

	@Test
	public void loadsTheFunctionsRowsInIdRangeBlocks() throws Exception {
		function("BAPI_SAPT_GETLIST", "SAPT_LIST", ROWS);
		function("Z_CUSTOM", "RESULT", "ID;NAME;DAY\n7;seven;20260107\n");
		function("BAPI_SAPERR_GETLIST", "SAPERR_LIST", "ID;NAME;DAY\n1;one\n");
		function("BAPI_SAPCONV_GETLIST", "SAPCONV_LIST", "ID;NAME;DAY\n1;one;20260101\n2x;two;20260102\n");
		backend("backend.type.sap.idrange.enabled", true);
		// With a fetch size of 2, the five SAPT rows are requested in ID-range blocks; one block's
		// logged bounds are 0000000005 and 0000000006, zero-padded to ten digits.
		backend("backend.type.sap.idrange.fetchsize", 2);
		job(1, "TABLE_NAME", "SAPT", "TRUNCATE_TABLE", true);
		// The date parameter PARAM_S_EXDAT reaches the function as S_EXDAT in yyyyMMdd form, so
		// 2026-12-01 becomes 20261201.
		job(2, "TABLE_NAME", "SAPC", "TRUNCATE_TABLE", true, "BAPI_NAME", "Z_CUSTOM", "RESULT_TABLE_NAME", "RESULT",
				"PARAM_S_EXDAT", java.sql.Date.valueOf("2026-12-01"));
		job(3, "TABLE_NAME", "SAPNOFN", "TRUNCATE_TABLE", true);
		job(4, "TABLE_NAME", "SAPERR", "TRUNCATE_TABLE", true);
		job(5, "TABLE_NAME", "SAPCONV", "TRUNCATE_TABLE", true);

		Run run = runMain();

		assertEquals(Arrays.asList("1|one|2026-01-01", "2|two|2026-01-02", "3|three|null", "4|four|2026-01-04", "5|five|2026-01-05"),
				rows("SELECT ID, NAME, DAY FROM SAPT ORDER BY ID"));
		assertContains(run.output, "IDRANGE import parameters via table parameter (0000000005, 0000000006)");
		assertEquals(Arrays.asList("7|seven|2026-01-07"), rows("SELECT ID, NAME, DAY FROM SAPC"));
		assertContains(run.output, "S_EXDAT=20261201");
		// Jobs 1 and 2 record 5 and 1 loaded rows.
		assertEquals(Arrays.asList("5", "1"), rows("SELECT ROWS_LOADED FROM JCO_ROUTE_CARDS WHERE JCO_ROUTE_CARD_ID < ? ORDER BY 1 DESC", 3));

		// Job 3 has no function data, job 4's row lacks a field, and job 5 has the non-numeric ID
		// 2x; each failure keeps the table's old row.
		assertContains(errorMessage(3), "Unable to locate function template in SAP system (result was null): BAPI_SAPNOFN_GETLIST");
		assertContains(errorMessage(4), "Unsuccessful execution of SAP function: error message: ");
		assertContains(errorMessage(5), "Unable to convert field (ID) in SAP table (SAPCONV_LIST)");
		for (String table : Arrays.asList("SAPNOFN", "SAPERR", "SAPCONV")) {
			assertEquals(Arrays.asList("99|OLD|null"), rows("SELECT ID, NAME, DAY FROM " + table));
		}
	}

	@Test
	public void maxRowsCapsTheRows() throws Exception {
		function("BAPI_SAPT_GETLIST", "SAPT_LIST", ROWS);
		backend("backend.type.sap.idrange.enabled", false);
		backend("backend.type.sap.max.rows.enabled", true);
		// Without ID ranges, a maximum of 2 rows keeps only the first two of the five.
		backend("backend.type.sap.max.rows.value", 2);
		job(1, "TABLE_NAME", "SAPT", "TRUNCATE_TABLE", true);

		runMain();

		assertEquals(Arrays.asList("1|one", "2|two"), rows("SELECT ID, NAME FROM SAPT ORDER BY ID"));
	}
}
