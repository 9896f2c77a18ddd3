/*
 * Turns a JSON object into an ESIVSet of named values, collecting per-name parse failures in a
 * caller-supplied map instead of stopping. getValueSet can first step into one nested object named
 * by the "data_key" property. It then reads either the names that have configured parsers or, when
 * there are none, every key of the object. objectParse infers a parser from the JSON value type
 * when none is given, then dispatches on the parser's kind, with getFromNumber converting JSON
 * numbers. The insideKey and strictedType properties are read on each getValueSet call, so they
 * take effect only once set.
 */
package vn.zenderix.DBTools.Readers;

import java.util.Map;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.JsonValue.ValueType;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIVSetReader;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueNULL;
import vn.zenderix.DBTools.ESIValueParse;

/**
 * Reading APIs from a JSONObject source, key=value pairs of the root object will be used as name=value into ESIVSet.
 * 
 * The outside JSON data must be a object.
 * All sub-object or arrays of object (or array) will produce exception (of that attribute) into the exception map.
 * 
 *
 */
public class ESIVSetJsonObjectSource extends ESIVSetReader {
    public static final String VSOURCE_JSON_OBJECT = "JSONObject";
    
    /**
     * When true, a JSON object under a parser that is not array, number or boolean is rejected
     * instead of being parsed from its JSON text.
     */
    private boolean strictedType = false;
    /**
     * Name of a nested object to read instead of the root; null means the root object itself.
     */
    private String insideKey = null;
    
	/**
	 * Names not handled here go to the base class; Boolean.parseBoolean makes any "strict" value
	 * other than a case-insensitive "true" turn strict mode off.
	 */
	public void setProperty(String name, String value) {
		switch (name) {
		case "data_key" : insideKey = value; break;
		case "strict" : strictedType = Boolean.parseBoolean(value); break;
        default : super.setProperty(name, value); break;
		}
    }

    public ESIVSetJsonObjectSource(Map<String,ESIValueParse> parsers) throws ESIException { super(parsers); }
    
