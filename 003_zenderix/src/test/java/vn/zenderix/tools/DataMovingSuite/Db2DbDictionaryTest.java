/*
 * Runs Db2Db as a separate JVM against the PostgreSQL database named by ZX_PG_URL, with a
 * statement dictionary and a move configuration written to a temporary directory. It moves rows
 * from t7_src through the t7_bonus prepare call into t7_put. The test checks the exit status and
 * the rows copied. The two runs differ only in their -D parameters, with the destination table
 * emptied in between.
 */
package vn.zenderix.tools.DataMovingSuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Db2Db run as its user runs it, hidden values off, on a dictionary that uses an epoch-millisecond
 * date, ignoreEmpty, a default join, number params, greater-than and stmt-call flags, a call whose
 * out parameter follows a skipped one, and a batch with autoCommit="false".
 */
public class Db2DbDictionaryTest {

	@TempDir
	Path dir;

	/**
	 * The first run's trace: amount >= 100.5 and placed >= since keep rows 1 to 6. ids 3,,9 drops
	 * the empty item and excludes 3. The vip lookup for An is true, which excludes Binh's row 2.
	 * top 400 > 300 adds amount < 400, which excludes row 6. Rows 1, 4 and 5 are left.
	 */
	static final String DICT = "<SQLStmtDict xmlns=\"http://zenderix.vn/2017/esi-stmt\">"
			+ "<SQLStmt id=\"t7_is_vip\" result=\"record-set\">"
			+ "<select>SELECT 'x' AS note, EXISTS (SELECT 1 FROM t7_vip WHERE customer = ?) AS ok</select>"
			+ "<param name=\"who\" type=\"string\"/></SQLStmt>"
			+ "<SQLStmt id=\"t7_src\" result=\"record-set\">"
			+ "<select>SELECT id, customer FROM t7_orders WHERE placed &gt;= ? AND amount &gt;= ?</select>"
			+ "<param name=\"since\" type=\"date\">1577836800000</param>"
			+ "<param name=\"minAmount\" type=\"number\">100.5</param>"
			+ "<param name=\"ids\" type=\"int[]\" bindList=\"yes\" ignoreEmpty=\"yes\" allowEmpty=\"yes\"/>"
			+ "<param name=\"who\" type=\"string\" ifFlag=\"vip\" allowEmpty=\"yes\"/>"
			+ "<param name=\"top\" type=\"number\" ifFlag=\"big\" allowEmpty=\"yes\"/>"
			+ "<flag name=\"vip\"><check param=\"who\" is=\"stmt-call\" stmtID=\"t7_is_vip\" columnName=\"ok\" type=\"boolean\"/></flag>"
			+ "<flag name=\"big\"><check param=\"top\" is=\"greater-than\" to=\"300\" type=\"number\"/></flag>"
			+ "<append join=\"ids\" with=\",\" prefix=\"AND id NOT IN (\" postfix=\")\"/>"
			+ "<append ifFlag=\"vip\">AND customer = ?</append>"
			+ "<append ifFlag=\"big\">AND amount &lt; ?</append>"
			+ "<append>ORDER BY id</append></SQLStmt>"
			+ "<SQLStmt id=\"t7_bonus\"><call>{call t7_bonus(?</call>"
			+ "<param name=\"a\" type=\"number\"/>"
			+ "<param name=\"b\" type=\"number\" ifFlag=\"hasB\" allowEmpty=\"yes\"/>"
			+ "<param name=\"bonus\" type=\"number\" paramMode=\"out\"/>"
			+ "<flag name=\"hasB\"><check param=\"b\" is=\"not-null\"/></flag>"
			+ "<append ifFlag=\"hasB\">, ?</append><append>, ?)}</append></SQLStmt>"
			+ "<SQLStmt id=\"t7_put\" bulk=\"yes\" autoCommit=\"false\" executeEach=\"2\">"
			+ "<insert>INSERT INTO t7_copy (id, customer, bonus) VALUES (?, ?, ?)</insert>"
			+ "<param name=\"id\" type=\"int\"/><param name=\"customer\" type=\"string\"/>"
			+ "<param name=\"bonus\" type=\"number\"/></SQLStmt></SQLStmtDict>";

