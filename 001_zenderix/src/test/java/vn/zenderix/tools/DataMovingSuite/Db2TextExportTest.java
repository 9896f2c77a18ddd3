/*
 * Drives the exporter inside the test JVM instead of a child process. exportsTableToCsv rebuilds
 * t2_person, writes a dictionary and a config file, loads the config into Properties, builds
 * SourceData from it and the dictionary, builds ExportData from both and exports one script to an
 * absolute file name. writerModeKeepsQuoteGivenWithIt needs no database and only reads back one
 * writer setting through ExportFile.
 */
package vn.zenderix.tools.DataMovingSuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Db2Text's exporter as Db2Text joins it: config, source dictionary, ExportData, a CSV file.
 */
public class Db2TextExportTest {

	@TempDir
	Path dir;

	@Test
	public void exportsTableToCsv() throws Exception {
		String url = System.getenv("ZX_PG_URL");
		assertNotNull(url, "ZX_PG_URL must name the PostgreSQL test database (see .ci/run)");
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS t2_person");
			s.execute("CREATE TABLE t2_person (id INT PRIMARY KEY, name VARCHAR(50))");
			s.execute("INSERT INTO t2_person VALUES (1, 'An'), (2, 'Binh'), (3, 'Chi')");
		}
		// minId defaults to 2 here and the config gives no override, so rows 2 and 3 are exported.
		Files.writeString(dir.resolve("dict.xml"),
				"<SQLStmtDict xmlns=\"http://zenderix.vn/2017/esi-stmt\">"
				+ "<SQLStmt id=\"persons\" result=\"record-set\">"
				+ "<select>SELECT id, name FROM t2_person WHERE id &gt;= ? ORDER BY id</select>"
				+ "<param name=\"minId\" type=\"int\">2</param></SQLStmt></SQLStmtDict>");
		Path out = dir.resolve("people.csv");
		// Properties.load reads a backslash as an escape, so a Windows path is written with
		// forward slashes to survive loading.
		Files.writeString(dir.resolve("export.conf"),
				"source.db_url=" + url + "\n"
				+ "export.people.from=persons\n"
				+ "export.people.filename=" + out.toString().replace("\\", "/") + "\n");
		Properties config = new Properties();
		config.load(new FileReader(dir.resolve("export.conf").toFile()));
		SourceData source = new SourceData(config, new File(dir.toFile(), "dict.xml"));
		ExportData export = new ExportData(config, source);

		// export returns the number of rows written, 2 here; the empty map adds no parameters.
		assertEquals(2, export.export("people", Map.of(), false, false));
		assertEquals(List.of("2,\"Binh\"", "3,\"Chi\""), Files.readAllLines(out));
	}

	@Test
	public void writerModeKeepsQuoteGivenWithIt() throws Exception {
		Properties config = new Properties();
		// The csvType mode is set alongside quote_char, and the descriptor must still report the
		// quote char set for that script.
		config.put("export.people.writer.csvType", "csv");
		config.put("export.people.writer.quote_char", "'");
		assertEquals("'", new ExportFile(config, "people").getWriterDescriptor(null).getConfigParam("quote_char"));
	}
}
