package vn.zenderix.DBTools;

import org.w3c.dom.Element;

/** A parse definition for {@link ESIValue} from {@link String} standard value to Data Base standard inside a XML file.<p/>
 * Use for easy get values in XML/HTML with parse format/data type to define here.<br/>
 * @implNote This will created from <code>&lt;xml&lt;field type=... parseFormat=... /f&gt;&lt;/xml&gt;</code> through {@link XMLValue} parse.
 * @see {@link #builtElm}, {@link #type}, {@link #parseFormat}
 * 
 */
public class ESIValueParseXML extends ESIValueParse {
	/**
	 * Kept so getValue() and getValue(String) read from the element that configured this
	 * definition.
	 */
	protected final Element builtElm;

	public ESIValueParseXML(Element elm) throws ESIException {
		super(elm);
		this.builtElm = elm;
	}
	
	/** get an {@link ESIValue} of this field
	 *  @param	attrName	the attribute of element
	 */
	public ESIValue getValue(String attrName) throws ESIException {
		// A missing attribute gives a typed null that keeps the array flag. An empty attribute
		// still goes through parseValue, so emptyIsNull decides.
		if(builtElm.hasAttribute(attrName))
			return parseValue(builtElm.getAttribute(attrName));
		else
			return ESIValueNULL.buildNULLValue(type, isArray());
	}

	/** get an {@link ESIValue} of this field
	 *  @param	elm	the element value to parse with {@link #type}
	 */
	public ESIValue getValue(Element elm) throws ESIException {
		// Only an element without children counts as null; otherwise the text of all descendants
		// is parsed.
		if(elm.hasChildNodes())
			return parseValue(elm.getTextContent());
		else
			return ESIValueNULL.buildNULLValue(type, isArray());
	}
	
	/** get an {@link ESIValue} of this {@link #builtElm}
	 */
	public ESIValue getValue() throws ESIException {
		if(builtElm.hasChildNodes())
			return parseValue(builtElm.getTextContent());
		else
			return ESIValueNULL.buildNULLValue(type, isArray());
	}
}
