package vn.zenderix.tools.DataMovingSuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Db2Db's mover as Db2Db joins it, with stmtClass=oracle through the Oracle stand-in's URL on
 * PostgreSQL (stubs module): named binds, Oracle batching, a call with an out parameter.
 */
public class Db2DbOracleStandInTest {

	/**
	 * A fresh directory per test; only dict.xml is written into it.
	 */
	@TempDir
	Path dir;
	String url;

	@BeforeEach
	public void tables() throws Exception {
		url = System.getenv("ZX_PG_URL");
		assertNotNull(url, "ZX_PG_URL must name the PostgreSQL test database (see .ci/run)");
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			// Dropping both tables first makes every test start from the same four persons and an
			// empty t9_copy, whose extra tag column only the call and array tests fill.
			s.execute("DROP TABLE IF EXISTS t9_person, t9_copy");
			s.execute("CREATE TABLE t9_person (id INT, name VARCHAR(50), born DATE)");
			s.execute("INSERT INTO t9_person VALUES (1, 'An', '1990-01-02'), (2, 'Binh', '1985-05-06'),"
					+ " (3, 'Chi', NULL), (4, 'Dung', '2001-12-31')");
			s.execute("CREATE TABLE t9_copy (id INT, name VARCHAR(50), born DATE, tag VARCHAR(20))");
			// The OUT value is the prefix plus one more than the rows already in t9_copy. A
			// prepare call runs while t9_copy is still empty, giving run-1 or pos-1 for every row.
			s.execute("CREATE OR REPLACE FUNCTION t9_next_tag(p_prefix TEXT, OUT p_tag TEXT)"
					+ " AS $$ SELECT p_prefix || (SELECT count(*) + 1 FROM t9_copy) $$ LANGUAGE sql");
			s.execute("CREATE OR REPLACE FUNCTION t9_add(p_id INT, p_name TEXT) RETURNS void"
					+ " AS $$ INSERT INTO t9_copy (id, name) VALUES (p_id, p_name) $$ LANGUAGE sql");
			s.execute("CREATE OR REPLACE FUNCTION t9_add_tags(p_id INT, p_name TEXT, p_tags TEXT[]) RETURNS void"
					+ " AS $$ INSERT INTO t9_copy (id, name, tag) VALUES (p_id, p_name, coalesce(array_to_string(p_tags, '+'), 'none')) $$ LANGUAGE sql");
		}
		Files.writeString(dir.resolve("dict.xml"), "<SQLStmtDict xmlns=\"http://zenderix.vn/2017/esi-stmt\">"
				+ "<SQLStmt id=\"persons\" result=\"record-set\" bindAsName=\"yes\">"
				+ "<select>SELECT id, name, born FROM t9_person WHERE id &gt;= :minId ORDER BY id</select>"
				+ "<param name=\"minId\" type=\"int\">2</param></SQLStmt>"
				+ "<SQLStmt id=\"copy\" bulk=\"yes\" bindAsName=\"yes\" executeEach=\"2\">"
				+ "<insert>INSERT INTO t9_copy VALUES (:id, :name, :born, :tag)</insert>"
				+ "<param name=\"id\" type=\"int\"/><param name=\"name\" type=\"string\"/>"
				+ "<param name=\"born\" type=\"date\" bindNull=\"yes\"/><param name=\"tag\" type=\"string\" bindNull=\"yes\"/></SQLStmt>"
				+ "<SQLStmt id=\"tag\" bindAsName=\"yes\"><call>{call t9_next_tag(:prefix, :tag)}</call>"
				+ "<param name=\"prefix\" type=\"string\">run-</param><param name=\"tag\" type=\"string\" paramMode=\"out\"/></SQLStmt>"
				+ "<SQLStmt id=\"tagByPosition\"><call>{call t9_next_tag(?, ?)}</call>"
				+ "<param name=\"prefix\" type=\"string\">pos-</param><param name=\"tag\" type=\"string\" paramMode=\"out\"/></SQLStmt>"
				+ "<SQLStmt id=\"add\" bindAsName=\"yes\"><call>{call t9_add(:id, :name)}</call>"
				+ "<param name=\"id\" type=\"int\"/><param name=\"name\" type=\"string\"/></SQLStmt>"
				+ "<SQLStmt id=\"copyTagged\" bindAsName=\"yes\"><insert>INSERT INTO t9_copy (id, name, tag)"
				+ " VALUES (:id, :name, coalesce(array_to_string(CAST(:tag_list AS text[]), '+'), 'none'))</insert>"
				+ "<param name=\"id\" type=\"int\"/><param name=\"name\" type=\"string\"/>"
				+ "<param name=\"tag-list\" type=\"string[]\" bindNull=\"yes\"/></SQLStmt>"
				+ "<SQLStmt id=\"addTagged\" bindAsName=\"yes\"><call>{call t9_add_tags(:id, :name, :tag_list)}</call>"
				+ "<param name=\"id\" type=\"int\"/><param name=\"name\" type=\"string\"/>"
				+ "<param name=\"tag-list\" type=\"string[]\" bindNull=\"yes\"/></SQLStmt>"
				+ "</SQLStmtDict>");
	}

	private int move(String extra) throws Exception {
		String standIn = url.replaceFirst("^jdbc:", "jdbc:oracle-standin:");
		Properties config = new Properties();
		// Properties.load keeps the last value of a repeated key, so an extra line such as
		// move.copy.to=add replaces the default destination copy.
		config.load(new StringReader("source.stmtClass=oracle\ndest.stmtClass=oracle\n"
				+ "move.copy.from=persons\nmove.copy.to=copy\n" + extra));
		// Set after load, so the URLs always come from the environment and never from extra.
		config.setProperty("source.db_url", standIn);
		config.setProperty("dest.db_url", standIn);
		File dict = dir.resolve("dict.xml").toFile();
		// The same dictionary file serves as both source and destination dictionary; the returned
		// count is what the tests expect to be 3.
		return new MoveData(config, new SourceData(config, dict), new DestData(config, dict)).move("copy", Map.of(),
				false, false, false);
	}

	/**
	 * Missing born or tag values print as -, and rows are joined in id order. An empty t9_copy
	 * makes string_agg yield SQL NULL, so this returns null.
	 */
	private String copied() throws Exception {
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT string_agg(id || ' ' || name || ' ' || coalesce(born::text, '-')"
						+ " || ' ' || coalesce(tag, '-'), ', ' ORDER BY id) FROM t9_copy")) {
			rs.next();
			return rs.getString(1);
		}
	}

	/** Three rows in batches of two: two sent at the second row, the third by the final commit. */
	@Test
	public void bulkMoveWithNamedBinds() throws Exception {
		// tag is neither given nor produced here; bindNull lets it go in as NULL, shown as -.
		assertEquals(3, move(""));
		assertEquals("2 Binh 1985-05-06 -, 3 Chi - -, 4 Dung 2001-12-31 -", copied());
	}

	@Test
	public void callOutParameterFeedsTheMove() throws Exception {
		// The tag statement runs once before any row is copied, and its out value fills :tag on
		// every row.
		assertEquals(3, move("move.copy.to.prepare=tag\n"));
		assertEquals("2 Binh 1985-05-06 run-1, 3 Chi - run-1, 4 Dung 2001-12-31 run-1", copied());
	}

	/** A named call as the destination: its prepare must leave it prepared for execute. */
	@Test
	public void callAsDestination() throws Exception {
		// t9_add inserts only id and name, so born and tag stay empty.
		assertEquals(3, move("move.copy.to=add\n"));
		assertEquals("2 Binh - -, 3 Chi - -, 4 Dung - -", copied());
	}

	/** A call without bindAsName binds by position (its prepare once called itself endlessly). */
	@Test
	public void callWithoutNamedBinds() throws Exception {
		assertEquals(3, move("move.copy.to.prepare=tagByPosition\n"));
		assertEquals("2 Binh 1985-05-06 pos-1, 3 Chi - pos-1, 4 Dung 2001-12-31 pos-1", copied());
	}

	/** An array param named tag-list binds at its bind name :tag_list, in an insert and in a call. */
	@Test
	public void arrayParamBindsAtItsBindName() throws Exception {
		// Nothing is cleared between the two moves, so every id appears twice. tag_list is never
		// given, so the coalesce in both statements yields none.
		assertEquals(3, move("move.copy.to=copyTagged\n"));
		assertEquals(3, move("move.copy.to=addTagged\n"));
		assertEquals("2 Binh - none, 2 Binh - none, 3 Chi - none, 3 Chi - none, 4 Dung - none, 4 Dung - none", copied());
	}
}
