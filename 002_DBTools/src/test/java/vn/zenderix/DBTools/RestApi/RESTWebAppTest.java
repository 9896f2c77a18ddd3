/*
 * Starts an embedded Jetty once for all tests, serving the web application from src/main/webapp
 * overlaid with src/test/webapp, plus extra RESTServlet mappings added in code, and sends it
 * requests with the java.net.http client. start resets tables in PostgreSQL and MariaDB and sets
 * system properties before the server starts. All tests share the one server and the database
 * rows, so changes made by one test, such as the PUT, DELETE and bulk loads, stay visible to the
 * others. sendOwn starts a second server with BASIC authentication on its first call; each server
 * is stopped by its own AfterAll method.
 */
package vn.zenderix.DBTools.RestApi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;
import org.postgresql.ds.PGSimpleDataSource;

import vn.zenderix.dbtools.structure.SQLStmtStructureListener;

/**
 * The web application of src/main/webapp (web.xml, jetty-env.xml, example definitions) in an
 * embedded Jetty 9.4, answering HTTP requests; /api on PostgreSQL, /lob on MariaDB.
 */
public class RESTWebAppTest {

	/**
	 * Started once in start and shared by every test; base holds its URL once the port is known.
	 */
	static Server server;
	static String base;
	/**
	 * One client for all requests; its default policy never follows redirects, so tests see the
	 * 303 and its Location header.
	 */
	static final HttpClient client = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		String pg = System.getenv("ZX_PG_URL");
		String maria = System.getenv("ZX_MARIADB_URL");
		assertNotNull(pg, "ZX_PG_URL must name the PostgreSQL test database (see .ci/run)");
		assertNotNull(maria, "ZX_MARIADB_URL must name the MariaDB test database (see .ci/run)");
		try (Connection c = DriverManager.getConnection(pg); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS rest_person");
			s.execute("CREATE TABLE rest_person (id SERIAL PRIMARY KEY, name VARCHAR(50) NOT NULL, born DATE)");
			s.execute("INSERT INTO rest_person (id, name, born) VALUES (1, 'An', '1990-01-02'), (2, 'Binh', NULL), (3, 'Chi', NULL)");
			// Moving the sequence to 100 makes POSTs without an id get ids above 100, clear of
			// rows 1 to 3 and the bulk-loaded ids 10 to 14.
			s.execute("SELECT setval('rest_person_id_seq', 100)");
			s.execute("DROP TABLE IF EXISTS rest_pet");
			s.execute("CREATE TABLE rest_pet (pid SERIAL PRIMARY KEY, oid INT NOT NULL, name VARCHAR(50))");
			// These objects are dropped so the structure listener builds them afresh at start;
			// structureListenerAppliedWebInfStructureAtStart then counts what it made.
			s.execute("DROP TABLE IF EXISTS web_task, db_structure_meta");
			s.execute("DROP FUNCTION IF EXISTS web_task_open()");
		}
		try (Connection c = DriverManager.getConnection(maria); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS rest_doc");
			// /lob stores uploads in this table; the body column holds bytes and content_type the
			// type sent back on download.
			s.execute("CREATE TABLE rest_doc (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100), content_type VARCHAR(100), body LONGBLOB)");
		}
		System.setProperty("zx.pg.url", pg);
		System.setProperty("zx.mariadb.url", maria);
		System.setProperty("rest.trace.allow", "true");
		// Needed only while the web application starts, and cleared right after server.start at
		// 448.
		System.setProperty("JDBC_CONNECTION_STRING", pg);

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// No port is set, so the connector takes a free one; getLocalPort is read only after
		// start.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext ctx = new WebAppContext();
		ctx.setContextPath("/");
		// Resources are looked up in src/main/webapp first and then src/test/webapp, so the test
		// definitions such as pets.xml sit beside the main ones.
		ctx.setBaseResource(new ResourceCollection(new String[] { "src/main/webapp", "src/test/webapp" }));
		// With parent-first loading the web application uses the test class path's classes, the
		// same RESTServlet the test refers to.
		ctx.setParentLoaderPriority(true);
		// EnvConfiguration and PlusConfiguration read jetty-env.xml and bind its JNDI resources,
		// which the servlets find by name.
		ctx.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new MetaInfConfiguration(), new FragmentConfiguration(), new EnvConfiguration(),
				new PlusConfiguration(), new JettyWebXmlConfiguration() });
		// /jdbc: the example definition through DriverManager (no data source name)
		ServletHolder jdbc = ctx.addServlet(RESTServlet.class, "/jdbc/*");
		jdbc.setInitParameter(RESTServlet.PARAM_REST_CONFIG, "/WEB-INF/rest/rest.xml");
		jdbc.setInitParameter(RESTServlet.PARAM_DB_RESOURCE, "");
		// A positive init order makes the servlet initialize while the server starts, before the
		// first request.
		jdbc.setInitOrder(2);
		// /down: an action without statement on a database that does not answer
		PGSimpleDataSource down = new PGSimpleDataSource();
		// Nothing listens on port 1, so every connection attempt fails.
		down.setURL("jdbc:postgresql://127.0.0.1:1/none");
		// Creating the Resource binds the data source under jdbc/down, the name the /down servlet
		// is given next.
		new Resource("jdbc/down", down);
		ServletHolder downHolder = ctx.addServlet(RESTServlet.class, "/down/*");
		downHolder.setInitParameter(RESTServlet.PARAM_REST_CONFIG, "/WEB-INF/rest/down.xml");
		downHolder.setInitParameter(RESTServlet.PARAM_DB_RESOURCE, "jdbc/down");
		downHolder.setInitOrder(2);
		// /pets: a sub-entity of the test definition pets.xml
		ServletHolder pets = ctx.addServlet(RESTServlet.class, "/pets/*");
		pets.setInitParameter(RESTServlet.PARAM_REST_CONFIG, "/WEB-INF/rest/pets.xml");
		pets.setInitParameter(RESTServlet.PARAM_DB_RESOURCE, "jdbc/zx");
		pets.setInitOrder(2);
		// the structure listener, as the container finds it by its annotation
		ctx.addEventListener(new SQLStmtStructureListener());
		server.setHandler(ctx);
		server.start();
		System.clearProperty("JDBC_CONNECTION_STRING");
		// isAvailable is false when the web application failed to start, for example on a bad
		// definition.
		assertTrue(ctx.isAvailable(), "web application did not start");
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * headers must alternate name and value, such as "Accept", "text/csv"; a null body sends none
	 * and a null contentType sets no Content-Type header.
	 */
	static HttpResponse<String> send(String method, String path, String contentType, String body, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
		if (contentType != null) {
			b.header("Content-Type", contentType);
		}
		if (headers.length > 0) {
			b.headers(headers);
		}
		return client.send(b.build(), BodyHandlers.ofString());
	}

	@Test
	public void getsCollectionPagesAndItems() throws Exception {
		HttpResponse<String> r = send("GET", "/api/person?limit=1&offset=1", null, null);
		assertEquals(200, r.statusCode());
		// limit=1 with offset=1 skips row 1 and returns one item with id 2, and the regex allows
		// no nested object.
		assertTrue(r.body().matches("\\{\"person\":\\[\\{\"id\":2,[^{]*\\]\\}"), r.body());
		r = send("GET", "/api/person/1", null, null);
		assertEquals(200, r.statusCode());
		assertTrue(r.body().startsWith("{\"id\":1,\"name\":\"An\""), r.body());
		assertEquals(404, send("GET", "/api/person/99", null, null).statusCode());
		// A missing item and an unknown entity both answer 404.
		assertEquals(404, send("GET", "/api/nothing", null, null).statusCode());
		r = send("GET", "/jdbc/person/1", null, null);
		assertEquals(200, r.statusCode(), r.body());
		// trace=true adds debugInfo naming the statement; rest.trace.allow was set to true in
		// start.
		r = send("GET", "/api/person/1?trace=true", null, null);
		assertTrue(r.body().contains("\"debugInfo\":[") && r.body().contains("\"stmtID\":\"person\""), r.body());
	}

	@Test
	public void postsFormJsonXmlThenRedirectsToTheNewItem() throws Exception {
		// Each entry gives the content type, the body and the name expected in the new item.
		String[][] posts = {
				{ "application/x-www-form-urlencoded", "name=Dung&born=2001-02-03", "Dung" },
				{ "application/json", "{\"name\":\"Em\",\"born\":\"2002-03-04\"}", "Em" },
				{ "application/xml", "<person><name>Giang</name></person>", "Giang" } };
		for (String[] p : posts) {
			HttpResponse<String> r = send("POST", "/api/person", p[0], p[1]);
			// POST answers 303 with the new item's absolute URL, and the test follows it itself
			// because the client does not.
			assertEquals(303, r.statusCode(), p[0] + ": " + r.body());
			String location = r.headers().firstValue("Location").orElse("");
			assertTrue(location.matches("http://127\\.0\\.0\\.1:\\d+/api/person/\\d+"), location);
			r = client.send(HttpRequest.newBuilder(URI.create(location)).build(), BodyHandlers.ofString());
			assertTrue(r.body().contains("\"name\":\"" + p[2] + "\""), r.body());
		}
		// The owner id 2 from the path becomes the pet's oid column.
		HttpResponse<String> r = send("POST", "/pets/owner/2/pet", "application/x-www-form-urlencoded", "name=Rex");
		String location = r.headers().firstValue("Location").orElse("");
		assertTrue(location.matches("http://127\\.0\\.0\\.1:\\d+/pets/owner/2/pet/\\d+"), location);
		r = client.send(HttpRequest.newBuilder(URI.create(location)).build(), BodyHandlers.ofString());
		assertTrue(r.body().contains("\"oid\":2,\"name\":\"Rex\""), r.body());
	}

	@Test
	public void putsWrappedJsonAndDeletes() throws Exception {
		// The JSON body wraps the fields in the entity name, person.
		HttpResponse<String> r = send("PUT", "/api/person/2", "application/json", "{\"person\":{\"name\":\"Binh2\",\"born\":\"1985-05-06\"}}");
		assertEquals("{\"updated\":1}", r.body());
		assertTrue(send("GET", "/api/person/2", null, null).body().contains("\"name\":\"Binh2\""));
		assertEquals("{\"updated\":1}", send("DELETE", "/api/person/3", null, null).body());
		assertEquals(404, send("GET", "/api/person/3", null, null).statusCode());
		r = send("PATCH", "/api/person/1", null, null);
		assertEquals(405, r.statusCode());
		// Sorting the Allow values through a TreeSet makes the check independent of the order the
		// server lists them in.
		assertEquals("DELETE, GET, POST, PUT", String.join(", ", new java.util.TreeSet<>(
				java.util.Arrays.asList(r.headers().firstValue("Allow").orElse("").split(", ")))));
	}

	@Test
	public void bulkLoadsCsvTsvAndWrappedJson() throws Exception {
		// The second CSV row leaves born empty and name unquoted; both rows load.
		assertTrue(send("POST", "/api/person-load", "text/csv", "10,\"Hoa\",1999-09-09\n11,Khanh,\n").body().contains("\"rowLoaded\":2"));
		assertTrue(send("POST", "/api/person-load", "text/tab-separated-values", "12\tLan\t1998-08-08\n").body().contains("\"rowLoaded\":1"));
		assertTrue(send("POST", "/api/person-load", "application/json",
				"{\"persons\":[{\"id\":13,\"name\":\"Mai\"},{\"id\":14,\"name\":\"Nga\"}]}").body().contains("\"rowLoaded\":2"));
		// The empty content type string still sends a Content-Type header, and Accept text/csv
		// selects the CSV writer.
		String rows = send("GET", "/api/person?limit=10&offset=0", "", null, "Accept", "text/csv").body();
		assertTrue(rows.contains("11,\"Khanh\",\n12,\"Lan\",\"1998-08-08 00:00:00\"\n13,\"Mai\",\n14,\"Nga\","), rows);
	}

	@Test
	public void writesTheFormatThatAcceptAsks() throws Exception {
		// Each case gives the Accept header, the expected Content-Type prefix and a fragment of
		// the first row.
		String[][] cases = { { "application/json", "application/json", "{\"person\":[{\"id\":1," },
				{ "application/xml", "application/xml", "<row rowid=\"1\"><id>1</id><name>An</name>" },
				{ "text/csv", "text/csv", "1,\"An\",\"1990-01-02 00:00:00\"\n" },
				{ "application/xhtml+xml", "application/xhtml+xml", "<tr><td>1</td><td>An</td>" } };
		for (String[] c : cases) {
			HttpResponse<String> r = send("GET", "/api/person?limit=1&offset=0", null, null, "Accept", c[0]);
			assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith(c[1]), c[0]);
			assertTrue(r.body().contains(c[2]), r.body());
		}
	}

	@Test
	public void storesAndDownloadsLobs() throws Exception {
		// One file part named file, sent as a.png with type image/png, between boundaries b1.
		String multipart = "--b1\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\nPNGDATA\r\n--b1--\r\n";
		HttpResponse<String> r = send("POST", "/lob/doc", "multipart/form-data; boundary=b1", multipart);
		assertEquals(303, r.statusCode(), r.body());
		r = client.send(HttpRequest.newBuilder(URI.create(r.headers().firstValue("Location").get())).build(), BodyHandlers.ofString());
		// The download carries the type stored at upload, not one guessed from the bytes.
		assertEquals("image/png", r.headers().firstValue("Content-Type").orElse(""));
		assertEquals("PNGDATA", r.body());
		r = send("POST", "/lob/doc-raw", "text/plain", "raw body");
		assertTrue(r.body().startsWith("{\"generated_id\":"), r.body());
		// The regex keeps the first run of digits in the body, the generated id.
		String id = r.body().replaceAll("\\D*(\\d+).*", "$1");
		r = send("GET", "/lob/doc/" + id, null, null);
		assertEquals("raw body", new String(r.body().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
		assertEquals("text/plain", r.headers().firstValue("Content-Type").orElse(""));
	}

	@Test
	public void structureListenerAppliedWebInfStructureAtStart() throws Exception {
		try (Connection c = DriverManager.getConnection(System.getenv("ZX_PG_URL")); Statement s = c.createStatement();
				java.sql.ResultSet rs = s.executeQuery("SELECT web_task_open(), (SELECT COUNT(*) FROM db_structure_meta)")) {
			assertTrue(rs.next());
			// web_task_open() returns 2 and db_structure_meta holds 5 rows after the listener ran
			// once at start.
			assertEquals(2, rs.getInt(1));
			assertEquals(5, rs.getInt(2));
		}
	}

	@Test
	public void reportsADatabaseThatIsDownAsAnError() throws Exception {
		HttpResponse<String> r = send("GET", "/down/thing", null, null);
		assertEquals(503, r.statusCode(), r.body());
		// A database that cannot be reached gives 503, with the request path and the connect error
		// in the body.
		assertTrue(r.body().contains("\"path\":\"/thing\"") && r.body().contains("database connect error"), r.body());
	}

	/**
	 * Null until the first sendOwn call starts the second server; later calls reuse it.
	 */
	static Server own;
	static String ownBase;

	/** The servlet, keeping what it logs. */
	public static class LoggingRESTServlet extends RESTServlet {
		private static final long serialVersionUID = 1L;
		static final List<Throwable> logged = new CopyOnWriteArrayList<>();

		@Override
		public void log(String msg, Throwable t) {
			logged.add(t);
			super.log(msg, t);
		}
	}

	/**
	 * Sends to a second server of the test definitions checks.xml (/checks, PostgreSQL) and lobs.xml
	 * (/lobs, MariaDB), behind BASIC authentication as the user "ann".
	 */
	static HttpResponse<String> sendOwn(String method, String path, String contentType, String body) throws Exception {
		if (own == null) {
			PGSimpleDataSource pg = new PGSimpleDataSource();
			pg.setURL(System.getenv("ZX_PG_URL"));
			// Binds the two data sources under the names the /checks and /lobs servlets are given
			// below.
			new Resource("jdbc/checks", pg);
			new Resource("jdbc/lobs", new MariaDbDataSource(System.getenv("ZX_MARIADB_URL")));
			own = new Server();
			ServerConnector connector = new ServerConnector(own);
			connector.setHost("127.0.0.1");
			own.addConnector(connector);
			// The SECURITY option gives the context a ConstraintSecurityHandler, which the cast
			// below relies on.
			ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SECURITY);
			ctx.setResourceBase("src/test/webapp");
			UserStore users = new UserStore();
			users.addUser("ann", Credential.getCredential("pw"), new String[] { "user" });
			HashLoginService login = new HashLoginService("test");
			login.setUserStore(users);
			// Every path needs BASIC authentication and the role user, which the one test user
			// holds.
			Constraint authenticated = new Constraint(Constraint.__BASIC_AUTH, "user");
			authenticated.setAuthenticate(true);
			ConstraintMapping all = new ConstraintMapping();
			all.setConstraint(authenticated);
			all.setPathSpec("/*");
			ConstraintSecurityHandler security = (ConstraintSecurityHandler) ctx.getSecurityHandler();
			security.setLoginService(login);
			security.setAuthenticator(new BasicAuthenticator());
			security.addConstraintMapping(all);
			for (String[] s : new String[][] { { "/checks/*", "checks.xml", "jdbc/checks" }, { "/lobs/*", "lobs.xml", "jdbc/lobs" } }) {
				ServletHolder h = ctx.addServlet(LoggingRESTServlet.class, s[0]);
				h.setInitParameter(RESTServlet.PARAM_REST_CONFIG, "/WEB-INF/rest/" + s[1]);
				h.setInitParameter(RESTServlet.PARAM_DB_RESOURCE, s[2]);
				// A MultipartConfigElement enables multipart parsing for the servlet, needed for
				// the multipart bodies posted to /checks.
				h.getRegistration().setMultipartConfig(new MultipartConfigElement(""));
				h.setInitOrder(1);
			}
			own.setHandler(ctx);
			own.start();
			ownBase = "http://127.0.0.1:" + connector.getLocalPort();
		}
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(ownBase + path))
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("ann:pw".getBytes(StandardCharsets.UTF_8)));
		if (contentType != null) {
			b.header("Content-Type", contentType);
		}
		return client.send(b.build(), BodyHandlers.ofString());
	}

	@AfterAll
	static void stopOwn() throws Exception {
		if (own != null) {
			own.stop();
		}
	}

	@Test
	public void aBodyFieldDoesNotReplaceTheAuthenticatedUser() throws Exception {
		// ann holds no role that the entity asks for, so the server sets no rest-roles either.
		String[][] posts = { { "application/json", "{\"remote-user\":\"bob\",\"rest-roles\":\"admin\"}" },
				{ "application/xml", "<who><remote-user>bob</remote-user><rest-roles>admin</rest-roles></who>" },
				{ "application/x-www-form-urlencoded", "remote-user=bob&rest-roles=admin" },
				{ "multipart/form-data; boundary=b1", "--b1\r\nContent-Disposition: form-data; name=\"remote-user\"; filename=\"u\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\nbob\r\n--b1\r\nContent-Disposition: form-data; name=\"rest-roles\"; filename=\"r\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\nadmin\r\n--b1--\r\n" } };
		for (String[] p : posts) {
			HttpResponse<String> r = sendOwn("POST", "/checks/who", p[0], p[1]);
			assertEquals("{\"who\":\"ann\",\"roles\":null}", r.body(), p[0]);
		}
	}

	@Test
	public void downloadsALobWithTheContentTypeOfALaterColumn() throws Exception {
		int id;
		try (Connection c = DriverManager.getConnection(System.getenv("ZX_MARIADB_URL")); Statement s = c.createStatement()) {
			// The row is inserted directly so the download reads a content type stored beside the
			// body.
			s.executeUpdate("INSERT INTO rest_doc (name, content_type, body) VALUES ('n.txt', 'text/plain', 'note')", Statement.RETURN_GENERATED_KEYS);
			try (java.sql.ResultSet rs = s.getGeneratedKeys()) {
				assertTrue(rs.next());
				id = rs.getInt(1);
			}
		}
		HttpResponse<String> r = sendOwn("GET", "/lobs/doc/" + id, null, null);
		assertEquals("text/plain", r.headers().firstValue("Content-Type").orElse(""));
		assertEquals("note", r.body());
		// doc-untyped has no content type column to use, so the download is sent as
		// application/octet-stream.
		r = sendOwn("GET", "/lobs/doc-untyped/" + id, null, null);
		assertEquals("application/octet-stream", r.headers().firstValue("Content-Type").orElse(""));
		assertEquals("note", r.body());
	}

	@Test
	public void logsAnOutputThatFails() throws Exception {
		// Emptying the static list first makes the check see only what this request logs.
		LoggingRESTServlet.logged.clear();
		sendOwn("GET", "/checks/xml-rows", null, null);
		// The writer has already closed the response when the servlet logs, so the log may come later.
		for (int i = 0; i < 50 && LoggingRESTServlet.logged.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(LoggingRESTServlet.logged.stream().anyMatch(t -> t instanceof IllegalArgumentException), LoggingRESTServlet.logged.toString());
	}
}
