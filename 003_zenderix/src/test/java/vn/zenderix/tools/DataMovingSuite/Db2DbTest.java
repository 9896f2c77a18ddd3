/*
 * Runs Db2Db's main class in a child JVM, in a temporary directory, and checks its exit code and
 * the rows it left in two PostgreSQL databases named by environment variables. Before each test,
 * the source gets four persons, and the destination gets t5_copy holding one old row (id 9), an
 * empty t5_bulk, an empty t5_log and a counting function. db2db writes move.conf with both URLs
 * and the test's own move keys, then calls run, which starts the process with its output in
 * out.txt. The tests expect exit code 0 on success, 90 when a script fails, 96 for a select as
 * destination and 99 for help or bad arguments.
 */
package vn.zenderix.tools.DataMovingSuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Db2Db as its user runs it: "java Db2Db -c config ... script ..." in a subprocess, reading the
 * exit code and the destination rows.
 */
public class Db2DbTest {

	/**
	 * The child process runs in this directory, so the bare file names in move.conf (src.xml,
	 * dst.xml) and the sample files are all found here.
	 */
	@TempDir
	Path dir;
	String src, dst;

	/**
	 * persons binds minId by position with a default of 1, so it selects every person. start
	 * returns one column named minId; with back=1 and a highest id of 4 it yields 3. named gives
	 * who no default, so running it without one fails.
	 */
	static final String SRC_DICT = "<SQLStmtDict xmlns=\"http://zenderix.vn/2017/esi-stmt\">"
			+ "<SQLStmt id=\"persons\" result=\"record-set\">"
			+ "<select>SELECT id, name FROM t5_person WHERE id &gt;= ? ORDER BY id</select>"
			+ "<param name=\"minId\" type=\"int\">1</param></SQLStmt>"
			+ "<SQLStmt id=\"start\" result=\"record-set\">"
			+ "<select>SELECT max(id) - ? AS \"minId\" FROM t5_person</select>"
			+ "<param name=\"back\" type=\"int\">0</param></SQLStmt>"
			+ "<SQLStmt id=\"named\" result=\"record-set\"><select>SELECT id, name FROM t5_person WHERE name = ?</select>"
			+ "<param name=\"who\" type=\"string\"/></SQLStmt></SQLStmtDict>";

	// t5_copy's insert names its params in another order than the source columns, so only
	// using_name maps them right; t5_bulk's params have other names, so only position maps them.
	static final String DST_DICT = "<SQLStmtDict xmlns=\"http://zenderix.vn/2017/esi-stmt\">"
			+ "<SQLStmt id=\"copy\"><insert>INSERT INTO t5_copy (name, id) VALUES (?, ?)</insert>"
			+ "<param name=\"name\" type=\"string\"/><param name=\"id\" type=\"int\"/></SQLStmt>"
			+ "<SQLStmt id=\"clear\"><delete>DELETE FROM t5_copy WHERE id &gt;= ?</delete>"
			+ "<param name=\"fromId\" type=\"int\"/></SQLStmt>"
			+ "<SQLStmt id=\"bulk\" bulk=\"yes\"><insert>INSERT INTO t5_bulk (pid, pname) VALUES (?, ?)</insert>"
			+ "<param name=\"pid\" type=\"int\"/><param name=\"pname\" type=\"string\"/></SQLStmt>"
			+ "<SQLStmt id=\"before\"><call>{? = call t5_count_before()}</call>"
			+ "<param name=\"before\" type=\"int\" paramMode=\"out\"/></SQLStmt>"
			+ "<SQLStmt id=\"log\"><insert>INSERT INTO t5_log VALUES (?, ?, ?, ?, ?)</insert>"
			+ "<param name=\"script\" type=\"string\"/><param name=\"rowCount\" type=\"int\"/>"
			+ "<param name=\"loadedCount\" type=\"int\"/><param name=\"before\" type=\"int\" bindNull=\"yes\"/>"
			+ "<param name=\"error_msg\" type=\"string\" bindNull=\"yes\"/></SQLStmt>"
			+ "<SQLStmt id=\"peek\" result=\"record-set\"><select>SELECT 1</select></SQLStmt></SQLStmtDict>";

	/**
	 * copy runs in a transaction. Its prepare deletes ids >= fromId before rows are inserted, and
	 * its finish writes a t5_log row tagged with the script name. bulk sets using_name=false, so
	 * pid and pname take the source columns by position.
	 */
	static final String MOVES = "move.copy.from=persons\nmove.copy.to=copy\nmove.copy.transaction=true\n"
			+ "move.copy.to.prepare=clear\nmove.copy.to.prepare.fromId=1\n"
			+ "move.copy.to.finish=log\nmove.copy.to.finish.script=copy\n"
			+ "move.bulk.from=persons\nmove.bulk.to=bulk\nmove.bulk.using_name=false\n"
			+ "move.bulk.to.finish=log\nmove.bulk.to.finish.script=bulk\n";

