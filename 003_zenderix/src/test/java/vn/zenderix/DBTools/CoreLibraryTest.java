package vn.zenderix.DBTools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Core library parts that Db2DbDictionaryTest does not reach: values, rule names, executors.
 */
public class CoreLibraryTest {

	static ESIStmtDict load(String stmts) throws Exception {
		ESIStmtDict dict = new ESIStmtDict();
		dict.loadSQLStmtDict(new ByteArrayInputStream(("<SQLStmtDict xmlns=\"http://zenderix.vn/2017/esi-stmt\">"
				+ stmts + "</SQLStmtDict>").getBytes(StandardCharsets.UTF_8)));
		return dict;
	}

	static Connection connect(String env) throws Exception {
		String url = System.getenv(env);
		assertNotNull(url, env + " must name the test database (see .ci/run)");
		return DriverManager.getConnection(url);
	}

	/**
	 * Dictionary: a file is checked against the statement schema; one that only the schema finds
	 * wrong (a misspelt attribute) is refused, the same one spelt right loads.
	 */
	@Test
	public void dictionaryFileIsCheckedAgainstTheSchema(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
		String stmt = "<SQLStmtDict xmlns=\"http://zenderix.vn/2017/esi-stmt\"><SQLStmt id=\"q\" result=\"record-set\">"
				+ "<select>SELECT ?</select><param name=\"x\" type=\"int\" %s=\"yes\"/></SQLStmt></SQLStmtDict>";
		java.nio.file.Files.writeString(dir.resolve("bad.xml"), String.format(stmt, "bindNul"));
		java.nio.file.Files.writeString(dir.resolve("good.xml"), String.format(stmt, "bindNull"));
		ESIStmtDict dict = new ESIStmtDict();
		dict.loadSQLStmtDict(dir.resolve("bad.xml").toFile());
		assertEquals(0, dict.size());
		dict.loadSQLStmtDict(dir.resolve("good.xml").toFile());
		assertEquals(1, dict.size());
	}

	/** Dictionary and params: a long cast to a date type is read as epoch milliseconds. */
	@Test
	public void longCastsToDate() throws Exception {
		ESIValue d = new ESIValueOutput("date").castValue(ESIValue.buildValue("long", 86400000L));
		assertEquals(new Date(86400000L), d.getDate());
	}

	/**
	 * Flags and rules: the names less-than, not-type and stmt-call-not build their rules, and a
	 * statement with flags prepares without params.
	 */
	@Test
	public void ruleNamesAndFlagsWithoutParams() throws Exception {
		try (Connection c = connect("ZX_PG_URL")) {
			try (Statement s = c.createStatement()) {
				s.execute("DROP TABLE IF EXISTS t7_vip2");
				s.execute("CREATE TABLE t7_vip2 (customer VARCHAR(20))");
				s.execute("INSERT INTO t7_vip2 VALUES ('An')");
			}
			ESIStmtDict dict = load("<SQLStmt id=\"vip\" result=\"record-set\">"
					+ "<select>SELECT 0 AS n, EXISTS (SELECT 1 FROM t7_vip2 WHERE customer = ?) AS ok</select>"
					+ "<param name=\"who\" type=\"string\"/></SQLStmt>"
					+ "<SQLStmt id=\"q\" result=\"record-set\"><select>SELECT 'x'</select>"
					+ "<param name=\"who\" type=\"string\" noBind=\"yes\"/><param name=\"n\" type=\"int\" noBind=\"yes\"/>"
					+ "<flag name=\"other\"><check param=\"who\" is=\"stmt-call-not\" stmtID=\"vip\" columnName=\"ok\" type=\"boolean\"/></flag>"
					+ "<flag name=\"small\"><check param=\"n\" is=\"less-than\" to=\"10\" type=\"int\"/></flag>"
					+ "<flag name=\"text\"><check param=\"n\" is=\"not-type\" to=\"int\"/></flag>"
					+ "<append ifFlag=\"other\">|| 'o'</append><append ifFlag=\"small\">|| 's'</append>"
					+ "<append ifFlag=\"text\">|| 't'</append></SQLStmt>"
					+ "<SQLStmt id=\"none\" result=\"record-set\"><select>SELECT 'x'</select>"
					+ "<param name=\"n\" type=\"int\" noBind=\"yes\"/>"
					+ "<flag name=\"big\"><check param=\"n\" is=\"greater\" to=\"10\" type=\"int\"/></flag>"
					+ "<append notFlag=\"big\">|| 'n'</append></SQLStmt>");
			ESIStmt q = dict.getSQLStmt("q");
			assertEquals("xos", run(q, c, "who", ESIValue.buildValue("string", "Binh"), "n", ESIValue.buildValue("int", "5")));
			assertEquals("xt", run(q, c, "who", ESIValue.buildValue("string", "An"), "n", ESIValue.buildValue("string", "50")));
			assertEquals("xn", run(dict.getSQLStmt("none"), c));
		}
	}

