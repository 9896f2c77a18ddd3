package vn.zenderix.DBTools;

import java.io.IOException;
import java.util.Arrays;

import org.w3c.dom.Element;

/** A parse definition for {@link ESIValue} from {@link String} standard value to Data Base standard.<p/>
 * Use for easy get values in XML/HTML with parse format/data type to define here.
 *
 */
public class ESIValueParse extends ESIBaseType {
	protected String parseFormat;
	protected boolean trimSpace=false;

	protected boolean toUpper=false;
	protected boolean toLower=false;

	/**
	 * ignoreEmpty drops empty array items before emptyIsNull is looked at; emptyIsNull also covers
	 * a whole empty scalar input.
	 */
	protected boolean emptyIsNull=false;
	protected boolean ignoreEmpty=false;

	public ESIValueParse(String type) {
		super(type);
		setParseFormat(getDefaultFormat());
	}

	public ESIValueParse(String type, boolean is_array) {
		super(type, is_array);
		setParseFormat(getDefaultFormat());
	}
	
	public ESIValueParse(ESIBaseType base) {
		super(base.type, base.is_array);
		setParseFormat(getDefaultFormat());
	}

	/**
	 * "parseFormat" wins over "format". A flag is set only by "yes", "true" or "1"; any other
	 * value clears it.
	 */
	public ESIValueParse(Element e) throws ESIException {
		super(e.hasAttribute("type")?e.getAttribute("type"):"string");
		if(e.hasAttribute("parseFormat"))
			setParseFormat(e.getAttribute("parseFormat"));
		else if(e.hasAttribute("format"))
			setParseFormat(e.getAttribute("format"));
		else
			setParseFormat(getDefaultFormat());
		
		if(e.hasAttribute("toUpper"))
			setToUpper(e.getAttribute("toUpper").equals("yes")
					|| e.getAttribute("toUpper").equals("true")
					|| e.getAttribute("toUpper").equals("1"));
		
		if(e.hasAttribute("toLower"))
			setToLower(e.getAttribute("toLower").equals("yes")
					|| e.getAttribute("toLower").equals("true")
					|| e.getAttribute("toLower").equals("1"));
		
		if(e.hasAttribute("trim"))
			setTrimSpace(e.getAttribute("trim").equals("yes")
					|| e.getAttribute("trim").equals("true")
					|| e.getAttribute("trim").equals("1"));
		
		if(e.hasAttribute("emptyIsNull"))
			setEmptyIsNull(e.getAttribute("emptyIsNull").equals("yes")
					|| e.getAttribute("emptyIsNull").equals("true")
					|| e.getAttribute("emptyIsNull").equals("1"));

		if(e.hasAttribute("ignoreEmpty"))
			setIgnoreEmpty(e.getAttribute("ignoreEmpty").equals("yes")
					|| e.getAttribute("ignoreEmpty").equals("true")
					|| e.getAttribute("ignoreEmpty").equals("1"));
	}

	/**
	 * The output reuses parseFormat, so a parsed value formats back the same way. Only the case
	 * flags are copied.
	 */
	public ESIValueOutput newOutput() {
		ESIValueOutput o = new ESIValueOutput(getType(), parseFormat);
		o.setToLower(toLower);
		o.setToUpper(toUpper);
		return o;
	}

	public String getParseFormat() {
		return parseFormat;
	}

	public void setParseFormat(String format) {
		this.parseFormat = format;
	}
	
	public boolean isToUpper() {
		return toUpper;
	}

	public void setToUpper(boolean toUpper) {
		this.toUpper = toUpper;
	}

	public boolean isToLower() {
		return toLower;
	}

	public void setToLower(boolean toLower) {
		this.toLower = toLower;
	}

	/**
	 * Use trim while parse {@link String} into ESIValue, on {@link ESIValueParse#parseValue(String)}
	 * @return	{@code true} if add trim operation
	 */
	public final boolean isTrimSpace() {
		return trimSpace;
	}

	/**
	 * Use trim while parse {@link String} into ESIValue, on {@link ESIValueParse#parseValue(String)}
	 * @param trim	{@code true} if add trim operation
	 */
	public final void setTrimSpace(boolean trim) {
		this.trimSpace = trim;
	}

	/**
	 * In {@link ESIValueParse#parseValue(String)}, return {@link ESIValueNULL} if value is empty.
	 */
	public boolean isEmptyIsNull() {
		return emptyIsNull;
	}

	/**
	 * In {@link ESIValueParse#parseValue(String)}, return {@link ESIValueNULL} if value is empty.
	 */
	public void setEmptyIsNull(boolean emptyIsNull) {
		this.emptyIsNull = emptyIsNull;
	}

	/**
	 * In {@link ESIValueParse#parseValueArray(String)}, ignore null or empty items as if not appear.
	 */
	public boolean isIgnoreEmpty() {
		return ignoreEmpty;
	}

	/**
	 * In {@link ESIValueParse#parseValueArray(String)}, ignore null or empty items as if not appear.
	 */
	public void setIgnoreEmpty(boolean ignoreEmpty) {
		this.ignoreEmpty = ignoreEmpty;
	}

	/**
	 * parse an null value from this type definition.
	 */
	public ESIValue parseValue() { return ESIValueNULL.buildNULLValue(type, isArray()); }

