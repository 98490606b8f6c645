package net.garrino.emea.sap;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as a user starts it, in a child JVM whose working directory is a temporary
 * folder with its own log4j.xml and properties (those of the repository, with the test's
 * changes), against the database that database.properties names.
 */
public abstract class ProgramTestCase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The program's main directory for this test. */
	protected File dir;

	private final Map<String, String> backend = new LinkedHashMap<String, String>();

	private final Map<String, String> database = new LinkedHashMap<String, String>();

	private final List<Process> processes = new ArrayList<Process>();

	private Connection connection;

	private int runs;

	@Before
	public void prepareDirectoryAndDatabase() throws Exception {
		dir = folder.getRoot();
		Files.copy(new File("log4j.xml").toPath(), new File(dir, "log4j.xml").toPath());
		Properties properties = new Properties();
		try (FileInputStream input = new FileInputStream("database.properties")) {
			properties.load(input);
		}
		connection = DriverManager.getConnection(properties.getProperty("database.jdbc.url"),
				properties.getProperty("database.jdbc.user"), properties.getProperty("database.jdbc.password"));
		update("DELETE FROM JCO_ROUTE_CARDS");
	}

	@After
	public void endProcessesAndConnection() throws SQLException {
		for (Process process : processes) {
			process.destroyForcibly();
		}
		connection.close();
	}

	/** Sets a key of backend.properties for the next runs. */
	protected void backend(String key, Object value) {
		backend.put(key, String.valueOf(value));
	}

	/** Sets a key of database.properties for the next runs. */
	protected void database(String key, Object value) {
		database.put(key, String.valueOf(value));
	}

	/** A finished run: its exit status and everything it printed. */
	protected static final class Run {
		public final int status;
		public final String output;

		Run(int status, String output) {
			this.status = status;
			this.output = output;
		}
	}

	/** Runs Main with the arguments to its end. */
	protected Run runMain(String... args) throws Exception {
		return run(Main.class, args);
	}

	/** Runs the class's main method with the arguments to its end. */
	protected Run run(Class<?> mainClass, String... args) throws Exception {
		File log = new File(dir, "run-" + (runs + 1) + ".log");
		Process process = start(mainClass, args);
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			fail("The program did not end: " + read(log));
		}
		return new Run(process.exitValue(), read(log));
	}

	/** Starts the class's main method with the arguments; its output goes to run-N.log. */
	protected Process start(Class<?> mainClass, String... args) throws IOException {
		writeProperties("backend.properties", backend);
		writeProperties("database.properties", database);
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("-Djava.util.prefs.userRoot=" + new File(dir, "prefs").getAbsolutePath());
		command.add(mainClass.getName());
		for (String arg : args) {
			command.add(arg);
		}
		File log = new File(dir, "run-" + (++runs) + ".log");
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(log).start();
		processes.add(process);
		return process;
	}

	/** Waits until the output of the last started process holds the text, and returns it. */
	protected String awaitOutput(String text) throws Exception {
		File log = new File(dir, "run-" + runs + ".log");
		for (int i = 0; i < 600; i++) {
			String output = read(log);
			if (output.contains(text)) {
				return output;
			}
			Thread.sleep(100);
		}
		fail("No \"" + text + "\" in: " + read(log));
		return null;
	}

	/** Replaces the keys' lines in the repository's file, or adds them, and writes it to the test's folder. */
	private void writeProperties(String name, Map<String, String> changes) throws IOException {
		Map<String, String> left = new LinkedHashMap<String, String>(changes);
		StringBuilder result = new StringBuilder();
		for (String line : Files.readAllLines(new File(name).toPath(), StandardCharsets.UTF_8)) {
			String key = line.contains("=") ? line.substring(0, line.indexOf('=')) : null;
			if (key != null && changes.containsKey(key)) {
				line = key + "=" + left.remove(key);
			}
			result.append(line).append('\n');
		}
		for (Map.Entry<String, String> entry : left.entrySet()) {
			result.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		write(name, result.toString());
	}

	/** Writes the text to the path in the test's folder, creating its folders, and returns the file. */
	protected File write(String path, String text) throws IOException {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	protected static String read(File file) throws IOException {
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Creates the target table anew. */
	protected void createTable(String name, String columns) throws SQLException {
		update("DROP TABLE IF EXISTS " + name);
		update("CREATE TABLE " + name + " (" + columns + ")");
	}

	/**
	 * Adds a pending job: enabled, not truncating, scheduled a minute ago, with the given columns
	 * and values (pairs) on top.
	 */
	protected void job(long id, Object... columnsAndValues) throws SQLException {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("JCO_ROUTE_CARD_ID", id);
		values.put("ENABLED", true);
		values.put("TRUNCATE_TABLE", false);
		values.put("LOAD_SCHEDULED", minutesFromNow(-1));
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		String columns = String.join(", ", values.keySet());
		String placeholders = String.join(", ", Collections.nCopies(values.size(), "?"));
		update("INSERT INTO JCO_ROUTE_CARDS (" + columns + ") VALUES (" + placeholders + ")", values.values().toArray());
	}

	protected static Timestamp minutesFromNow(int minutes) {
		return new Timestamp(System.currentTimeMillis() + minutes * 60000L);
	}

	private PreparedStatement prepare(String sql, Object... parameters) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < parameters.length; i++) {
			statement.setObject(i + 1, parameters[i]);
		}
		return statement;
	}

	protected void update(String sql, Object... parameters) throws SQLException {
		try (PreparedStatement statement = prepare(sql, parameters)) {
			statement.executeUpdate();
		}
	}

	/** The rows of the query, each its values joined by '|'. */
	protected List<String> rows(String sql, Object... parameters) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (PreparedStatement statement = prepare(sql, parameters); ResultSet resultSet = statement.executeQuery()) {
			while (resultSet.next()) {
				List<String> values = new ArrayList<String>();
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
					values.add(String.valueOf(resultSet.getObject(i)));
				}
				rows.add(String.join("|", values));
			}
		}
		return rows;
	}

	/** The job's ERROR_MESSAGE. */
	protected String errorMessage(long id) throws SQLException {
		return rows("SELECT ERROR_MESSAGE FROM JCO_ROUTE_CARDS WHERE JCO_ROUTE_CARD_ID = ?", id).get(0);
	}

	protected static void assertContains(String text, String part) {
		assertTrue("Expected \"" + part + "\" in: " + text, text != null && text.contains(part));
	}
}
