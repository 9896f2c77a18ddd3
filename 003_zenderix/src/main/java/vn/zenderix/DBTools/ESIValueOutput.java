/*
 * Converts ESIValue instances to a destination type and renders them as text using a configured
 * format and optional case change. Type, array flag and format come from constructor arguments or
 * from an XML element's attributes. valueOutput is the single rendering path: castValue uses it
 * for array-to-string casts, per-item array casts and the string reparse path. castValueArray
 * applies castValue to each item in turn.
 */
package vn.zenderix.DBTools;

import org.w3c.dom.Element;

/** ESIValueOutput - A parse definition for {@link ESIValue} with output format */
public class ESIValueOutput extends ESIBaseType {
	/**
	 * Passed to ESIValue.toString(String) by valueOutput and to _parse when castValue reparses a
	 * string source; when no format is given, getDefaultFormat() supplies it.
	 */
	protected final String outputFormat;
	protected boolean toUpper = false;
	protected boolean toLower = false;

	public ESIValueOutput(String type) {
		super(type);
		outputFormat = getDefaultFormat();
	}

	public ESIValueOutput(String type, boolean is_array) {
		super(type, is_array);
		outputFormat = getDefaultFormat();
	}
	
	public ESIValueOutput(ESIBaseType base) {
		super(base.type, base.is_array);
		outputFormat = getDefaultFormat();
	}
	
	public ESIValueOutput(ESIBaseType base, String format) {
		super(base.type, base.is_array);
		outputFormat = format;
	}
	
	public ESIValueOutput(String type, String format) {
		super(type);
		outputFormat = format;
	}

