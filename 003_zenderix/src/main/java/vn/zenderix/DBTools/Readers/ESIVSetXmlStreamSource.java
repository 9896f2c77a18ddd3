/*
 * Parses XML with SAX into one ESIVSet, keeping only values whose element name, attribute name or
 * element path is a key of nameSource. MyHandler tracks the open element names in currPath. While
 * a value is being captured, it holds that value's key, path, depth, text buffer and, for array
 * keys, the array being filled. endElement turns the buffered text into a value. Each getValueSet
 * call builds a new parser and handler, so nothing carries over between calls.
 */
package vn.zenderix.DBTools.Readers;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIVSetReader;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.ESIValueParse;

/**
 * Class ESIVSetXmlStreamSource
 * Đọc dữ liệu dạng lỏng lẻo từ XML.
 * Lọc lấy các cặp tên-dữ liệu dựa trên từ điển cho sẵn
 */
public class ESIVSetXmlStreamSource extends ESIVSetReader {

	public static final String VSOURCE_SERIALIZED_XML = "SerializedXMLStream";

	public static final String PROP_WRAPPED_PATH = "wrapped-key";

	/**
	 * Wrapper path, set through either "data_key" or "wrapped-key"; null or empty means no
	 * wrapper.
	 */
	private String insideKey = null;

	public static ESIVSetXmlStreamSource newInstance(Map<String, ? extends ESIValueParse> parses) throws ESIException {
		ESIVSetXmlStreamSource source = new ESIVSetXmlStreamSource();
		for (Map.Entry<String, ? extends ESIValueParse> e: parses.entrySet()) {
			source.sourceAdd(e.getKey(), e.getValue());
		}
		return source;
	}

	@Override
	public void setProperty(String name, String value) {
		switch (name) {
			case "data_key":
			case PROP_WRAPPED_PATH:
				insideKey = value;
				break;
			default:
				super.setProperty(name, value);
				break;
		}
	}

	@Override
	public String getSourceType() {
		return VSOURCE_SERIALIZED_XML;
	}

	@Override
	protected ESIValueParse newSource(String name, Element elm) throws ESIException {
		return new ESIValueParse(elm);
	}

	private static class MyHandler extends DefaultHandler {

		private final ESIVSet data;
		private final Map<String, ESIValueParse> nameSource;
		private final Map<String, ESIException> parseExceptions;

		private String[] insideKey;

		private ESIValueParse valParse = null;

		private String valKey = null;
		private String[] valPath = null;
		private StringBuilder valSb = null;
		private ESIValueArray valArray = null;

		/**
		 * -1 means nothing is being captured; level counts open elements, so the root element is
		 * at level 1.
		 */
		private int targetLevel = -1;
		private int pathStart = 0;
		private int level = 0;
		/**
		 * Only 20 slots, so names below level 19 are not recorded.
		 */
		private String[] currPath;