	@Test
	public void movesTheRightRows() throws Exception {
		String url = System.getenv("ZX_PG_URL");
		assertNotNull(url, "ZX_PG_URL must name the PostgreSQL test database (see .ci/run)");
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			// Dropping first lets the test rerun on the same database.
			s.execute("DROP TABLE IF EXISTS t7_orders, t7_vip, t7_copy");
			s.execute("DROP FUNCTION IF EXISTS t7_bonus(numeric, numeric)");
			s.execute("CREATE TABLE t7_orders (id INT PRIMARY KEY, customer VARCHAR(20), amount NUMERIC(10,2), placed DATE)");
			// 2: not the vip; 3: in ids; 6: not under top; 7: under minAmount; 8: before since
			s.execute("INSERT INTO t7_orders VALUES (1,'An',150,'2020-02-01'), (2,'Binh',200,'2020-03-01'),"
					+ " (3,'An',120,'2020-04-01'), (4,'An',130,'2020-04-15'), (5,'An',250,'2020-05-01'),"
					+ " (6,'An',500,'2020-06-01'), (7,'An',50,'2020-07-01'), (8,'An',300,'2019-06-01')");
			s.execute("CREATE TABLE t7_vip (customer VARCHAR(20))");
			s.execute("INSERT INTO t7_vip VALUES ('An')");
			// row 5 fails in the second batch of two; the first batch stays committed
			s.execute("CREATE TABLE t7_copy (id INT PRIMARY KEY CHECK (id < 5), customer VARCHAR(20), bonus NUMERIC)");
			// b defaults to 2, so when hasB is off the call passes only a=5.5, and the out
			// parameter gives 5.5 + 2 = 7.5.
			s.execute("CREATE FUNCTION t7_bonus(a numeric, b numeric DEFAULT 2, OUT r numeric) AS 'SELECT a + b' LANGUAGE sql");
		}
		Files.writeString(dir.resolve("dict.xml"), DICT);
		// move.copy.* names the source statement, the destination statement and the statement
		// prepared for each row; the move name copy is given last on the command line.
		Files.writeString(dir.resolve("move.conf"), "source=" + dir.resolve("dict.xml") + "\n"
				+ "source.db_url=" + url + "\ndest.db_url=" + url + "\n"
				+ "move.copy.from=t7_src\nmove.copy.to=t7_put\nmove.copy.to.prepare=t7_bonus\nmove.copy.transaction=true\n");
		// With executeEach="2" the rows 1 and 4 are committed as a batch, row 5 then breaks the id
		// < 5 check in the next batch, and the run ends with status 90.
		assertEquals(90, move("-D", "who=An", "-D", "top=400", "-D", "ids=3,,9"), out);
		assertEquals(List.of("1 An 7.5", "4 An 7.5"), copied(url), out);
		// who absent: the stmt-call flag vip is off, so Binh's row 2 comes too
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			// Emptying the copy table makes the second check see only the second run's rows.
			s.execute("TRUNCATE t7_copy");
		}
		// No who and no top turn both flags off, and ids 5,6 excludes rows 5 and 6, so rows 1 to 4
		// go through in two batches and none breaks the check.
		assertEquals(0, move("-D", "ids=5,6"), out);
		assertEquals(List.of("1 An 7.5", "2 Binh 7.5", "3 An 7.5", "4 An 7.5"), copied(url), out);
	}

	/**
	 * The combined output of the last child run, used as the failure message in the assertions.
	 */
	String out;

	private int move(String... params) throws Exception {
		// The system property turns hidden parameters off, and a=5.5 comes before the test's own
		// -D pairs.
		List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"),
				"-Desi.dbtools.dont_get_hidden_parameters=true", Db2Db.class.getName(),
				"-c", dir.resolve("move.conf").toString(), "-D", "a=5.5"));
		cmd.addAll(List.of(params));
		cmd.add("copy");
		// Standard error is merged into standard output, and all of it is read before waitFor, so
		// the child cannot block on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		out = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	private static List<String> copied(String url) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT id, customer, bonus FROM t7_copy ORDER BY id")) {
			while (rs.next())
				rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getBigDecimal(3));
		}
		return rows;
	}
}
