/*
 * Builds each writer through ESIWriterFactory from a one-element configuration and checks what it
 * writes, mostly for a fixed two-row result set read from the PostgreSQL database named by
 * ZX_PG_URL. descriptor parses the attributes into a writer element and passes it to the factory
 * with the temporary directory as base. write runs beginDocument, writeResultSet and endDocument
 * on a new writer, then decodes the buffer. Other tests drive writers by hand with value sets,
 * single rows, errors and calls after close, and check content types, parsed XML structure and
 * exact text.
 */
package vn.zenderix.DBTools.Writers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

/**
 * Each writer as the REST servlet builds it (ESIWriterFactory from a config element) writes the
 * same two-row result set.
 */
public class ESIWritersTest {

	/**
	 * A fresh directory per test, handed to the factory as the file base; the XSLT tests put their
	 * stylesheets in it.
	 */
	@TempDir
	Path dir;

	/**
	 * Relative paths in the attributes, such as xsltPath='xsl', are resolved against dir through
	 * the factory's base-directory argument.
	 */
	private ESIWriterDescriptor descriptor(String attributes) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<writer " + attributes + "/>")));
		return ESIWriterFactory.buildWriterDescriptor(dir.toFile(), doc.getDocumentElement());
	}

	private String write(ESIWriterDescriptor d) throws Exception {
		// The VALUES list fixes the data as (1, An) and (2, Binh), and ORDER BY fixes the order,
		// so expected strings such as "1An2Binh" can be exact.
		return write(d, "persons", "SELECT id, name FROM (VALUES (1, 'An'), (2, 'Binh')) t(id, name) ORDER BY id");
	}

	private String write(ESIWriterDescriptor d, String name, String sql) throws Exception {
		String url = System.getenv("ZX_PG_URL");
		assertNotNull(url, "ZX_PG_URL must name the PostgreSQL test database (see .ci/run)");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The writer is the last resource opened, so it closes first at the end of the block, and
		// whatever it flushes on close is in out before the buffer is decoded below.
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(sql);
				ESIWriter w = d.newWriter(out)) {
			w.beginDocument("export");
			w.writeResultSet(name, rs);
			w.endDocument();
		}
		// Decoding with the descriptor's own encoding lets a writer configured for another charset
		// still compare as text.
		return out.toString(d.getEncoding());
	}

	/**
	 * The string is turned back into UTF-8 bytes and the parser reads them by the document's
	 * declaration, so callers expect UTF-8 output from the writer.
	 */
	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); // no fetch of the XHTML DTD
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void xmlWithMetaInfoIsWellFormed() throws Exception {
		ESIWriterDescriptor d = descriptor("type='XML' metainfo='true'");
		Document doc = parse(write(d));
		assertEquals("application/xml", d.getContentType());
		// getTextContent joins all descendant text, so the column names id and name in the info
		// element read as "idname", and the two data rows read as "1An2Binh".
		assertEquals("idname", doc.getElementsByTagName("info").item(0).getTextContent());
		assertEquals("1An2Binh", doc.getElementsByTagName("data").item(0).getTextContent());
	}

	@Test
	public void csvOfEachType() throws Exception {
		// These CSV modes end rows with the platform line separator, unlike excelMode below, which
		// uses CRLF.
		String n = System.lineSeparator();
		// In csv mode the header names and the string column are quoted and the int column is not;
		// metainfo adds the header row.
		assertEquals("\"id\",\"name\"" + n + "1,\"An\"" + n + "2,\"Binh\"" + n,
				write(descriptor("type='CSV' csvType='csv' metainfo='true'")));
		assertEquals("1\tAn" + n + "2\tBinh" + n, write(descriptor("type='CSV' csvType='tsv'")));
		assertEquals("1|An" + n + "2|Binh" + n, write(descriptor("type='CSV' csvType='pipeMode'")));
		// The separator attribute replaces the tab of tsv mode.
		assertEquals("1;An" + n + "2;Binh" + n, write(descriptor("type='CSV' csvType='tsv' separator=';'")));
		ESIWriterDescriptor excel = descriptor("type='CSV' csvType='excelMode'");
		// excelMode begins with a U+FEFF byte-order mark, separates by tab, quotes strings and
		// ends rows with CRLF, which is why its content type is tab-separated values.
		assertEquals("\uFEFF1\t\"An\"\r\n2\t\"Binh\"\r\n", write(excel));
		assertEquals("text/tab-separated-values", excel.getContentType());
	}

	@Test
	public void csvValueSetPutsSeparatorBeforeEachName() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ESIVSet v = new ESIVSet();
		v.putValue("k", "v");
		v.putValue("n", 3);
		try (ESIWriter w = descriptor("type='CSV'").newWriter(out)) {
			w.beginValueSet("p");
			w.writeValueSet(v);
			w.endValueSet();
			w.beginValueSet("q");
			w.writeValueSet("a", "1");
			w.writeValueSet("b", "2");
			w.writeValueSet("k", v.get("k"));
			w.endValueSet();
		}
		String n = System.lineSeparator();
		// Values taken from an ESIVSet come out quoted, even the int 3 as "3", while plain
		// name/string pairs are written bare; every value set goes on its own line as name=(...).
		assertEquals("p=(k=\"v\",n=\"3\")" + n + "q=(a=1,b=2,k=\"v\")" + n, out.toString("UTF-8"));
	}

	@Test
	public void json() throws Exception {
		ESIWriterDescriptor d = descriptor("type='JSON'");
		// The result set name is the key of an array with one object per row.
		assertEquals("{\"persons\":[{\"id\":1,\"name\":\"An\"},{\"id\":2,\"name\":\"Binh\"}]}", write(d));
		assertEquals("application/json", d.getContentType());
		String rows = write(descriptor("type='JSON' rowAsArray='true' metainfo='true'"));
		// With rowAsArray and metainfo, an _info array of column descriptors, counted from idx 0,
		// comes before the data.
		assertTrue(rows.startsWith("{\"_info\":[{\"idx\":0,\"name\":\"id\","), rows);
	}

	@Test
	public void jsonConfigMapResetsBooleanKeysGivenNull() throws Exception {
		ESIWriterJSONDescriptor d = (ESIWriterJSONDescriptor) descriptor("type='JSON' metainfo='true'");
		Map<String, String> config = new LinkedHashMap<>();
		config.put("nullWrite", null);
		config.put("metainfo", null);
		config.put("rowAsArray", "true");
		// A null value resets a boolean key to off, so metainfo='true' from the element is dropped
		// and no _info appears, while rowAsArray turns each row into an array.
		d.setConfigParam(config);
		assertEquals("{\"persons\":[[1,\"An\"],[2,\"Binh\"]]}", write(d));
	}

	@Test
	public void jsonWritesNoResultSetAfterErrorAndNothingAfterClose() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ESIWriter w = descriptor("type='JSON'").newWriter(out);
		// beginResultSet before beginDocument, and a whole result set after printError, both leave
		// nothing in the output. A printError after close adds nothing, and a second close does
		// not throw, so only the error object is written.
		w.beginResultSet("early", false);
		w.beginDocument("export");
		w.printError("q", "failed");
		w.beginResultSet("persons", false);
		w.writeResultSetRow("persons", new String[] {"id"}, null, ESIValue.buildValue("int", "1"));
		w.endResultSet("persons");
		w.endDocument();
		w.close();
		assertTrue(w.isClosed());
		w.printError("late", "after close");
		w.close();
		assertEquals("{\"error\":{\"name\":\"q\",\"message\":\"failed\"}}", out.toString("UTF-8"));
	}

	@Test
	public void jsonpWithCallback() throws Exception {
		ESIWriterDescriptor d = descriptor("type='JSONP' callBack='show'");
		// The JSON document is wrapped as a call to the callback name, followed by a semicolon and
		// a newline.
		assertEquals("show({\"persons\":[{\"id\":1,\"name\":\"An\"},{\"id\":2,\"name\":\"Binh\"}]});\n", write(d));
		assertEquals("application/javascript", d.getContentType());
	}

	@Test
	public void jsonpWriterOnOrdinaryStream() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Built directly on a plain stream rather than through the factory; the callback is set
		// before beginDocument.
		try (ESIWriterJSONP w = new ESIWriterJSONP(out)) {
			w.setCallBackFunc("show");
			w.beginDocument("export");
			w.writeValueSet("a", "1");
			w.endDocument();
		}
		assertEquals("show({\"a\":\"1\"});\n", out.toString("UTF-8"));
	}

	@Test
	public void xhtml() throws Exception {
		ESIWriterDescriptor d = descriptor("type='XHTML' metainfo='true'");
		Document doc = parse(write(d));
		assertEquals("application/xhtml+xml", d.getContentType());
		// With metainfo the column names go into thead and the rows into tbody.
		assertEquals("idname", doc.getElementsByTagName("thead").item(0).getTextContent());
		assertEquals("1An2Binh", doc.getElementsByTagName("tbody").item(0).getTextContent());
	}

	@Test
	public void xhtml5WithTableWrapAndLinks() throws Exception {
		ESIWriterXHTMLDescriptor d = (ESIWriterXHTMLDescriptor) descriptor(
				"type='XHTML' tableWrapElm='section' tableWrapClass='wrap' cssLinkList='a.css, b.css' jsLinkList='s.js'");
		// setWriteAsXHTML is set on the built descriptor before writing, and it puts the XHTML
		// namespace on the root element.
		d.setWriteAsXHTML(true);
		Document doc = parse(write(d));
		assertEquals("http://www.w3.org/1999/xhtml", doc.getDocumentElement().getAttribute("xmlns"));
		Element wrap = (Element) doc.getElementsByTagName("section").item(0);
		assertEquals("wrap", wrap.getAttribute("class"));
		assertEquals(1, wrap.getElementsByTagName("table").getLength());
		// cssLinkList is split at the comma with the space trimmed, so the second link's href is
		// exactly b.css.
		assertEquals("b.css", ((Element) doc.getElementsByTagName("link").item(1)).getAttribute("href"));
		assertEquals("s.js", ((Element) doc.getElementsByTagName("script").item(0)).getAttribute("src"));
	}

	@Test
	public void xsltWithStylesheetFile() throws Exception {
		Files.createDirectory(dir.resolve("xsl"));
		Files.writeString(dir.resolve("xsl/names.xsl"),
				"<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:template match='/'>"
				+ "<xsl:for-each select='//row'><xsl:value-of select='name'/>;</xsl:for-each>"
				+ "</xsl:template></xsl:stylesheet>");
		// xsltURI names the file inside xsltPath, which lies under dir. The stylesheet prints each
		// row's name followed by ';', so rows are row elements with a name child, and its text
		// output method gives a text/plain content type.
		ESIWriterDescriptor d = descriptor("type='XSLT' metainfo='true' xsltURI='names.xsl' xsltPath='xsl'");
		assertEquals("An;Binh;", write(d));
		assertEquals("text/plain", d.getContentType());
	}

	@Test
	public void xsltTemplateFileReadByItsEncodingWithRelativeInclude() throws Exception {
		Files.writeString(dir.resolve("part.xsl"), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template name='part'>!</xsl:template></xsl:stylesheet>");
		Files.writeString(dir.resolve("main.xsl"), "<?xml version='1.0' encoding='ISO-8859-1'?>"
				+ "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:include href='part.xsl'/><xsl:output method='text'/>"
				+ "<xsl:template match='/'>caf\u00e9<xsl:call-template name='part'/></xsl:template></xsl:stylesheet>",
				StandardCharsets.ISO_8859_1);
		// main.xsl is stored in ISO-8859-1, so é survives only if XSLTTemplate reads the file by
		// its declared encoding. The include is found only if href resolves against main.xsl's own
		// directory.
		Templates t = (Templates) new XSLTTemplate(dir.resolve("main.xsl").toFile()).getTemplate();
		StringWriter out = new StringWriter();
		t.newTransformer().transform(new StreamSource(new StringReader("<a/>")), new StreamResult(out));
		assertEquals("caf\u00e9!", out.toString());
	}

	@Test
	public void text() throws Exception {
		ESIWriterDescriptor d = descriptor("type='TEXT'");
		String out = write(d);
		assertEquals("text/plain", d.getContentType());
		// Text output puts a tab between the columns of a row.
		assertEquals(true, out.contains("1\tAn") && out.contains("2\tBinh"), out);
	}

	@Test
	public void textKeepsLongNamesNumbersAndCharactersWhole() throws Exception {
		// A result name longer than a line, nine-digit numbers in a result set and in a single row,
		// and text whose three-byte characters reach the 80-column wrap.
		String t = "\u1EC5".repeat(40);
		ESIWriterDescriptor d = descriptor("type='TEXT'");
		// The 90-character name is longer than an 80-column line, and 40 characters of three UTF-8
		// bytes each make 120 bytes, enough to cross the wrap.
		String out = write(d, "n".repeat(90), "SELECT 123456789 AS big, '" + t + "' AS t");
		// A replacement character would mean a multi-byte character was cut at a wrap.
		assertFalse(out.contains("\uFFFD"), out);
		// With the newlines removed, the nine digits must still be followed by a space and the
		// whole text, so neither the number nor any character was split.
		assertTrue(out.replace("\n", "").contains("123456789 " + t), out);
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		// The same check for a row written directly, without a JDBC result set.
		try (ESIWriter w = d.newWriter(rows)) {
			w.beginResultSet("rows", false);
			w.writeResultSetRow("rows", new String[] {"big", "t"}, null,
					ESIValue.buildValue("int", "123456789"), ESIValue.buildValue("string", "x"));
			w.endResultSet("rows");
		}
		assertTrue(rows.toString("UTF-8").contains("123456789 x"), rows.toString("UTF-8"));
	}
}
