/*
 * Runs Main in a separate JVM with the test's own class path, with a fresh temporary folder as its
 * working directory, and returns its exit code and combined output. Each test writes SQL files,
 * change properties, a statement dictionary and CSV load scripts into that folder, then queries
 * the PostgreSQL or MariaDB database named by an environment variable to see what the run changed.
 * Relative paths in the arguments, such as sql, changes.properties and load.csv, resolve against
 * that working directory. The tests cover help, failures that must exit with 1, reruns that apply
 * only new changes, SQL-file and load-line parsing, LOB bulk loads, the order of the execution
 * list, and change-after dates that only record meta rows.
 */
package vn.zenderix.dbtools.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import vn.zenderix.DBTools.ESIStmt;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The structure tool run as its user runs it: Main in its own JVM, from a folder of hand-made
 * change properties, SQL files, a dictionary and a CSV data load.
 */
public class StructureMainTest {

	/**
	 * Not static, so each test, and each parameter of the parameterized test, gets its own empty
	 * folder.
	 */
	@TempDir
	Path dir;

	/**
	 * Returns the exit code as a string in slot 0 and the output in slot 1. All output is read
	 * before waitFor, so the child cannot block on a full pipe. Stderr is merged into that one
	 * stream.
	 */
	private String[] run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		return new String[] {String.valueOf(p.waitFor()), out};
	}

	private static String url(String env) {
		String url = System.getenv(env);
		assertNotNull(url, env + " must name the test database (see .ci/run)");
		return url;
	}

	/**
	 * Reads the first column of the first row, so the query must return at least one row.
	 */
	private static long count(Connection c, String sql) throws Exception {
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	public void helpIsShownWhereverGiven() throws Exception {
		// Help must win even when other options come with it, and the run then exits with 0.
		String[] r = run("-h", "--db.url=jdbc:none", "--change.script=x.properties");
		assertEquals("0", r[0]);
		assertTrue(r[1].contains("Usage: java -jar DB-Structure-Maintainer.jar"), r[1]);
	}

	@Test
	public void missingChangeScriptIsAnError() throws Exception {
		// A change script that cannot be read must end the run with exit code 1 and name the file.
		String[] r = run("--db.url=jdbc:none", "--change.script=missing.properties", "--data.load.script=load.csv");
		assertEquals("1", r[0]);
		assertTrue(r[1].contains("Cannot load change script from missing.properties"), r[1]);
	}

	@ParameterizedTest
	@ValueSource(strings = {"ZX_PG_URL", "ZX_MARIADB_URL"})
	public void appliesChangesOnceThenOnlyNewOnes(String env) throws Exception {
		String url = url(env);
		// Picks the SQL dialect of the function body and the rdbms.variant argument.
		boolean pg = env.equals("ZX_PG_URL");
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			// The function is dropped on its own because DROP TABLE does not remove it, and each
			// run creates it anew.
			s.execute("DROP TABLE IF EXISTS t6_customer, t6_orders, t6_meta");
			s.execute("DROP FUNCTION IF EXISTS t6_count");
		}
		Path sql = Files.createDirectory(dir.resolve("sql"));
		// The first CREATE TABLE is preceded by a comment line and spread over three lines, so
		// statements must be split at semicolons, not at line ends.
		StringBuilder tables = new StringBuilder("-- customers and orders\nCREATE TABLE\nt6_customer\n(id INT PRIMARY KEY, name VARCHAR(50));\n"
				+ "CREATE TABLE t6_orders (id INT PRIMARY KEY, customer_id INT);\n"
				+ "CREATE INDEX t6_orders_ix ON t6_orders (customer_id);\n"
				+ "ALTER TABLE t6_customer ADD email VARCHAR(80);\n");
		// Alters 2..10 of t6_orders: the last drops the column the one before adds.
		for (int i = 2; i < 10; ++i) tables.append("ALTER TABLE t6_orders ADD c" + i + " INT;\n");
		tables.append("ALTER TABLE t6_orders DROP COLUMN c9;\n");
		Files.writeString(sql.resolve("tables.sql"), tables);
		// The %d lets the third run change the body, from COUNT(*) + 0 to COUNT(*) + 100, and so
		// check that the routine is replaced.
		String function = pg ? "CREATE FUNCTION t6_count() RETURNS BIGINT AS $$ SELECT COUNT(*) + %d FROM t6_customer $$ LANGUAGE SQL"
				: "CREATE FUNCTION t6_count() RETURNS BIGINT READS SQL DATA RETURN (SELECT COUNT(*) + %d FROM t6_customer)";
		Files.writeString(sql.resolve("t6_count.sql"), String.format(function, 0));
		// The routine name t6_count matches t6_count.sql in the sql directory given by
		// --directory.
		Files.writeString(dir.resolve("changes.properties"), "structure.files.list=tables.sql\nstructure.routines.list=t6_count\nstructure.meta.table=t6_meta\n");
		Files.writeString(dir.resolve("dict.xml"), "<SQLStmtDict xmlns=\"http://zenderix.vn/2017/esi-stmt\"><SQLStmt id=\"t6Insert\">"
				+ "<insert>INSERT INTO t6_customer (id, name, email) VALUES (?, ?, ?)</insert>"
				+ "<param name=\"id\" type=\"int\"/><param name=\"name\" type=\"string\"/><param name=\"email\" type=\"string\"/></SQLStmt></SQLStmtDict>");
		Files.writeString(dir.resolve("customers.csv"), "id,name,email\n1,An,an@example.com\n2,Binh,binh@example.com\n");
		// A line starting with # is a comment; the fields are table, statement id, data file and
		// header row count.
		Files.writeString(dir.resolve("load.csv"), "# table,statement,file,header\nt6_customer,t6Insert,customers.csv,1\n");
		// --dict.directory is absolute, while --directory=sql and the script names are relative to
		// the working directory.
		String[] args = {"--db.url=" + url, "--rdbms.variant=" + (pg ? "postgres" : "mysql"), "--directory=sql",
				"--change.script=changes.properties", "--data.load.script=load.csv", "--dict.directory=" + dir};

		String[] r = run(args);
		assertEquals("0", r[0], r[1]);
		try (Connection c = DriverManager.getConnection(url)) {
			assertEquals(2, count(c, "SELECT COUNT(*) FROM t6_customer WHERE email LIKE '%@example.com'"), r[1]);
			assertEquals(2, count(c, "SELECT t6_count()"));
			// t6_orders has no rows, so this only proves that column c8 exists; the query would
			// fail otherwise.
			assertEquals(0, count(c, "SELECT COUNT(*) FROM t6_orders WHERE c8 IS NULL"));
			// Index names are compared ignoring case because the two databases may report them in
			// different case.
			try (ResultSet rs = c.getMetaData().getIndexInfo(null, null, "t6_orders", false, false)) {
				boolean found = false;
				while (rs.next()) found |= "t6_orders_ix".equalsIgnoreCase(rs.getString("INDEX_NAME"));
				assertTrue(found, "index t6_orders_ix");
			}
			// 15 = 2 creates + the index (alter_t6_orders_1) + 1 customer alter + 8 order adds + 1
			// drop + the routine + the data load.
			assertEquals(15, count(c, "SELECT COUNT(*) FROM t6_meta"));
			assertEquals(1, count(c, "SELECT COUNT(*) FROM t6_meta WHERE CHANGE_ID = 'alter_t6_orders_1'"));
		}

		// A second run with nothing new must apply nothing: no "being" and no "loading from file"
		// lines, only an up-to-date report for the last alter.
		r = run(args);
		assertEquals("0", r[0], r[1]);
		assertTrue(r[1].contains("ChangeId: alter_t6_orders_10, table t6_orders is up to date."), r[1]);
		assertFalse(r[1].contains("being") || r[1].contains("loading from file"), r[1]);

		// The appended ALTER becomes the next alter of t6_orders, and the function body changes to
		// +100.
		Files.writeString(sql.resolve("tables.sql"), "ALTER TABLE t6_orders ADD note VARCHAR(100);\n", java.nio.file.StandardOpenOption.APPEND);
		Files.writeString(sql.resolve("t6_count.sql"), String.format(function, 100));
		r = run(args);
		assertEquals("0", r[0], r[1]);
		try (Connection c = DriverManager.getConnection(url)) {
			// Still 2 customers, so the data load is not repeated on a later run.
			assertEquals(2, count(c, "SELECT COUNT(*) FROM t6_customer"));
			assertEquals(102, count(c, "SELECT t6_count()"));
			assertEquals(0, count(c, "SELECT COUNT(*) FROM t6_orders WHERE note IS NULL"));
			// One row more than after the first run (15 + the new alter); the changed routine adds
			// no row.
			assertEquals(16, count(c, "SELECT COUNT(*) FROM t6_meta"));
		}
		// Splitting with limit -1 gives 2 parts exactly when "being " occurs once in the output.
		assertEquals(2, r[1].split("being ", -1).length, r[1]);
	}

	@Test
	public void failuresExitWithOne() throws Exception {
		String url = url("ZX_PG_URL");
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS t6_fail, t6_fail_meta");
		}
		// NO_SUCH_TYPE makes the first alter fail, and the output must name alter_t6_fail_1.
		Files.writeString(dir.resolve("t.sql"), "CREATE TABLE t6_fail (id INT);\nALTER TABLE t6_fail ADD name NO_SUCH_TYPE;\n");
		Files.writeString(dir.resolve("changes.properties"), "structure.files.list=t.sql\nstructure.meta.table=t6_fail_meta\n");
		Files.writeString(dir.resolve("load.csv"), "");
		String[] r = run("--db.url=" + url, "--rdbms.variant=postgres", "--change.script=changes.properties", "--data.load.script=load.csv");
		assertEquals("1", r[0], r[1]);
		assertTrue(r[1].contains("alter_t6_fail_1"), r[1]);
		// Port 1 on loopback is not a database; one attempt with no wait keeps the failure quick.
		r = run("--db.url=jdbc:postgresql://127.0.0.1:1/none", "--wait.count=1", "--wait.seconds=0", "--rdbms.variant=postgres",
				"--change.script=changes.properties", "--data.load.script=load.csv");
		assertEquals("1", r[0], r[1]);
		Files.writeString(dir.resolve("t.sql"), "CREATE TABLE t6_fail (id INT);\n");
		// A three-field load line without a header count, naming a statement that is not in any
		// dictionary.
		Files.writeString(dir.resolve("load.csv"), "t6_fail,noSuchStatement,rows.csv\n");
		r = run("--db.url=" + url, "--rdbms.variant=postgres", "--change.script=changes.properties", "--data.load.script=load.csv");
		assertEquals("1", r[0], r[1]);
		assertTrue(r[1].contains("No stmtId=noSuchStatement"), r[1]);
	}

	@Test
	public void commentsEmptyStatementsAndSpacedLoadFields() throws Exception {
		String url = url("ZX_PG_URL");
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS t6_note, t6_note_meta");
		}
		// Covers a block comment that holds a comma, a doubled semicolon, and a lone semicolon
		// after a line comment; none of these may become a failing statement.
		Files.writeString(dir.resolve("t.sql"), "/* notes,\n   kept by hand */\nCREATE TABLE t6_note (id INT PRIMARY KEY, body VARCHAR(20));;\n"
				+ "-- no statement\n;\nALTER TABLE t6_note ADD done INT;\n");
		Files.writeString(dir.resolve("changes.properties"), "structure.files.list=t.sql\nstructure.meta.table=t6_note_meta\n");
		Files.writeString(dir.resolve("dict.xml"), "<SQLStmtDict xmlns=\"http://zenderix.vn/2017/esi-stmt\"><SQLStmt id=\"t6Note\">"
				+ "<insert>INSERT INTO t6_note (id, body) VALUES (?, ?)</insert>"
				+ "<param name=\"id\" type=\"int\"/><param name=\"body\" type=\"string\"/></SQLStmt></SQLStmtDict>");
		Files.writeString(dir.resolve("notes.csv"), "id,body\n1,first\n");
		// Spaces after the commas must be trimmed, or the statement id and file name would not
		// match.
		Files.writeString(dir.resolve("load.csv"), "t6_note, t6Note, notes.csv, 1\n");
		String[] r = run("--db.url=" + url, "--rdbms.variant=postgres", "--change.script=changes.properties",
				"--data.load.script=load.csv", "--dict.directory=" + dir);
		assertEquals("0", r[0], r[1]);
		try (Connection c = DriverManager.getConnection(url)) {
			// done IS NULL shows the alter that follows the empty statements was still applied.
			assertEquals(1, count(c, "SELECT COUNT(*) FROM t6_note WHERE body = 'first' AND done IS NULL"), r[1]);
		}
	}

	@Test
	public void bulkLoadReadsLobFiles() throws Exception {
		String url = url("ZX_MARIADB_URL");
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS t6_doc, t6_doc_meta");
		}
		Files.writeString(dir.resolve("t.sql"), "CREATE TABLE t6_doc (id INT PRIMARY KEY, body TEXT, pic BLOB);\n");
		Files.writeString(dir.resolve("changes.properties"), "structure.files.list=t.sql\nstructure.meta.table=t6_doc_meta\n");
		Files.writeString(dir.resolve("dict.xml"), "<SQLStmtDict xmlns=\"http://zenderix.vn/2017/esi-stmt\"><SQLStmt id=\"t6Doc\" bulk=\"yes\">"
				+ "<insert>INSERT INTO t6_doc (id, body, pic) VALUES (?, ?, ?)</insert>"
				+ "<param name=\"id\" type=\"int\"/><param name=\"body\" type=\"clob\"/><param name=\"pic\" type=\"blob\"/></SQLStmt></SQLStmtDict>");
		Files.writeString(dir.resolve("body.txt"), "hello");
		Files.write(dir.resolve("pic.bin"), new byte[] {1, 2, 3});
		// The body and pic cells name files; the trailing "file" field on the load line has them
		// read as LOB contents.
		Files.writeString(dir.resolve("docs.csv"), "id,body,pic\n1,body.txt,pic.bin\n");
		Files.writeString(dir.resolve("load.csv"), "t6_doc,t6Doc,docs.csv,1,file\n");
		String[] r = run("--db.url=" + url, "--rdbms.variant=mysql", "--change.script=changes.properties",
				"--data.load.script=load.csv", "--dict.directory=" + dir);
		assertEquals("0", r[0], r[1]);
		try (Connection c = DriverManager.getConnection(url)) {
			// The text file's "hello" and the bytes 1, 2, 3 must land in the TEXT and BLOB
			// columns.
			assertEquals(1, count(c, "SELECT COUNT(*) FROM t6_doc WHERE body = 'hello' AND pic = X'010203'"), r[1]);
		}
	}

	@Test
	public void requiredAlterIdsStepOverDataLoads() throws Exception {
		// Builds the change list in memory; no database is touched.
		SQLStmtStructureChanges changes = new SQLStmtStructureChanges("t6_meta", "postgres", false);
		changes.addTable("t6_r", "CREATE TABLE t6_r (id INT)");
		ESIStmt load = new ESIStmt(SQLStmtStructureChanges.buildESIStmtElement(changes.getDocument(), "t6Load", "insert", "INSERT INTO t6_r VALUES (1)"));
		// The data load is added between the create and the alters.
		changes.loadTableData("t6_r", load, "dummy", "dummy://file", 0, null);
		changes.alterTable("1", "t6_r", "ALTER TABLE t6_r ADD a INT");
		changes.alterTable("2", "t6_r", "ALTER TABLE t6_r ADD b INT", "1");
		List<String> ids = new ArrayList<>();
		for (ESIStmt stmt : changes.getExecutionList()) ids.add(stmt.getStmtID());
		// Alter 2 requires alter 1; the expected order keeps the load after the create and before
		// both alters.
		assertEquals(List.of("create_t6_r", "t6Load", "alter_t6_r_1", "alter_t6_r_2"), ids);
	}

	@Test
	public void changeAfterLaterDateOnlyRecordsMeta() throws Exception {
		String url = url("ZX_PG_URL");
		Files.writeString(dir.resolve("t.sql"), "CREATE TABLE t6_later (id INT);\nALTER TABLE t6_later ADD name VARCHAR(20);\n"
				+ "CREATE INDEX t6_later_ix ON t6_later (id);\n");
		Files.writeString(dir.resolve("load.csv"), "");
		// The same far-future date in four formats: ISO instant, with offset and zone name, plain
		// date-time, and date only.
		for (String after : new String[] {"2999-01-01T00:00:00Z", "2999-01-01 00:00:00 +0700 ICT", "2999-01-01 00:00:00", "2999-01-01"}) {
			try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
				s.execute("DROP TABLE IF EXISTS t6_later, t6_after_meta");
			}
			// Here the meta table comes from the command line, not from the properties file.
			Files.writeString(dir.resolve("changes.properties"), "structure.files.list=t.sql\nstructure.change.after=" + after + "\n");
			String[] r = run("--db.url=" + url, "--rdbms.variant=postgres", "--meta.table=t6_after_meta",
					"--change.script=changes.properties", "--data.load.script=load.csv");
			assertEquals("0", r[0], r[1]);
			try (Connection c = DriverManager.getConnection(url)) {
				assertEquals(1, count(c, "SELECT COUNT(*) FROM t6_after_meta WHERE CHANGE_ID = 'create_t6_later'"), after + r[1]);
				// All three statements get meta rows (create, alter and index), yet the next
				// assertion expects no t6_later table, so none of them is executed.
				assertEquals(3, count(c, "SELECT COUNT(DISTINCT ALTER_ID) FROM t6_after_meta WHERE OBJECT_NAME = 't6_later'"), after + r[1]);
				assertEquals(0, count(c, "SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 't6_later'"), after);
			}
		}
	}
}
