/*
 * Runs the web listener the way a container would at start-up, against a PostgreSQL database, and
 * checks the task rows, the recorded change ids and the index. The container is faked with two
 * pieces: a proxy ServletContext that reads files from a temporary web-app folder, and a JNDI
 * factory whose DataSource opens connections to the static url. The test sets url and the
 * initial-context-factory system property before it calls contextInitialized. The property is
 * cleared in finally, so later tests never inherit this JNDI setup.
 */
package vn.zenderix.dbtools.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The listener as the container calls it at start: context parameters, files under the web
 * application's /WEB-INF/structure and a JNDI DataSource.
 */
public class StructureListenerTest {

	/**
	 * Static and shared by the whole class; getRealPath and getResourceAsStream add their argument
	 * straight onto this path.
	 */
	@TempDir
	static Path webapp;

	/**
	 * The test method writes this and the DataSource proxy reads it on each getConnection. It is
	 * static because JNDI creates the Jndi factory by class name, so no instance can carry it.
	 */
	static String url;

	/** JNDI as the container offers it: the resource name gives a DataSource. */
	public static class Jndi implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> env) {
			// Any getConnection call, with or without credentials, opens a fresh DriverManager
			// connection to url; every other DataSource method returns null.
			DataSource ds = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataSource.class},
					(p, m, a) -> m.getName().equals("getConnection") ? DriverManager.getConnection(url) : null);
			// Only lookup of the exact string "jdbc/t6" yields the DataSource; any other name, or
			// a lookup by Name object, gives null.
			return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Context.class},
					(p, m, a) -> m.getName().equals("lookup") && "jdbc/t6".equals(a[0]) ? ds : null);
		}
	}

	@Test
	public void appliesStructureAtStart() throws Exception {
		url = System.getenv("ZX_PG_URL");
		assertNotNull(url, "ZX_PG_URL must name the PostgreSQL test database (see .ci/run)");
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			// Dropping both tables lets the first listener run start from an empty schema.
			s.execute("DROP TABLE IF EXISTS t6_task, t6_web_meta");
		}
		// Only the data folder is created; the next three files go one level up through "..", into
		// WEB-INF/structure, while tasks.csv stays in data.
		Path dir = Files.createDirectories(webapp.resolve("WEB-INF/structure/data"));
		// Three statements; the meta check below expects them recorded in file order as
		// create_t6_task, alter_t6_task_1 and alter_t6_task_2.
		Files.writeString(dir.resolve("../tables.sql"), "CREATE TABLE t6_task (id INT PRIMARY KEY, title VARCHAR(80));\n"
				+ "CREATE INDEX t6_task_ix ON t6_task (title);\nALTER TABLE t6_task ADD done BOOLEAN DEFAULT FALSE;\n");
		Files.writeString(dir.resolve("../dict.xml"), "<SQLStmtDict xmlns=\"http://zenderix.vn/2017/esi-stmt\"><SQLStmt id=\"t6Task\">"
				+ "<insert>INSERT INTO t6_task (id, title) VALUES (?, ?)</insert>"
				+ "<param name=\"id\" type=\"int\"/><param name=\"title\" type=\"string\"/></SQLStmt></SQLStmtDict>");
		// Fields are table, statement id, data file and header row count; tasks.csv is given by
		// bare name although it sits under data.
		Files.writeString(dir.resolve("../load.csv"), "t6_task,t6Task,tasks.csv,1\n");
		Files.writeString(dir.resolve("tasks.csv"), "id,title\n1,Write\n2,Review\n");
		// The change-after date lies well in the past, so the changes are expected to be applied
		// and not only recorded. Any parameter not in this map reads as null.
		Map<String, String> params = Map.of("database.resource", "jdbc/t6", "structure.rdbms.variant", "postgres",
				"structure.meta.table", "t6_web_meta", "structure.change.after", "2000-01-01 00:00:00",
				"structure.files.list", "tables.sql", "structure.load.dictionary", "/WEB-INF/structure/dict.xml",
				"structure.data.load.script", "load.csv");
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServletContext.class},
				(p, m, a) -> {
					switch (m.getName()) {
					case "getInitParameter": return params.get(a[0]);
					// Plain concatenation, so "/WEB-INF/structure" becomes the temp folder
					// followed by that path.
					case "getRealPath": return webapp + (String) a[0];
					case "getResourceAsStream":
						Path f = Path.of(webapp + (String) a[0]);
						// A missing file gives null, as the servlet API does for an absent
						// resource.
						return Files.isRegularFile(f) ? Files.newInputStream(f) : null;
					case "log": System.err.println(a[0]); return null;
					default: return null;
					}
				});
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
		try {
			// The second start must find everything already applied: without that, the rows would
			// double to 4 and change ids would repeat in the meta table.
			for (int i = 0; i < 2; ++i) new SQLStmtStructureListener().contextInitialized(new ServletContextEvent(context));
		} finally {
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		}
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM t6_task WHERE NOT done")) {
				rs.next();
				assertEquals(2, rs.getInt(1));
			}
			try (ResultSet rs = s.executeQuery("SELECT string_agg(change_id, ',' ORDER BY id) FROM t6_web_meta")) {
				rs.next();
				// Rows are ordered by id, so this is the order of application; the data load is
				// recorded as statement id, a dash and the file name.
				assertEquals("create_t6_task,alter_t6_task_1,alter_t6_task_2,t6Task-tasks.csv", rs.getString(1));
			}
			try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM pg_indexes WHERE indexname = 't6_task_ix'")) {
				rs.next();
				assertEquals(1, rs.getInt(1));
			}
		}
	}
}