	@BeforeEach
	void tables() throws Exception {
		// Both URLs are required; a missing one fails the test here, before any table is touched.
		src = System.getenv("ZX_PG_URL");
		dst = System.getenv("ZX_PG_URL2");
		assertNotNull(src, "ZX_PG_URL must name the PostgreSQL source database (see .ci/run)");
		assertNotNull(dst, "ZX_PG_URL2 must name the PostgreSQL destination database (see .ci/run)");
		sql(src, "DROP TABLE IF EXISTS t5_person", "CREATE TABLE t5_person (id INT PRIMARY KEY, name VARCHAR(50))",
				"INSERT INTO t5_person VALUES (1, 'An'), (2, 'Binh'), (3, 'Chi'), (4, 'Dung')");
		// The old row with id 9 shows whether copy's prepare ran: fromId=1 deletes it, fromId=4
		// keeps it. t5_count_before counts t5_copy at the moment it is called.
		sql(dst, "DROP TABLE IF EXISTS t5_copy", "CREATE TABLE t5_copy (id INT PRIMARY KEY, name VARCHAR(50))",
				"INSERT INTO t5_copy VALUES (9, 'old')",
				"DROP TABLE IF EXISTS t5_bulk", "CREATE TABLE t5_bulk (pid INT, pname VARCHAR(50))",
				"DROP TABLE IF EXISTS t5_log", "CREATE TABLE t5_log (script VARCHAR(9), fetched INT, loaded INT, before INT, err TEXT)",
				"CREATE OR REPLACE FUNCTION t5_count_before() RETURNS int LANGUAGE sql AS 'SELECT count(*)::int FROM t5_copy'");
		Files.writeString(dir.resolve("src.xml"), SRC_DICT);
		Files.writeString(dir.resolve("dst.xml"), DST_DICT);
	}