	/** 
	 * parse string into {@link ESIValue} by parse format<br/>
	 * 	<ul>Attribute define on this class will be checked:
	 *  	<li>{@link #parseFormat} as parseFormat parameter</li>
	 *  	<li>{@link #trimSpace} with check of STRING object</li>
	 *  	<li>{@link #type} as type<br/>
	 *  	<ul>support <code>number</code> type if (isNumber() method return true, not STRING):
	 *  		<li><code>float, double, int, long, short, byte, timestamp</code>,</li>
	 *  		<li><code>date, datetime, time</code>.</li></ul></li>
	 *  </ul> 
	 * @param	val	input string, parsed and casted to ESIValue
	 * @return	an {@link ESIValue}
	 */
	public ESIValue parseValue(String val) throws ESIException {
		// A null input gives a scalar null, even when this definition is an array.
		if(val == null)
			return ESIValue.buildNULLValue(type);
		
		ESIValue r;
		if(isArray()) {
			ESIValueArray a = parseValueArray(val);
			if(a != null)
				r = new ESIValue(type, true, a.toObjectArray());
			else
				r = ESIValueNULL.buildNULLValue(type, isArray());
		} else if(val.isEmpty() && emptyIsNull) {
			r = ESIValue.buildNULLValue(type);
		} else {
			// LOBs load from a one-element array; the flag passed is true only for "clob".
			if(ESIValue.isLOB(type)) {
				try {
					r = ESIValueLOB.loadLOB(new String[] {val}, parseFormat, type.equals("clob"));
				} catch (IOException e) {
					throw new ESIException("LOB parse failed: "+e.getMessage(), e);
				}
			}else
				r = ESIValue.newInstance(type, ESIValue._parse(type, val, parseFormat, trimSpace));
			// Case mapping applies only to scalar results; toLower wins.
			if(toLower)
				return r.toLowerCase();
			else if(toUpper)
				return r.toUpperCase();
		}
		return r;
	}

	/** 
	 * parse string array into {@link ESIValue} with first sub-item for type single value. 
	 * @param	valArray	input string array
	 * @return	an {@link ESIValue}
	 * @see ESIValueParse#parseValue(String)
	 */
	public ESIValue parseValue(String[] valArray) throws ESIException {
		ESIValueArray a = null;
		if(valArray != null) {
			if(isArray())
				a = parseValueArray(valArray);
			else if(valArray.length > 0) {
				// LOBs load all elements; string types join them the way Arrays.toString does,
				// brackets removed: {"a","b"} becomes "a, b".
				if(type.equals("string") || type.equals("nstring") || ESIValue.isLOB(type)) {
					if(ESIValue.isLOB(type)) {
						try {
							return ESIValueLOB.loadLOB(valArray, parseFormat, type.equals("clob"));
						} catch (IOException e) {
							throw new ESIException("LOB parse failed: "+e.getMessage(), e);
						}
					}else {
						String val = Arrays.toString(valArray);
						// Use string parser
						return parseValue(val.substring(1, val.length()-1));
					}
				}else
					// use value parser
					return parseValue(valArray[0]);
			}
		}
		// A null array, or an empty array for a scalar definition, gives a scalar null.
		if(a != null) {
			ESIValue r = a.toValue();
		
			if(toLower)
				return r.toLowerCase();
			else if(toUpper)
				return r.toUpperCase();
			else
				return r;
		} else
			return ESIValue.buildNULLValue(type);
	}

	/** 
	 * parse string into array {@link ESIValue} by parse format with array support
	 * @param	val	input string, parsed and casted to ESIValue
	 * @return	an {@link ESIValueArray}
	 * @see ESIValueParse#parseValue(String)
	 */
	public ESIValueArray parseValueArray(String val) throws ESIException {
		if(val == null)
			return null;
		
		// Outer brackets are stripped so Arrays.toString output parses back: "[1, 2]" splits to
		// "1" and " 2". split drops trailing empty parts, so "1,2," gives two items.
		if(val.startsWith("[") && val.endsWith("]"))
			val = val.substring(1, val.length()-1);
		return parseValueArray(val.split(","));
	}

	/** 
	 * parse string array into array {@link ESIValue} by parse format with array support
	 * @param	valArray	input string array, parsed and casted to ESIValue
	 * @return	an {@link ESIValueArray}
	 * @see ESIValueParse#parseValue(String)
	 */
	public ESIValueArray parseValueArray(String[] valArray) throws ESIException {
		if(valArray == null)
			return null;
		
		ESIValueArray a = new ESIValueArray(type);
		for(String v: valArray) {
			// Strings keep "" unless emptyIsNull is set; for any other type an empty or null item
			// is always null.
			if(v == null || v.isEmpty()) {
				if(!ignoreEmpty) {
					if(type.equals("string") || type.equals("nstring")) {
						if(v == null || emptyIsNull)
							a.addArrayValue(ESIValue.buildNULLValue(type));
						else
							a.addArrayValue(ESIValue.buildValue(type, ""));
					} else
						a.addArrayValue(ESIValue.buildNULLValue(type));
				}
				continue;
			}
			// Trimming happens per item here, so an all-space item is not treated as empty.
			a.addArrayValue(ESIValue.buildValue(type, v, parseFormat, trimSpace));
		}
		return a;
	}
}
