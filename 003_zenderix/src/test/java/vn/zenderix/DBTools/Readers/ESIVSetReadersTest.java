package vn.zenderix.DBTools.Readers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.json.Json;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIVSetReader;
import vn.zenderix.DBTools.ESIValueParse;

/**
 * The value-set readers as the REST servlet builds them (parsers of the statement's params, the
 * action's input-wrap as a property) and as a configuration declares them, on plain input.
 */
public class ESIVSetReadersTest {

	static Map<String, ESIValueParse> parsers(String... nameTypes) {
		Map<String, ESIValueParse> m = new LinkedHashMap<>();
		for (int i = 0; i < nameTypes.length; i += 2) {
			String t = nameTypes[i + 1];
			m.put(nameTypes[i], t.endsWith("[]") ? new ESIValueParse(t.substring(0, t.length() - 2), true) : new ESIValueParse(t));
		}
		return m;
	}

	/** A request whose answers come from the map (method name, or method name and argument). */
	static HttpServletRequest request(Map<String, Object> answers) {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> {
					Object a = answers.get(args != null && args.length == 1 ? m.getName() + ":" + args[0] : m.getName());
					if (a != null || !m.getReturnType().isPrimitive())
						return a;
					return m.getReturnType() == boolean.class ? Boolean.FALSE : (Object) 0;
				});
	}

	/** Adds each element of the configuration, as a value-source configuration declares them. */
	static <R extends ESIVSetReader> R config(R reader, String elements) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<params>" + elements + "</params>"))).getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			reader.configAdd((Element) nodes.item(i));
		return reader;
	}

	static ESIVSet read(ESIVSetReader reader, Object source) throws ESIException {
		Map<String, ESIException> errors = new HashMap<>();
		ESIVSet set = reader.getValueSet(source, errors);
		assertEquals("{}", errors.toString());
		return set;
	}

	/**
	 * Header source: a role flag comes from the server's role check (false without the role), never
	 * from a request header of the same name; the secure flag is stored under its reserved name; a
	 * declared locale group is read.
	 */
	@Test
	public void headerRolesComeFromTheServerAndSecureKeepsItsName() throws Exception {
		Map<String, Object> answers = new HashMap<>();
		answers.put("getAuthType", "BASIC");
		answers.put("getRemoteUser", "an");
		answers.put("isSecure", true);
		answers.put("getRequestURL", new StringBuffer("https://h/api/x"));
		answers.put("getHeader:is-role-admin", "true");
		answers.put("getHeader:is.role.admin", "true");
		answers.put("getHeader:X-Token", "abc");
		answers.put("getLocale", new Locale("vi", "VN"));
		answers.put("getLocales", Collections.enumeration(Arrays.asList(new Locale("vi", "VN"), Locale.ENGLISH)));
		ESIVSet set = read(config(new ESIVSetServletHeaderSource(), "<p name='request'/><p name='authentication'/><p name='locale'/>"
				+ "<p name='is-role-admin' type='boolean'/><p name='is.role.admin' type='boolean'/><p name='X-Token'/>"), request(answers));
		assertFalse(set.get("is-role-admin").getBoolean(), set.toString());
		assertFalse(set.contains("is.role.admin"));
		assertEquals("abc", set.get("X-Token").toString());
		assertEquals("an", set.get("username").toString());
		assertTrue(set.get("secure").getBoolean());
		assertEquals("vi_VN,en", set.get("locales").toString());
	}

	/** Request parameters: a multi-valued field sent once, under its bracketed name only. */
	@Test
	public void requestParamKeepsOneValueUnderTheBracketedName() throws Exception {
		Map<String, Object> answers = new HashMap<>();
		answers.put("getParameter:ids[]", "7");
		answers.put("getParameterValues:ids[]", new String[] { "7" });
		ESIVSet set = read(new ESIVSetServletRequestParamSource(parsers("ids", "int[]")), request(answers));
		assertEquals("7", set.get("ids").toString());
	}

	/** JSON object: strings of an array, declared or guessed, are stored without their quotes. */
	@Test
	public void jsonObjectArrayOfStrings() throws Exception {
		Object obj = Json.createReader(new StringReader("{\"tags\":[\"a\",\"b\"]}")).readObject();
		assertEquals("a,b", read(new ESIVSetJsonObjectSource(parsers("tags", "string[]")), obj).get("tags").toString());
		assertEquals("a,b", read(new ESIVSetJsonObjectSource(parsers()), obj).get("tags").toString());
	}

	/**
	 * JSON bulk (POST of application/json to a bulk statement): records under a two-segment
	 * input-wrap, and records of a root array without input-wrap.
	 */
	@Test
	public void jsonBulkRecordsUnderNestedKeyOrRootArray() throws Exception {
		String[][] cases = { { "data.persons", "{\"data\":{\"count\":2,\"persons\":[{\"id\":1,\"name\":\"An\"},{\"id\":2,\"name\":\"Binh\"}]}}" },
				{ null, "[{\"id\":1,\"name\":\"An\"},{\"id\":2,\"name\":\"Binh\"}]" } };
		for (String[] c : cases) {
			ESIVSetReader bulk = ESIVSetJsonStreamBulkSource.newInstance(parsers("id", "int", "name", "string"));
			if (c[0] != null)
				bulk.setProperty("bulk-key", c[0]);
			ByteArrayInputStream in = new ByteArrayInputStream(c[1].getBytes(StandardCharsets.UTF_8));
			assertEquals("An", read(bulk, in).get("name").toString(), c[1]);
			assertEquals("2", read(bulk, in).get("id").toString());
			assertNull(read(bulk, in));
		}
	}

	/** JSON body: a field mapped by an indexed path past the first object of an array. */
	@Test
	public void jsonStreamIndexedPathPastTheFirstObject() throws Exception {
		ESIVSet set = read(ESIVSetJsonStreamSource.newInstance(parsers("$.pets[0].name", "string", "$.pets[1].name", "string")),
				new ByteArrayInputStream("{\"pets\":[{\"name\":\"Rex\"},{\"name\":\"Tom\"}]}".getBytes(StandardCharsets.UTF_8)));
		assertEquals("Rex", set.get("$.pets[0].name").toString());
		assertEquals("Tom", set.get("$.pets[1].name").toString());
	}

	/** Text lines with nested_array: fields before, between and after two bracketed arrays. */
	@Test
	public void textNestedArraysAmongFields() throws Exception {
		ESIVSetTextStreamReader text = new ESIVSetTextStreamReader();
		for (Map.Entry<String, ESIValueParse> e : parsers("a", "string", "ids", "int[]", "b", "string", "more", "int[]", "c", "string").entrySet())
			text.sourceAdd(e.getKey(), e.getValue());
		text.setProperty("nested_array", "true");
		ESIVSet set = read(text, new ByteArrayInputStream("x,[1,2],y,[3],z\n".getBytes(StandardCharsets.UTF_8)));
		assertEquals("x|1,2|y|3|z", set.get("a") + "|" + set.get("ids") + "|" + set.get("b") + "|" + set.get("more") + "|" + set.get("c"));
	}

	/**
	 * XML body: an array ends at a sibling of another name, and a value element with a child
	 * element keeps its own text.
	 */
	@Test
	public void xmlArrayEndsAtOtherSiblingAndValueWithChild() throws Exception {
		ESIVSet set = read(ESIVSetXmlStreamSource.newInstance(parsers("item", "string[]", "name", "string")),
				"<r><item>1</item><item>2</item><other>x</other><name><i/>An</name></r>");
		assertEquals("1,2", set.get("item").toString());
		assertEquals("An", set.get("name").toString());
		set = read(ESIVSetXmlStreamSource.newInstance(parsers("addr", "string", "name", "string", "tag", "string[]")),
				"<r><addr>Hanoi<name>X</name></addr><tag>a<i>b</i></tag><tag>c</tag></r>");
		assertEquals("Hanoi", set.get("addr").toString());
		assertFalse(set.contains("name"));
		assertEquals("a,c", set.get("tag").toString());
	}

	/** XML body of an action with input-wrap (the key is given without a leading slash). */
	@Test
	public void xmlUnderAnInputWrap() throws Exception {
		ESIVSetReader xml = ESIVSetXmlStreamSource.newInstance(parsers("name", "string"));
		xml.setProperty("data_key", "person");
		assertEquals("An", read(xml, "<person><name>An</name></person>").get("name").toString());
	}
}
