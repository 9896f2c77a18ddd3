/*
 * Runs the exporter with source.stmtClass=oracle and bindAsName statements, whose :name binds are
 * matched to parameters by name. table rebuilds t9_export with ids 1 to 4 before each test and
 * keeps the URL in url. exportsThroughNamedBinds builds SourceData and ExportData in this JVM and
 * exports twice with different values of who, so a flag decides which clause the SQL gets.
 * joinedListWithHiddenValuesOff stores the config to a file and runs Db2Text as a child process
 * with an extra environment variable, then checks the CSV it wrote.
 */
package vn.zenderix.tools.DataMovingSuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Db2Text's exporter with source.stmtClass=oracle and bindAsName statements, through the Oracle
 * stand-in's URL on PostgreSQL (stubs module).
 */
public class Db2TextOracleStandInTest {

	@TempDir
	Path dir;

	String url;

	/**
	 * Each test gets the same four rows, whatever the other test or an earlier run left.
	 */
	@BeforeEach
	public void table() throws Exception {
		url = System.getenv("ZX_PG_URL");
		assertNotNull(url, "ZX_PG_URL must name the PostgreSQL test database (see .ci/run)");
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS t9_export");
			s.execute("CREATE TABLE t9_export (id INT PRIMARY KEY, name VARCHAR(50))");
			s.execute("INSERT INTO t9_export VALUES (1, 'An'), (2, 'Binh'), (3, 'Chi'), (4, 'Dung')");
		}
	}

	@Test
	public void exportsThroughNamedBinds() throws Exception {
		// persons keeps id >= 2 and id <> 3, leaving rows 2 and 4. The flag known runs the
		// statement known with who and reads its boolean column ok; only when it is true does the
		// append add AND name = :who.
		Files.writeString(dir.resolve("dict.xml"),
				"<SQLStmtDict xmlns=\"http://zenderix.vn/2017/esi-stmt\">"
				+ "<SQLStmt id=\"known\" result=\"record-set\" bindAsName=\"yes\">"
				+ "<select>SELECT EXISTS (SELECT 1 FROM t9_export WHERE name = :who) AS ok</select>"
				+ "<param name=\"who\" type=\"string\"/></SQLStmt>"
				+ "<SQLStmt id=\"persons\" result=\"record-set\" bindAsName=\"yes\">"
				+ "<select>SELECT id, name FROM t9_export WHERE id &gt;= :minId AND id &lt;&gt; :skip"
				+ " AND name &lt;&gt; ':minId'</select>"
				+ "<param name=\"minId\" type=\"int\">2</param><param name=\"skip\" type=\"number\">3</param>"
				+ "<param name=\"who\" type=\"string\" ifFlag=\"known\" allowEmpty=\"yes\"/>"
				+ "<flag name=\"known\"><check param=\"who\" is=\"stmt-call\" stmtID=\"known\" columnName=\"ok\" type=\"boolean\"/></flag>"
				+ "<append ifFlag=\"known\">AND name = :who</append><append>ORDER BY id</append>"
				+ "</SQLStmt></SQLStmtDict>");
		Path out = dir.resolve("people.csv");
		Properties config = new Properties();
		config.setProperty("source.stmtClass", "oracle");
		// Rewriting only the leading jdbc: prefix keeps the same database while the driver is
		// picked by the new URL prefix.
		config.setProperty("source.db_url", url.replaceFirst("^jdbc:", "jdbc:oracle-standin:"));
		config.setProperty("export.people.from", "persons");
		config.setProperty("export.people.filename", out.toString());
		SourceData source = new SourceData(config, new File(dir.toFile(), "dict.xml"));
		ExportData export = new ExportData(config, source);

		// No row is named Nobody, so known is false, no name filter is appended and rows 2 and 4
		// remain.
		assertEquals(2, export.export("people", Map.of("who", "Nobody"), false, false));
		assertEquals(List.of("2,\"Binh\"", "4,\"Dung\""), Files.readAllLines(out));
		// a stmt-call flag, checked on the connection: Dung is known, so only that row is kept
		assertEquals(1, export.export("people", Map.of("who", "Dung"), false, false));
		assertEquals(List.of("4,\"Dung\""), Files.readAllLines(out));
	}

	/**
	 * Db2Text run as its user runs it, with hidden values off (read once per JVM) and a statement
	 * that has a flag (its bindList param): the flags once got the shared, fixed empty set to fill.
	 */
	@Test
	public void joinedListWithHiddenValuesOff() throws Exception {
		// ids is a bindList int[]; the join append writes one id = :$$ term per list element,
		// joined with " OR " inside "AND (" and ")", so [2,4] keeps rows 2 and 4.
		Files.writeString(dir.resolve("dict.xml"),
				"<SQLStmtDict xmlns=\"http://zenderix.vn/2017/esi-stmt\">"
				+ "<SQLStmt id=\"some\" result=\"record-set\" bindAsName=\"yes\">"
				+ "<select>SELECT id, name FROM t9_export WHERE 1 = 1</select>"
				+ "<param name=\"ids\" type=\"int[]\" bindList=\"yes\"/>"
				+ "<append join=\"ids\" with=\" OR \" prefix=\"AND (\" postfix=\")\">id = :$$</append>"
				+ "<append>ORDER BY id</append></SQLStmt></SQLStmtDict>");
		Path out = dir.resolve("some.csv");
		Properties config = new Properties();
		// The child process is started without a working directory, so the dictionary is given as
		// an absolute path.
		config.setProperty("source", dir.resolve("dict.xml").toString());
		config.setProperty("source.stmtClass", "oracle");
		config.setProperty("source.db_url", url.replaceFirst("^jdbc:", "jdbc:oracle-standin:"));
		// The list value is given as text, "[2,4]", in the script's source.<stmt>.<param> key.
		config.setProperty("source.some.ids", "[2,4]");
		config.setProperty("export.some.from", "some");
		config.setProperty("export.some.filename", out.toString());
		// store escapes what load will unescape, so paths with backslashes come back unchanged in
		// the child.
		try (FileWriter w = new FileWriter(dir.resolve("export.conf").toFile())) {
			config.store(w, null);
		}
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Db2Text.class.getName(),
				"-c", dir.resolve("export.conf").toString(), "some").redirectErrorStream(true);
		// The variable is set only in the child's environment, so it holds from the child's start,
		// while this JVM is left as it was.
		pb.environment().put("ESI_DBTOOLS_DONT_GET_HIDDEN_PARAMETERS", "true");
		Process p = pb.start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe and
		// leaves its log for the failure message.
		String log = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), log);
		assertEquals(List.of("2,\"Binh\"", "4,\"Dung\""), Files.readAllLines(out));
	}
}
