/*
 * Runs Db2Text as a child JVM in a JUnit temporary directory and checks its exit code, console
 * text and the files it writes. Tests that need data call setUpExport first, which rebuilds table
 * t4_person in the database named by ZX_PG_URL and writes dict.xml and export.conf into the same
 * directory, so relative names such as source=dict.xml resolve against the child's working
 * directory. run starts the process, waits for it and leaves the merged output in out for the
 * assertions. The exit codes checked are 0 for success, 99 for help and option errors, 97 for a
 * missing dictionary and 90 for a failed or unknown export.
 */
package vn.zenderix.tools.DataMovingSuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Db2Text run as its user runs it: a separate java process in a working directory, with the
 * exit code and console text read back.
 */
public class Db2TextCommandTest {

	/**
	 * JUnit gives each test a fresh directory, which is both the child's working directory and the
	 * place where it writes its output files.
	 */
	@TempDir
	Path dir;
	/**
	 * Console text of the most recent run call, replaced by each call, so it must be read before
	 * the next run.
	 */
	String out;

	/**
	 * Builds the command from the running JVM's java.home and class path so the child loads the
	 * same classes, then appends the given arguments. It returns the exit code only after waitFor,
	 * so console.txt is complete when it is read.
	 */
	private int run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), Db2Text.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Sending output to a file instead of a pipe means the child cannot stall on a full pipe
		// buffer while this thread waits.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("console.txt").toFile()).start();
		int rc = p.waitFor();
		out = Files.readString(dir.resolve("console.txt"));
		return rc;
	}

	/**
	 * Joining lines with "\n" drops the final line ending, so expected strings such as "3,\"Chi\""
	 * carry no trailing newline.
	 */
	private String read(String file) throws Exception {
		return String.join("\n", Files.readAllLines(dir.resolve(file)));
	}

	/** Table t4_person (1 An, 2 Binh, 3 Chi), a dictionary and export.conf in the working directory. */
	private void setUpExport() throws Exception {
		String url = System.getenv("ZX_PG_URL");
		assertNotNull(url, "ZX_PG_URL must name the PostgreSQL test database (see .ci/run)");
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			// Dropping the table first makes every setup start from the same three rows, ids 1 to
			// 3, whatever earlier runs left behind.
			s.execute("DROP TABLE IF EXISTS t4_person");
			s.execute("CREATE TABLE t4_person (id INT PRIMARY KEY, name VARCHAR(20))");
			s.execute("INSERT INTO t4_person VALUES (1, 'An'), (2, 'Binh'), (3, 'Chi')");
		}
		// The SQL sits inside XML, hence &gt; and &lt;. The persons statement defaults minId to 1,
		// top and top2 each yield one row with column maxid, and below has no default for maxid.
		Files.writeString(dir.resolve("dict.xml"), "<SQLStmtDict xmlns=\"http://zenderix.vn/2017/esi-stmt\">"
				+ "<SQLStmt id=\"persons\" result=\"record-set\">"
				+ "<select>SELECT id, name FROM t4_person WHERE id &gt;= ? ORDER BY id</select>"
				+ "<param name=\"minId\" type=\"int\">1</param></SQLStmt>"
				+ "<SQLStmt id=\"top\" result=\"record-set\"><select>SELECT max(id) AS maxid FROM t4_person</select></SQLStmt>"
				+ "<SQLStmt id=\"top2\" result=\"record-set\"><select>SELECT max(id) AS maxid FROM t4_person WHERE name LIKE ?</select>"
				+ "<param name=\"pattern\" type=\"string\"/></SQLStmt>"
				+ "<SQLStmt id=\"amounts\" result=\"record-set\"><select>SELECT name, id * 1234567.89 AS amount, id FROM t4_person WHERE id = 1</select></SQLStmt>"
				+ "<SQLStmt id=\"below\" result=\"record-set\">"
				+ "<select>SELECT id, name FROM t4_person WHERE id &lt; ? ORDER BY id</select>"
				+ "<param name=\"maxid\" type=\"int\"/></SQLStmt></SQLStmtDict>");
		// source.persons.minId=2 overrides the dictionary default of 1, so people, pj, px, ph and
		// byid all start at id 2. A from.prepare key names a statement that runs first, and its
		// row fills parameters of the from statement.
		Files.writeString(dir.resolve("export.conf"), String.join("\n",
				"source=dict.xml", "source.db_url=" + url, "source.persons.minId=2",
				"export.people.from=persons", "export.people.writer.metainfo=true",
				"export.pj.from=persons", "export.pj.type=JSON",
				"export.px.from=persons", "export.px.type=XML",
				"export.ph.from=persons", "export.ph.type=XHTML",
				"export.byid.from=persons", "export.byid.filename.template=from-{minId}.csv",
				"export.below.from=below", "export.below.from.prepare=top", "export.below.fields=name,maxid,id",
				"export.below2.from=below", "export.below2.from.prepare=top2", "export.below2.from.prepare.pattern=B%",
				"export.norow.from=top2", "export.norow.from.prepare=below", "export.norow.from.prepare.maxid=0", "export.norow.fields=maxid",
				"export.pt.from=amounts", "export.pt.type=TXT", "export.pt.writer.metainfo=true"));
	}

	@Test
	public void helpAndMissingConfigGiveUsage() throws Exception {
		assertEquals(99, run("--help"));
		assertTrue(out.startsWith("usage: java " + Db2Text.class.getName()), out);
		// A script name without -c gives usage text, which mentions the --sample option.
		assertEquals(99, run("people"));
		assertTrue(out.contains("--sample"), out);
		// --format is not an option, so the parser rejects it before any export runs.
		assertEquals(99, run("-c", "export.conf", "--format", "JSON", "people"));
		assertTrue(out.contains("Unrecognized option: --format"), out);
	}

	@Test
	public void sampleWritesBothFilesAndKeepsExistingOnes() throws Exception {
		assertEquals(0, run("--sample"));
		assertTrue(read("sample-export.conf").contains("export.persons.from=sample_persons"));
		assertTrue(read("sample.source.xml").contains("<SQLStmt id=\"sample_persons\""));
		// The second --sample still exits 0 but reports the existing file and leaves its "mine"
		// content untouched.
		Files.writeString(dir.resolve("sample-export.conf"), "mine");
		assertEquals(0, run("--sample"));
		assertEquals("mine", read("sample-export.conf"));
		assertTrue(out.contains("FileAlreadyExistsException: sample-export.conf"), out);
	}

	@Test
	public void exportsEachTypeAndTypeOptionOverridesIt() throws Exception {
		setUpExport();
		assertEquals(0, run("-c", "export.conf", "people", "pj", "px", "ph", "pt"), out);
		// Only people sets writer.metainfo, so only people.csv begins with the quoted header line;
		// strings are quoted and numbers are not.
		assertEquals("\"id\",\"name\"\n2,\"Binh\"\n3,\"Chi\"", read("people.csv"));
		assertEquals("{\"pj\":[{\"id\":2,\"name\":\"Binh\"},{\"id\":3,\"name\":\"Chi\"}]}", read("pj.json"));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><writer name=\"export\"><px><data>"
				+ "<row rowid=\"1\"><id>2</id><name>Binh</name></row><row rowid=\"2\"><id>3</id><name>Chi</name></row>"
				+ "</data></px></writer>", read("px.xml"));
		assertTrue(read("ph.xhtml").contains("<tbody><tr><td>2</td><td>Binh</td></tr><tr><td>3</td><td>Chi</td></tr></tbody>"));
		// The TXT writer lays columns out with tabs; amount is 1 * 1234567.89 for the single row
		// where id = 1.
		assertTrue(read("pt.txt").contains("\nname\t\tamount\tid\n-"), read("pt.txt"));
		assertTrue(read("pt.txt").contains("\nAn\t\t1234567.89 1\n-"), read("pt.txt"));
		// --type JSON overrides the script's XML type, but the file keeps the name px.xml, so JSON
		// is read back from it.
		assertEquals(0, run("-c", "export.conf", "--type", "JSON", "px"), out);
		assertEquals("{\"px\":[{\"id\":2,\"name\":\"Binh\"},{\"id\":3,\"name\":\"Chi\"}]}", read("px.xml"));
	}

	@Test
	public void paramsFromConfigAndCommandLineNameTheFile() throws Exception {
		setUpExport();
		assertEquals(0, run("-c", "export.conf", "byid"), out);
		// The template from-{minId}.csv takes minId=2 from the config; at 122 -D minId=3 overrides
		// it, giving from-3.csv with row 3 only.
		assertEquals("2,\"Binh\"\n3,\"Chi\"", read("from-2.csv"));
		assertEquals(0, run("-c", "export.conf", "-D", "minId=3", "byid"), out);
		assertEquals("3,\"Chi\"", read("from-3.csv"));
	}

	@Test
	public void prepareRowFeedsQueryAndFieldsPickColumns() throws Exception {
		setUpExport();
		assertEquals(0, run("-c", "export.conf", "below", "below2"), out);
		// top gives maxid 3, so below keeps ids below 3, rows 1 and 2; fields=name,maxid,id orders
		// the columns and takes maxid from the prepare row.
		assertEquals("\"An\",3,1\n\"Binh\",3,2", read("below.csv"));
		// top2 with pattern B% gives maxid 2, so below2 keeps only id 1.
		assertEquals("1,\"An\"", read("below2.csv"));
		// The prepare query finds no row and the query's maxid is NULL: the field is written as NULL.
		assertEquals(0, run("-c", "export.conf", "-D", "pattern=Z%", "norow"), out);
		// Files.readString keeps the line ending that read would drop: one row whose single field
		// is empty.
		assertEquals("\n", Files.readString(dir.resolve("norow.csv")));
	}

	/** below's maxid has no value without its prepare row, so the source query fails and people does not run. */
	@Test
	public void failedSourceQueryFailsTheRun() throws Exception {
		setUpExport();
		// nomax runs below with no prepare statement, so maxid is never given.
		Files.writeString(dir.resolve("export.conf"), "\nexport.nomax.from=below\n", StandardOpenOption.APPEND);
		// nomax is named before people and fails with 90, and people.csv is never created, so the
		// run stops at the first failed script.
		assertEquals(90, run("-c", "export.conf", "nomax", "people"), out);
		assertTrue(out.contains("ERROR: code -6") && !Files.exists(dir.resolve("people.csv")), out);
	}

	@Test
	public void missingDictionaryAndUnknownScriptFail() throws Exception {
		setUpExport();
		// --source replaces source=dict.xml from the config, and the error names the path made
		// absolute against the working directory.
		assertEquals(97, run("-c", "export.conf", "--source", "missing.xml", "people"));
		assertTrue(out.contains("Dictionary file is not found " + new File(dir.toFile(), "missing.xml").getAbsolutePath()), out);
		// A name with no export.<name> keys in the config fails with 90 and names the script.
		assertEquals(90, run("-c", "export.conf", "nosuch"));
		assertTrue(out.contains("ERROR: not found export script=nosuch"), out);
	}
}
