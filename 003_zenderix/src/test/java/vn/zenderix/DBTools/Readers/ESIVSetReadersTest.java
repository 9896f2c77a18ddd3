package vn.zenderix.DBTools.Readers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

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

	static ESIVSet read(ESIVSetReader reader, Object source) throws ESIException {
		Map<String, ESIException> errors = new HashMap<>();
		ESIVSet set = reader.getValueSet(source, errors);
		assertEquals("{}", errors.toString());
		return set;
	}

	/**
	 * Header source: a role flag comes from the server's role check (false without the role), never
	 * from a request header of the same name; the secure flag is stored under its reserved name.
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
		ESIVSet set = read(new ESIVSetServletHeaderSource(parsers("request", "string", "authentication", "string",
				"is-role-admin", "boolean", "is.role.admin", "boolean", "X-Token", "string")), request(answers));
		assertFalse(set.get("is-role-admin").getBoolean(), set.toString());
		assertFalse(set.contains("is.role.admin"));
		assertEquals("abc", set.get("X-Token").toString());
		assertEquals("an", set.get("username").toString());
		assertTrue(set.get("secure").getBoolean());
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
	}
}