	public ESIValueOutput(Element e) throws ESIException {
		// An element without a type attribute is treated as "string"; "outputFormat" wins over
		// "format" when both are present.
		super(e.hasAttribute("type")?e.getAttribute("type"):"string");
		
		if(e.hasAttribute("outputFormat"))
			outputFormat = e.getAttribute("outputFormat");
		else if(e.hasAttribute("format"))
			outputFormat = e.getAttribute("format");
		else
			outputFormat = getDefaultFormat();
		
		// Only the exact values "yes", "true" or "1" turn a flag on; any other value, "TRUE"
		// included, sets it to false, and a missing attribute leaves the default false.
		if(e.hasAttribute("toUpper"))
			setToUpper(e.getAttribute("toUpper").equals("yes")
					|| e.getAttribute("toUpper").equals("true")
					|| e.getAttribute("toUpper").equals("1"));
		
		if(e.hasAttribute("toLower"))
			setToLower(e.getAttribute("toLower").equals("yes")
					|| e.getAttribute("toLower").equals("true")
					|| e.getAttribute("toLower").equals("1"));
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ESIValueOutput(");
		if(outputFormat != null)
			sb.append("@format=").append(outputFormat);
		
		if(toUpper)
			sb.append("@upper");
		else if(toLower)
			sb.append("@lower");
		
		return sb.append(")/").append(super.toString()).toString();
	}
	
	public String getOutputFormat() {
		return outputFormat;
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
	 * Cast {@link ESIValueArray} to {@link ESIValueArray}
	 * @param val	{@link ESIValueArray} to origin cast
	 */
	public ESIValueArray castValueArray(ESIValueArray val) throws ESIException {
		ESIValueArray out = new ESIValueArray(type);
		for(int i=0;i<val.size();i++) {
			out.addArrayValue(castValue(val.getItem(i)));
		}
		return out;
	}
	
	/**
	 * Cast {@link ESIValue} array to {@link ESIValueArray}.
	 * <br/>this(val) ==> destination's type.
	 * @throws ESIException if the value is not an array
	 */
	public ESIValueArray castValueArray(ESIValue val) throws ESIException {
		if(!val.isArray())
			throw new ESIException("Value is not array and can not cast.");
		
		return castValueArray(ESIValueArray.fromValue(val));
	}

	/**
	 * Cast an {@link ESIValue} to {@link ESIValue} with this destination object.
	 * @param val	the origin value
	 * @return destination's {@link ESIValue}
	 * @throws ESIException if the value can not be cast
	 */
	public ESIValue castValue(ESIValue val) throws ESIException {
		// Same type and same array flag returns the input instance itself, with no conversion.
		if(val.getType().equals(type) && val.is_array == is_array)
			return val;
		
		if(val.isArray()) {
			if(!isArray()) {
				// An array can only collapse into a single string value: the whole array is
				// rendered once through valueOutput.
				if(isType("string") || isType("nstring")) {
					return ESIValue.newInstance(type, valueOutput(val));
				}else
					throw new ESIException("Array cast to non-array, only destination's 'string' or 'nstring' type supported!");
			}
			
			// The index is declared outside the try so the error message can name the item that
			// failed.
			int i = 0;
			try {
				ESIValueArray a = new ESIValueArray(type);
				int size = ESIValueArray.fromValue(val).size();
				for(;i<size;i++) {
					ESIValue v = val.getArrayItem(i);
					// Each non-null item passes through valueOutput, so format and case settings
					// apply to every element; null items are added as null strings to keep
					// positions.
					if(v != null)
						a.addArrayValue(valueOutput(v));
					else {
						a.addArrayValue((String)null);
					}
				}
				return new ESIValue(type, true, a.toObjectArray());
			}catch(ESIException e) {
				throw new ESIException("Can not cast array of '"+type+"' - value["+i+"] to "+getType()+":"+e.getMessage());
			}
		}

		// Non-string sources are converted by target type family; string sources skip to the
		// reparse at the end.
		if(!(val.isType("string") || val.isType("nstring"))) {
			switch(getType()) {
			case "string": case "nstring": 
				return ESIValue.newInstance(type, valueOutput(val));
	
			case "datetime": case "date": case "time": case "timestamp":
				if(val.isNumber() || val.isDateOrTime()) {
					return ESIValue.buildValue(type, val.getLong());
				}
				break;
				
			// A boolean source becomes 1 or 0, e.g. true is built with buildValue(type, 1L).
			case "float":
				if(val.isNumber() || val.isDateOrTime())
					return ESIValue.newInstance(type, val.getFloat());
				else if(val.getType().equals("boolean"))
					return ESIValue.buildValue(type, val.isTrue()?1L:0L);
				break;
				
			case "number": case "decimal":
				// Integers and temporals go through getLong, e.g. int 5 becomes buildValue(type,
				// 5L); other numbers go through getDecimal so a value like 2.5 keeps its fraction.
				if(val.isInteger() || val.isDateOrTime())
					return ESIValue.buildValue(type, val.getLong());
				else if(val.isNumber())
					return ESIValue.newInstance(type, val.getDecimal());
				else if(val.getType().equals("boolean"))
					return ESIValue.buildValue(type, val.isTrue()?1L:0L);
				break;
			
			case "double":
				if(val.isNumber() || val.isDateOrTime())
					return ESIValue.newInstance(type, val.getDouble());
				else if(val.getType().equals("boolean"))
					return ESIValue.buildValue(type, val.isTrue()?1L:0L);
				break;
				
			case "long": case "int": case "short": case "byte":
				if(val.isNumber() || val.isDateOrTime())
					return ESIValue.buildValue(type, val.getLong());
				else if(val.getType().equals("boolean"))
					return ESIValue.buildValue(type, val.isTrue()?1L:0L);
				break;
				
			// Any non-string source can become a boolean, using the source's isTrue.
			case "boolean":
				return ESIValue.newInstance(type, val.isTrue());
			}
			// Reached when a case breaks without returning or the target type is not listed, e.g.
			// a boolean cast to date.
			throw new ESIException("Can not cast '"+val.getType()+"'"
					+(val.isArray()?"[]":"")
					+" to "+type+(isArray()?"[]":""));
		}
		// A string source is rendered with format and case applied, then reparsed into the target
		// type with outputFormat and trimming enabled.
		return ESIValue.newInstance(type, ESIValue._parse(type, valueOutput(val), outputFormat, true));
	}

	/**
	 * return a processed string of Value with {@link #outputFormat} in configuration.
	 * @return string value by standard format of ESIValue, with {@link ESIValue#toString(String)} use format={@link #getOutputFormat()}
	 */
	public String valueOutput(ESIValue val) {
		// Returns Java null rather than the empty string that ESIValueNULL.toString gives, so
		// callers must handle null.
		if(val == null || val.isNull())
			return null;

		String s = val.toString(outputFormat);
			
		if(toLower)
			return s.toLowerCase();
		else if(toUpper)
			return s.toUpperCase();
		else
			return s;
	}
}
