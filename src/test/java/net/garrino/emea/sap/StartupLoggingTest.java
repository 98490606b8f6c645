/*
 * Checks that each run logs the version and the build number read from the build.number resource.
 * It also checks that a per-user execution counter kept in the preferences goes from 0 to 1 across
 * two runs.
 */
package net.garrino.emea.sap;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * What a run logs at its start: version, build number and usage.
 */
public class StartupLoggingTest extends ProgramTestCase {

	@Test
	public void logsVersionBuildNumberAndUsageKeptInThePreferences() throws Exception {
		Properties build = new Properties();
		try (InputStream input = getClass().getResourceAsStream("/build.number")) {
			build.load(input);
		}

		// Both runs use the same preferences root under the test folder, so the second sees the
		// first's counter and dates.
		Run first = runMain();
		Run second = runMain();

		assertEquals(0, first.status);
		assertContains(first.output, "(version 2.1.0 with build number " + build.getProperty("build.number") + ")");
		assertContains(first.output, "Execution counter on this machine for this user: 0");
		assertContains(second.output, "Execution counter on this machine for this user: 1");
		assertContains(second.output, "First execution on this machine for this user was: ");
		assertContains(second.output, "Last execution on this machine for this user was: ");
	}
}