		public MyHandler(ESIVSet data, Map<String, ESIValueParse> nameSource, Map<String, ESIException> parseExceptions, String insideKey) {
			this.data = data;
			this.nameSource = nameSource;
			this.parseExceptions = parseExceptions;
			if (insideKey == null || insideKey.isEmpty()) {
				this.insideKey = null;
			} else {
				// A wrapper key such as /a/b splits into ["", "a", "b"], which lines up with
				// currPath, whose slot 0 is the empty string; pathStart then becomes 3. A key
				// without the leading slash (a REST input-wrap such as a/b) is taken from the root.
				this.insideKey = (insideKey.startsWith("/") ? insideKey : "/" + insideKey).split("/", 20);
				pathStart = this.insideKey.length;
			}
			currPath = new String[20];
			currPath[0] = "";
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			String k = localName != null && !localName.isEmpty() ? localName : qName;
			++level;
			if (currPath.length > level) {
				currPath[level] = k;
			}

			if (insideKey != null) {
				// Example with the wrapper ["", "a", "b"]: at <a> the two-slot prefix cannot equal
				// the three-slot key, but at <b> it does, and insideKey is cleared. It is never
				// set again, so every later element is examined, including those after the wrapper
				// closes.
				if (Arrays.equals(insideKey, Arrays.copyOf(currPath, Math.min(level+1, insideKey.length)))) {
					insideKey = null;
				}
				return;
			}

			// An element inside a captured one is not captured itself; its text is skipped.
			if (valPath != null && level > targetLevel) {
				return;
			}
			// While an array is being filled, a sibling with the captured name continues it. A
			// sibling with another name at targetLevel first stores the finished array.
			if (valPath != null && valPath.length > level) {
				if (!valPath[level].equals(k) && valArray != null && level == targetLevel) {
					data.putValue(valKey, valArray.toValue());
					valKey = null;
					valPath = null;
					valArray = null;
					valParse = null;
					targetLevel = -1;
				} else if (valPath[level].equals(k)) {
					return;
				}
			}

			// Root attributes are never read. Other attributes matching a non-array key are stored
			// directly; a parse error aborts parsing when parseExceptions is null and is recorded
			// otherwise.
			if (level > 1) {
				ESIValueParse p;
				ESIValue v;
				for (int i = 0; i < attributes.getLength(); ++i) {
					String ka = attributes.getLocalName(i);
					if (ka == null || ka.isEmpty()) {
						ka = attributes.getQName(i);
					}
					p = nameSource.get(ka);
					if (p != null && !p.isArray()) {
						try {
							v = p.parseValue(attributes.getValue(i));
							data.putValue(ka, v);
						} catch (ESIException e) {
							if (parseExceptions == null) throw new SAXException("error on parsing <" + k + " " + ka + "=\"..\">", e);
							parseExceptions.put(ka, e);
						}
					}
				}

				if (nameSource.containsKey(k)) {
					// The first occurrence wins: once a key holds a value, later elements with
					// that name are not captured.
					if (data.contains(k)) {
						return;
					}
					//start to catch
					targetLevel = level;
					valKey = k;
					valPath = Arrays.copyOf(currPath, level + 1);
					p = nameSource.get(k);
					if (p.isArray()) {
						// Array items are parsed one by one with a new parser built from the
						// array's type and its empty, format, trim and case settings, with
						// ignoreEmpty turned off.
						ESIValueParse np = new ESIValueParse(p.getType(), false);
						np.setIgnoreEmpty(false);
						np.setEmptyIsNull(p.isEmptyIsNull());
						np.setParseFormat(p.getParseFormat());
						np.setTrimSpace(p.isTrimSpace());
						np.setToLower(p.isToLower());
						np.setToUpper(p.isToUpper());
						valParse = np;
						valArray = new ESIValueArray(p.getType());
					} else {
						valParse = p;
					}

				} else {
					// Example for <root><x><y>: the full path "/root/x/y" is tried first. With
					// wrapper /a/b, the element /a/b/c/d is then tried as "/c/d". Without a
					// wrapper, the fallback is "$.x.y", which drops the root.
					String path = Arrays.stream(currPath, 0, level+1).filter(e -> e != null).collect(Collectors.joining("/"));
					if (!nameSource.containsKey(path)) {
						if (pathStart > 0 && currPath.length > pathStart) {
							path = '/' + Arrays.stream(currPath, pathStart, level+1).filter(e -> e != null).collect(Collectors.joining("/"));
						} else {
							if (level >= 2) {
								path = "$." + Arrays.stream(currPath, 2, level+1).filter(e -> e != null).collect(Collectors.joining("."));
							}
						}
						if (!nameSource.containsKey(path)) {
							return;
						}
					}
					if (data.contains(path)) {
						return;
					}
					//start to catch
					targetLevel = level;
					valKey = path;
					valPath = Arrays.copyOf(currPath, level + 1);
					// A capture by name starts with no buffer, so an element without text becomes
					// a NULL value. A capture by path starts with an empty buffer, so such an
					// element is parsed from "".
					valSb = new StringBuilder();
					p = nameSource.get(path);
					if (p.isArray()) {
						ESIValueParse np = new ESIValueParse(p.getType(), false);
						np.setIgnoreEmpty(false);
						np.setEmptyIsNull(p.isEmptyIsNull());
						np.setParseFormat(p.getParseFormat());
						np.setTrimSpace(p.isTrimSpace());
						np.setToLower(p.isToLower());
						np.setToUpper(p.isToUpper());
						valParse = np;
						valArray = new ESIValueArray(p.getType());
					} else {
						valParse = p;
					}
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			String k = localName != null && !localName.isEmpty() ? localName : qName;

			// Acts only at or above the captured depth, so end tags inside the captured element
			// are ignored. Example: for <list><item>1</item><item>2</item></list>, each </item>
			// adds a parsed item, and </list>, being above targetLevel, stores the array under
			// "item".
			if (valPath != null && valPath.length > level) {
				try {
					ESIValue val = valSb != null ? valParse.parseValue(valSb.toString()) :
							ESIValue.buildNULLValue(valParse.getType(), valParse.isArray());
					valSb = null;
					if (valArray != null) {
						if (level == targetLevel && valPath[level].equals(k)) {
							valArray.addArrayValue(val);
						} else if (level < targetLevel){
							data.putValue(valKey, valArray.toValue());
							valKey = null;
							valPath = null;
							valArray = null;
							valParse = null;
							targetLevel = -1;
						}
					} else {
						if (valPath[level].equals(k)) {
							data.putValue(valKey, val);
							valKey = null;
							valPath = null;
							valParse = null;
							targetLevel = -1;
						}
					}
				} catch (ESIException e) {
					if (parseExceptions == null) throw new SAXException("error on parsing text \"" + valKey + "\"", e);
					parseExceptions.put(valKey, e);
				}
			}
			currPath[level] = null;
			--level;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			// SAX may split one text node across several calls, hence the appending. Text of
			// nested children is not at targetLevel and is skipped.
			if (valParse != null && level == targetLevel) {
				if (valSb == null) {
					valSb = new StringBuilder();
				}
				valSb.append(ch, start, length);
			}
		}
	}


	@Override
	public ESIVSet getValueSet(Object source, Map<String, ESIException> parseExceptions) throws ESIException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// external entities and DTDs are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();

			ESIVSet data = new ESIVSet();
			MyHandler userhandler = new MyHandler(data, nameSource, parseExceptions, insideKey);

			// Accepts an InputStream, InputSource or File; any other object is parsed as XML text
			// from toString. Any failure, including a SAXException from the handler, becomes an
			// ESIException.
			if (source instanceof java.io.InputStream) {
				saxParser.parse((java.io.InputStream) source, userhandler);
			} else if (source instanceof InputSource) {
				saxParser.parse((InputSource) source, userhandler);
			} else if (source instanceof java.io.File) {
				saxParser.parse((java.io.File) source, userhandler);
			} else {
				saxParser.parse(new InputSource(new java.io.StringReader(source.toString())), userhandler);
			}

			return data;
		} catch (Exception e) {
			throw new ESIException("XML Stream Parsing failed", e);
		}
	}
}