	/**
	 * @see ESIVSetReader#getValueSet(Object, Map)
	 */
	public ESIVSet getValueSet(Object source, Map<String,ESIException> parseExceptions) throws ESIException {
	    // A source that is not a JsonObject fails this cast with a ClassCastException.
	    JsonObject rootObj = (JsonObject) source;
	    // With javax.json a missing inside key gives null, so the method returns an empty set.
	    if (rootObj != null && insideKey != null) rootObj = rootObj.getJsonObject(insideKey);
	    ESIVSet set = new ESIVSet();
	    if (rootObj == null) return set;
	    
	    // With configured parsers, only those names are read, and a name absent from the JSON is
	    // still passed to putValue with the null that objectParse returns.
	    if (nameSource.size() > 0) {
	        for (String name : nameSource.keySet()) {
	            ESIValueParse parser = nameSource.get(name);
	            ESIValue v = null;
	            try {
	                v = objectParse(parser, rootObj, name);
	            } catch (ESIException e) {
                    // A failure for one name is stored under that name and the loop goes on;
                    // without a map the stack trace is printed and the name is skipped.
                    if (parseExceptions != null) parseExceptions.put(name,  e);
	                else e.printStackTrace();
	                continue;
                }
	            set.putValue(name, v);
	        }
	        return set;
	    }
	    
        // Without configured parsers, every key of the object is read and its parser is inferred
        // from its JSON type.
        for (String name : rootObj.keySet()) {
            ESIValue v = null;
            try {
                v = objectParse(null, rootObj, name);
            } catch (ESIException e) {
                if (parseExceptions != null) parseExceptions.put(name,  e);
                else e.printStackTrace();
                continue;
            }
            set.putValue(name, v);
        }
        return set;
	}
	
	
	public ESIValue objectParse(ESIValueParse parser, JsonObject rootObj, String name) throws ESIException {
        // A missing key gives null rather than an exception.
        if (!rootObj.containsKey(name)) return null;
        JsonValue jVal = rootObj.get(name);
        
        // Infers a parser: an array is scanned up to its first non-null scalar, so [null, 3, "a"]
        // becomes a decimal array, while an empty or all-null array becomes an nstring array; a
        // JSON null leaves parser null.
        if (parser == null) 
            if (jVal.getValueType().equals(ValueType.OBJECT)) 
                throw new ESIException(name, "ESIVSet does not support nested Object in root Object!");
            else if (jVal.getValueType().equals(ValueType.ARRAY)) {
                JsonArray jarray = rootObj.getJsonArray(name);
                String type = "nstring";
                for (int i = 0; i < jarray.size(); i++) {
                    ValueType jv = jarray.get(i).getValueType();
                    if (jv.equals(ValueType.OBJECT) || jv.equals(ValueType.ARRAY)) 
                        throw new ESIException(name, "ESIVSet does not support nested Object/Array in Array!");
                    else if (jv.equals(ValueType.STRING)) break;
                    else if (jv.equals(ValueType.TRUE) || jv.equals(ValueType.FALSE)) { type = "boolean"; break; }
                    else if (jv.equals(ValueType.NUMBER)) { type = "decimal"; break; }
                }
                parser = new ESIValueParse(type, true);
            } else if (jVal.getValueType().equals(ValueType.TRUE) || jVal.getValueType().equals(ValueType.FALSE))
                parser = new ESIValueParse("boolean");
            else if (jVal.getValueType().equals(ValueType.NUMBER))
                parser = new ESIValueParse("decimal");
            else if (!jVal.getValueType().equals(ValueType.NULL))
                parser = new ESIValueParse("nstring");
        
        ESIValue v = null;
        // A JSON null becomes a typed null, using "string" when no parser was given or inferred.
        if (jVal.getValueType().equals(ValueType.NULL)) {
            if (parser != null) v = ESIValueNULL.buildNULLValue(parser.getType());
            else v = ESIValueNULL.buildNULLValue("string");
        } else if (jVal.getValueType().equals(ValueType.STRING)) {
            // Strings always go through the parser's text parsing, whatever its kind, so "12"
            // under a number parser is parsed from text.
            v = parser.parseValue(((JsonString) jVal).getString());
        } else if (parser.isArray()) {
            if (jVal.getValueType().equals(ValueType.ARRAY)) {
                JsonArray array = (JsonArray) jVal;
                // Elements are turned into text: strings as is, nulls as null, others as their
                // JSON text, e.g. true as "true" and 2.5 as "2.5".
                String[] valArray = new String[array.size()];
                for (int i = 0; i < array.size(); i++) {
                    if (array.isNull(i)) valArray[i] = null;
                    else if (array.get(i).getValueType().equals(ValueType.STRING)) valArray[i] = array.getString(i);
                    else valArray[i] = array.get(i).toString();
                }
                v = parser.parseValue(valArray);
            } else if (!jVal.getValueType().equals(ValueType.NULL)) {
                // Nulls are handled above, so any scalar or object under an array parser ends
                // here.
                throw new ESIException(name, new StringBuilder("Invalid JSON Type '").append(jVal.getValueType()).append("', can not parse to an array!").toString());
            }
        } else if (parser.isNumber()) {
            // For number parsers, JSON true and false become "1" and "0".
            if (jVal.getValueType().equals(ValueType.NUMBER))
                v = getFromNumber(parser, (JsonNumber) jVal);
            else if (jVal.getValueType().equals(ValueType.STRING))
                v = parser.parseValue(((JsonString) jVal).getString());
            else if (jVal.getValueType().equals(ValueType.TRUE))
                v = parser.parseValue("1");
            else if (jVal.getValueType().equals(ValueType.FALSE))
                v = parser.parseValue("0");
            else throw new ESIException(name, new StringBuilder("Invalid JSON Type '").append(jVal.getValueType()).append("', can not parse as a number!").toString());
        } else if (parser.isType("boolean")) {
            if (jVal.getValueType().equals(ValueType.TRUE))
                v = ESIValue.buildValue("boolean", (long)1);
            else if (jVal.getValueType().equals(ValueType.FALSE) || jVal.getValueType().equals(ValueType.NULL))
                v = ESIValue.buildValue("boolean", (long)0);
            else if (jVal.getValueType().equals(ValueType.NUMBER)) {
                // A number is truncated by longValue before building the boolean, e.g. 2.7 gives
                // 2.
                v = ESIValue.buildValue("boolean", ((JsonNumber)jVal).longValue());
            } else throw new ESIException(name, new StringBuilder("Invalid JSON Type '").append(jVal.getValueType()).append("', can not parse to boolean!").toString());
        } else if (strictedType && jVal.getValueType().equals(ValueType.OBJECT))
            throw new ESIException(name, "ESIVSet does not support nested Object in root Object!");
        else v = parser.parseValue(jVal.toString());
        
        return v;
	}
	
	
	/**
	 * Integral types take longValue, which drops any fraction (3.9 gives 3); float and double take
	 * doubleValue; decimal uses a plain string, so 1E+3 gives "1000"; any other type throws.
	 */
	protected ESIValue getFromNumber(ESIValueParse parser, JsonNumber n) throws ESIException {
	    switch (parser.getType()) {
	      case "int" : return ESIValue.buildValue(parser.getType(), n.longValue());
	      case "long" : return ESIValue.buildValue(parser.getType(), n.longValue());
	      case "short" : return ESIValue.buildValue(parser.getType(), n.longValue());
	      case "byte" : return ESIValue.buildValue(parser.getType(), n.longValue());
	      case "double" : return ESIValue.buildValue(parser.getType(), n.doubleValue());
	      case "float" : return ESIValue.buildValue(parser.getType(), n.doubleValue());
	      case "decimal" : return ESIValue.buildValue(parser.getType(), n.bigDecimalValue().toPlainString());
	      default: throw new ESIException("Something wrong in getFromNumber with type " + parser.getType());
	    }
	}

	/**
	 * Each configured parser is built straight from its XML element.
	 */
	protected ESIValueParse newSource(String name, Element elm) throws ESIException {
		return new ESIValueParse(elm);
	}


	/**
	 * Returns the constant naming this kind of source.
	 */
	public String getSourceType() {
		return VSOURCE_JSON_OBJECT;
	}

}