	/**
	 * Runs the statements in order on one connection, which by JDBC default commits each one at
	 * once.
	 */
	static void sql(String url, String... stmts) throws Exception {
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			for (String q : stmts)
				s.execute(q);
		}
	}

	/**
	 * Gives each row as its columns joined by |. getString returns null for SQL NULL, and
	 * StringBuilder appends that as the text null, which is why the expected rows contain null.
	 */
	static List<String> rows(String url, String query) throws Exception {
		List<String> out = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(query)) {
			while (rs.next()) {
				StringBuilder b = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					b.append(i > 1 ? "|" : "").append(rs.getString(i));
				out.add(b.toString());
			}
		}
		return out;
	}

	/** Writes the config (drivers, dictionaries, both URLs, then extra) and runs Db2Db with it. */
	int db2db(String extra, String... args) throws Exception {
		// Both driver classes are listed, and extra goes last, after the dictionaries and URLs.
		Files.writeString(dir.resolve("move.conf"), "jdbc.drivers=org.postgresql.Driver,org.mariadb.jdbc.Driver\n"
				+ "source=src.xml\ndest=dst.xml\nsource.db_url=" + src + "\ndest.db_url=" + dst + "\n" + extra);
		List<String> cmd = new ArrayList<>(List.of("-c", "move.conf"));
		cmd.addAll(List.of(args));
		return run(cmd.toArray(new String[0]));
	}

	int run(String... args) throws Exception {
		// The child uses the same java binary and class path as the test, so Db2Db and both
		// drivers load there too. redirectErrorStream merges stderr into out.txt, and waitFor
		// returns the exit code.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Db2Db.class.getName()));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile()).start().waitFor();
	}

	@Test
	public void helpOrNoConfigExit99() throws Exception {
		assertEquals(99, run("--help"));
		assertTrue(Files.readString(dir.resolve("out.txt")).contains("sample.destination.xml"));
		// Without -c there is no config, so the run stops with 99.
		assertEquals(99, run("-v", "copy"));
		// The misspelled option --nocomit is rejected with 99.
		assertEquals(99, run("-c", "move.conf", "--nocomit", "copy"));
	}

	/** The shipped sample files, pointed at the test databases and table t5_sample_person. */
	@Test
	public void sampleFilesMoveSampleTable() throws Exception {
		// --sample writes sample.conf and the two sample dictionaries into the working directory.
		assertEquals(0, run("--sample"));
		for (String f : new String[] { "sample.source.xml", "sample.destination.xml" })
			Files.writeString(dir.resolve(f), Files.readString(dir.resolve(f)).replace(" sample_person ", " t5_sample_person "));
		// Drops the username and password lines, so the credentials come only from the test URLs.
		String conf = Files.readString(dir.resolve("sample.conf")).replaceAll("(?m)^.*db_(username|password)=.*$", "");
		Files.writeString(dir.resolve("sample.conf"), conf.replaceFirst("(?m)^source.db_url=.*$", "source.db_url=" + src)
				.replaceFirst("(?m)^dest.db_url=.*$", "dest.db_url=" + dst));
		String table = "CREATE TABLE t5_sample_person (id INT PRIMARY KEY, name VARCHAR(50), born DATE)";
		sql(src, "DROP TABLE IF EXISTS t5_sample_person", table,
				"INSERT INTO t5_sample_person VALUES (1, 'An', '1990-01-02'), (2, 'Binh', NULL)");
		sql(dst, "DROP TABLE IF EXISTS t5_sample_person", table);

		assertEquals(0, run("-c", "sample.conf", "persons"));
		// Binh's NULL birth date arrives as NULL and prints as null.
		assertEquals(List.of("1|An|1990-01-02", "2|Binh|null"), rows(dst, "SELECT * FROM t5_sample_person ORDER BY id"));
	}

	/** Row by row in a transaction with to.prepare and to.finish, then bulk by position, each with its own keys. */
	@Test
	public void twoScriptsWithOwnSettings() throws Exception {
		// minId=2 overrides the default of 1, so 3 rows are fetched and loaded by each script.
		// copy's prepare with fromId=1 also removes the old id 9. Neither script has a before
		// value or an error, so both log rows end in null|null.
		assertEquals(0, db2db(MOVES + "source.persons.minId=2\n", "copy", "bulk"));
		assertEquals(List.of("2|Binh", "3|Chi", "4|Dung"), rows(dst, "SELECT * FROM t5_copy ORDER BY id"));
		assertEquals(List.of("2|Binh", "3|Chi", "4|Dung"), rows(dst, "SELECT * FROM t5_bulk ORDER BY pid"));
		assertEquals(List.of("copy|3|3|null|null", "bulk|3|3|null|null"), rows(dst, "SELECT * FROM t5_log"));
		// to.prepare clears only id 4, so id 2 breaks the key: the copy is rolled back, finish still logs the error.
		assertEquals(90, db2db(MOVES + "source.persons.minId=2\n", "-D", "fromId=4", "copy"));
		assertEquals(List.of("2|Binh", "3|Chi", "4|Dung"), rows(dst, "SELECT * FROM t5_copy ORDER BY id"));
		// Id 2 is the first row fetched and already exists, so the copy fails after fetching one
		// row; that is the log row with fetched = 1.
		assertTrue(rows(dst, "SELECT err FROM t5_log WHERE fetched = 1").get(0).contains("duplicate key"));
	}

	@Test
	public void nocommitLeavesDestinationUnchanged() throws Exception {
		// The run succeeds, but with --nocommit neither the prepare's delete nor the log insert is
		// committed.
		assertEquals(0, db2db(MOVES, "--nocommit", "copy"));
		assertEquals(List.of("9|old"), rows(dst, "SELECT * FROM t5_copy"));
		assertEquals(List.of(), rows(dst, "SELECT * FROM t5_log"));
	}

	/** from.prepare's fixed-size output (minId) and to.prepare's call output (before) both reach finish; -D sets back. */
	@Test
	public void fromAndToPrepareOutputsReachFinish() throws Exception {
		// back=1 gives minId=3, so ids 3 and 4 are copied. Before them, t5_count_before sees only
		// id 9 and returns 1. The log row therefore reads p|2|2|1|null, and id 9 stays because
		// this move has no clear.
		assertEquals(0, db2db("move.p.from=persons\nmove.p.from.prepare=start\nmove.p.to=copy\n"
				+ "move.p.to.prepare=before\nmove.p.to.finish=log\nmove.p.to.finish.script=p\n", "-D", "back=1", "p"));
		assertEquals(List.of("3|Chi", "4|Dung", "9|old"), rows(dst, "SELECT * FROM t5_copy ORDER BY id"));
		assertEquals(List.of("p|2|2|1|null"), rows(dst, "SELECT * FROM t5_log"));
	}

	/** The source query of x fails (who is required and not given): exit 90 and bulk does not run. */
	@Test
	public void failedSourceQueryExit90() throws Exception {
		// x is listed before bulk, so its failure ends the run and t5_bulk stays empty.
		assertEquals(90, db2db(MOVES + "move.x.from=named\nmove.x.to=copy\n", "x", "bulk"));
		assertEquals(List.of(), rows(dst, "SELECT * FROM t5_bulk"));
	}

	@Test
	public void selectAsDestinationExit96() throws Exception {
		// peek is a select, which Db2Db refuses as a destination with 96, and t5_copy keeps only
		// its old row.
		assertEquals(96, db2db("move.x.from=persons\nmove.x.to=peek\n", "x"));
		assertEquals(List.of("9|old"), rows(dst, "SELECT * FROM t5_copy"));
	}
}
