/*
 * Serves static values written in XML elements. Each one is parsed once when it is registered and
 * then cached, and getValueSet ignores its source and returns the cache.
 */
package vn.zenderix.DBTools;

import java.util.Map;

import org.w3c.dom.Element;

public class ESIVSetElementReader extends ESIVSetReader {

	@Override
	public String getSourceType() {
		return "static";
	}

	@Override
	public ESIValueParse newSource(String name, Element elm) throws ESIException {
		// Elements without a source attribute are accepted.
		if(elm.hasAttribute("source") && !elm.getAttribute("source").equals("static"))
			return null;
		ESIValueParseXML source = new ESIValueParseXML(elm);
		setCachable(name);
		setCacheValue(name, source.getValue());
		return source;
	}

	@Override
	public ESIVSet getValueSet(Object source, Map<String, ESIException> parseExceptions) {
		return cachedValues;
	}

}