	static String run(ESIStmt stmt, Connection c, Object... nameValues) throws Exception {
		ESIVSet params = null;
		for (int i = 0; i < nameValues.length; i += 2) {
			if (params == null)
				params = new ESIVSet();
			params.putValue((String) nameValues[i], (ESIValue) nameValues[i + 1]);
		}
		try (ESIStmtExecutor exec = stmt.createExecutor(c)) {
			exec.prepare(params);
			exec.execute();
			ResultSet rs = exec.getResultSet();
			rs.next();
			return rs.getString(1);
		}
	}

	/** Executors: a LOB out value comes back as the LOB itself. */
	@Test
	public void callReturnsLobOut() throws Exception {
		try (Connection c = connect("ZX_MARIADB_URL")) {
			try (Statement s = c.createStatement()) {
				s.execute("DROP PROCEDURE IF EXISTS t7_note");
				s.execute("CREATE PROCEDURE t7_note(IN n INT, OUT t TEXT) SET t = REPEAT('ab', n)");
			}
			ESIStmt call = load("<SQLStmt id=\"note\"><call>{call t7_note(?, ?)}</call>"
					+ "<param name=\"n\" type=\"int\"/><param name=\"t\" type=\"clob\" paramMode=\"out\"/></SQLStmt>").getSQLStmt("note");
			ESIVSet in = new ESIVSet();
			in.putValue("n", ESIValue.buildValue("int", "3"));
			try (ESIStmtCallableExecutor exec = ESIStmtExecutorFactory.createCallableExecutor(call, c)) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				((ESIValueLOB) exec.callProc(in).get("t")).writeOutLOB(text);
				assertEquals("ababab", text.toString());
			}
		}
	}

	/**
	 * Values: a time or timestamp object keeps its own type, and an all-digit string read as a
	 * timestamp gives a timestamp, both ways to it.
	 */
	@Test
	public void temporalValuesKeepTheirType() throws Exception {
		assertEquals("10:20:30", ESIValue.newInstance(java.time.LocalTime.of(10, 20, 30)).toString());
		assertEquals("2020-01-02 10:20:30", ESIValue.newInstance(java.time.LocalDateTime.of(2020, 1, 2, 10, 20, 30)).toString());
		assertEquals("10:20:30", ESIValue.newInstance(java.sql.Time.valueOf("10:20:30")).toString());
		assertEquals("2020-01-02 10:20:30", ESIValue.newInstance(java.sql.Timestamp.valueOf("2020-01-02 10:20:30")).toString());
		assertEquals(new java.sql.Timestamp(86400000L), ESIValue.buildValue("timestamp", "86400000").getTimestamp());
		assertEquals(new java.sql.Timestamp(86400000L), ESIValue.buildValue("string", "86400000").getTimestamp());
	}

	/** Values: decimals compare by number, so ten sorts after nine. */
	@Test
	public void decimalsCompareAsNumbers() throws Exception {
		assertEquals(1, ESIValue.buildValue("number", "10").compareTo(ESIValue.buildValue("number", "9")));
		assertEquals(-1, ESIValue.buildValue("decimal", "9.5").compareTo(ESIValue.buildValue("int", "10")));
	}

	/** Values: a small blob is read whole when its stream hands it out in parts, by index and by name. */
	@Test
	public void smallBlobReadInParts() throws Exception {
		byte[] data = new byte[5000];
		java.util.Arrays.fill(data, (byte) 7);
		java.sql.Blob blob = new javax.sql.rowset.serial.SerialBlob(data) {
			@Override
			public java.io.InputStream getBinaryStream() throws javax.sql.rowset.serial.SerialException {
				return new java.io.FilterInputStream(super.getBinaryStream()) {
					@Override
					public int read(byte[] b, int off, int len) throws java.io.IOException {
						return super.read(b, off, Math.min(len, 1000));
					}
				};
			}
		};
		ResultSet rs = (ResultSet) java.lang.reflect.Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
				new Class<?>[] { ResultSet.class }, (p, m, a) -> m.getName().equals("getBlob") ? blob : Boolean.FALSE);
		assertArrayEquals(data, ESIValueLOB.hexToBytes(ESIValueLOB.loadLOB(rs, 1, false).toString()));
		assertArrayEquals(data, ESIValueLOB.hexToBytes(ESIValueLOB.loadLOB(rs, "b", false).toString()));
	}

	/** Values: a JDBC clob is written out with its line breaks, also into a buffer too small for it. */
	@Test
	public void clobWrittenWithLineBreaks() throws Exception {
		ESIValueLOB clob = ESIValueLOB.loadLOB(new javax.sql.rowset.serial.SerialClob("one\ntwo\r\nthree".toCharArray()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		clob.writeOutLOB(out);
		assertEquals("one\ntwo\r\nthree", out.toString(StandardCharsets.UTF_8));
		java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(6);
		clob.writeOutLOB(buf);
		assertEquals("one\ntw", new String(buf.array(), StandardCharsets.UTF_8));
	}

	/** Values: a large blob kept in a temp file reads as ISO-8859-1 text, as a small one does. */
	@Test
	public void largeBlobAsLatin1Text() throws Exception {
		byte[] data = new byte[40000];
		java.util.Arrays.fill(data, (byte) 0xE9);
		ESIValueLOB blob = ESIValueLOB.loadLOB(data, false);
		assertArrayEquals(data, blob.toString("raw").getBytes(StandardCharsets.ISO_8859_1));
		blob.free();
	}

	/** Values: a scalar LOB definition loads every part of a string array. */
	@Test
	public void lobParsesEveryPart() throws Exception {
		assertEquals("0A0B0C", new ESIValueParse("blob").parseValue(new String[] { "0A0B", "0C" }).toString());
		assertEquals("abcd", new ESIValueParse("clob").parseValue(new String[] { "ab", "cd" }).toString());
	}

	/** Errors: a named wrapper keeps the wrapped exception's message and the exception as cause. */
	@Test
	public void namedWrapperKeepsMessage() {
		ESIException inner = new ESIException("bad value");
		ESIException e = new ESIException("outer", inner);
		assertEquals("bad value", e.getMessage());
		assertEquals(inner, e.getCause());
		assertEquals("stmtID/variable=outer, exception bad value", e.toString());
	}

	/**
	 * Executors: a bind list with bindNull and no value binds nothing (its join adds no
	 * placeholder), and a type rule matches a scalar of its own type outside the families.
	 */
	@Test
	public void absentBindListAndScalarTypeRule() throws Exception {
		try (Connection c = connect("ZX_PG_URL")) {
			ESIStmtDict dict = load("<SQLStmt id=\"skip\" result=\"record-set\">"
					+ "<select>SELECT count(*) FROM (VALUES (1), (2), (3)) v(id) WHERE id &gt; ?</select>"
					+ "<param name=\"min\" type=\"int\"/><param name=\"ids\" type=\"int[]\" bindList=\"yes\" bindNull=\"yes\"/>"
					+ "<append join=\"ids\" with=\",\" prefix=\"AND id NOT IN (\" postfix=\")\"/></SQLStmt>"
					+ "<SQLStmt id=\"dated\" result=\"record-set\"><select>SELECT 'x'</select>"
					+ "<param name=\"when\" type=\"date\" noBind=\"yes\"/>"
					+ "<flag name=\"date\"><check param=\"when\" is=\"type\" to=\"date\"/></flag>"
					+ "<append ifFlag=\"date\">|| 'd'</append></SQLStmt>");
			assertEquals("3", run(dict.getSQLStmt("skip"), c, "min", ESIValue.buildValue("int", "0")));
			assertEquals("xd", run(dict.getSQLStmt("dated"), c, "when", ESIValue.buildValue("date", 86400000L)));
		}
	}

	/** Executors: a batch prepared with a row adds it before the rows given to addValues. */
	@Test
	public void batchPrepareAddsItsRow() throws Exception {
		try (Connection c = connect("ZX_PG_URL")) {
			try (Statement s = c.createStatement()) {
				s.execute("DROP TABLE IF EXISTS t12_batch");
				s.execute("CREATE TABLE t12_batch (id INT)");
			}
			ESIStmt put = load("<SQLStmt id=\"put\" bulk=\"yes\"><insert>INSERT INTO t12_batch VALUES (?)</insert>"
					+ "<param name=\"id\" type=\"int\"/></SQLStmt>").getSQLStmt("put");
			try (ESIStmtBatchExecutor exec = ESIStmtExecutorFactory.createBatchExecutor(put, c)) {
				ESIVSet row = new ESIVSet();
				row.putValue("id", ESIValue.buildValue("int", "1"));
				exec.prepare(row);
				row.putValue("id", ESIValue.buildValue("int", "2"));
				exec.addValues(row);
				assertEquals(2, exec.finishBatch());
			}
		}
	}

	/** Executors: a fetch-one query counts every row it reads, the first included. */
	@Test
	public void fetchOneCountsEveryRow() throws Exception {
		try (Connection c = connect("ZX_PG_URL")) {
			ESIStmt two = load("<SQLStmt id=\"two\" result=\"record-set\">"
					+ "<select>SELECT n FROM (VALUES (1), (2)) v(n) ORDER BY n</select></SQLStmt>").getSQLStmt("two");
			try (ESIStmtQueryExecutor exec = ESIStmtExecutorFactory.createQueryExecutor(two, c)) {
				assertEquals(1, exec.doQueryFetchOne(null, null).get("n").getInt());
				assertEquals(2, exec.getLastWorkingRows());
			}
		}
	}

	/** Value readers: a statement source that fails reports its own error, not "not found". */
	@Test
	public void statementSourceReportsItsError() throws Exception {
		try (Connection c = connect("ZX_PG_URL")) {
			String xml = "<sources><value name=\"n\" stmtID=\"bad\" type=\"int\" columnName=\"n\"/></sources>";
			org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			ESIVSetDBStmtReader reader = (ESIVSetDBStmtReader) ESIVSetReader
					.buildMixedSources(doc.getDocumentElement().getChildNodes()).get(ESIVSetReader.VSOURCE_DBSTMT);
			reader.setStmtDict(load("<SQLStmt id=\"bad\" result=\"record-set\">"
					+ "<select>SELECT n FROM t32_missing</select></SQLStmt>"));
			java.util.Map<String, ESIException> errors = new java.util.HashMap<>();
			reader.getValueSet(c, errors);
			assertTrue(errors.get("bad").getMessage().contains("t32_missing"), errors.get("bad").getMessage());
		}
	}
}
