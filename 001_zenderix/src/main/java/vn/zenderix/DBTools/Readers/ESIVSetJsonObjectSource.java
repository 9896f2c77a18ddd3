/*
 * Turns one JSON object into an ESIVSet of named values, converting each JSON value through an
 * ESIValueParse parser. getValueSet picks the object to read, either the root or the child named
 * by the data_key property. It then either walks the names configured in nameSource with their
 * parsers, or, when none are configured, walks every key and lets objectParse infer a parser from
 * the JSON type. objectParse converts each value and hands JSON numbers to getFromNumber. A
 * failure on one name is recorded and only that name is skipped.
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

public class ESIVSetJsonObjectSource extends ESIVSetReader {
    public static final String VSOURCE_JSON_OBJECT	= "JSONObject";

    /**
     * When true, a JSON object reaching the generic parser branch of objectParse raises an
     * ESIException instead of being parsed from its JSON text.
     */
    private boolean strictedType	= false;
    /**
     * Name of a child object to read instead of the root; null reads the root itself.
     */
    private String insideKey		= null;

    @Override
    public void setProperty(String name, String value) {
        // The handled names return early so the superclass never sees them; any other name falls
        // through to it. Boolean.parseBoolean gives false for anything but "true", ignoring case.
        switch (name) {
            case "strict":
                this.strictedType = Boolean.parseBoolean(value);
                return;

            case "data_key":
                this.insideKey = value;
                return;

                default:
        }

        super.setProperty(name, value);
    }

    public ESIVSetJsonObjectSource(final Map<String, ESIValueParse> parsers) throws ESIException {
        super(parsers);
    }

    @Override
    public ESIVSet getValueSet(final Object source, final Map<String, ESIException> parseExceptions) throws ESIException {
        // A non-JsonObject source fails the cast, and a null source yields an empty set. A
        // data_key naming a missing key makes getJsonObject return null, which also yields an
        // empty set.
        JsonObject rootObj	= (JsonObject) source;
        if (rootObj != null && this.insideKey != null)
            rootObj	= rootObj.getJsonObject(this.insideKey);

        final ESIVSet	set		= new ESIVSet();
        if (rootObj != null) {
            // Configured names drive the read, so unlisted JSON keys are ignored, and a listed
            // name absent from the JSON is put with the null that objectParse returns.
            if (this.nameSource.size() > 0) {
                for (final String name : this.nameSource.keySet()) {
                    final ESIValueParse	parser = this.nameSource.get(name);
                    final ESIValue		v;

                    try {
                        v	= this.objectParse(parser, rootObj, name);
                    } catch (final ESIException e) {
                        // With no map to collect errors they are only printed; either way the name
                        // is left out of the set.
                        if (parseExceptions != null)
                            parseExceptions.put(name, e);
                        else
                            e.printStackTrace();
                        continue;
                    }

                    set.putValue(name, v);
                }

            } else {

                for (String name : rootObj.keySet()) {
                    final ESIValue v;

                    try {
                        v	= this.objectParse(null, rootObj, name);
                    } catch (final ESIException e) {
                        if (parseExceptions != null)
                            parseExceptions.put(name, e);
                        else
                            e.printStackTrace();
                        continue;
                    }

                    set.putValue(name, v);
                }
            }
        }

        return set;
    }

    public ESIValue objectParse(ESIValueParse parser, final JsonObject rootObj, final String name) throws ESIException {

        // An absent key yields null, while a key present with JSON null becomes a typed NULL value
        // below.
        if (!rootObj.containsKey(name))
            return null;

        final JsonValue jVal	= rootObj.get(name);
        // For unconfigured names, booleans get a boolean parser, numbers decimal and strings
        // nstring; nested objects are rejected and JSON null leaves the parser null.
        if (parser == null) {
            if (jVal.getValueType().equals(ValueType.OBJECT)) {
                throw new ESIException(name, "ESIVSet does not support nested Object in root Object!");

            } else if (jVal.getValueType().equals(ValueType.ARRAY)) {
                final JsonArray		jarray	= rootObj.getJsonArray(name);
                // The element type comes from the first non-null element: [null, 3, 4] gives
                // decimal and [true] gives boolean, while an empty or all-null array stays
                // nstring.
                String				type	= "nstring";
                for (int i=0; i<jarray.size(); ++i) {
                    final ValueType		jv	= jarray.get(i).getValueType();
                    if (jv.equals(ValueType.OBJECT) || jv.equals(ValueType.ARRAY))
                        throw new ESIException(name, "ESIVSet does not support nested Object/Array in Array!");

                    else if (jv.equals(ValueType.STRING)) {
                        break;
                    } else if (jv.equals(ValueType.TRUE) || jv.equals(ValueType.FALSE)) {
                        type	= "boolean";
                        break;
                    } else if (jv.equals(ValueType.NUMBER)) {
                        type	= "decimal";
                        break;
                    }
                }

                parser	= new ESIValueParse(type, true);

            } else if (jVal.getValueType().equals(ValueType.TRUE) || jVal.getValueType().equals(ValueType.FALSE)) {
                parser	= new ESIValueParse("boolean");

            } else if (jVal.getValueType().equals(ValueType.NUMBER)) {
                parser	= new ESIValueParse("decimal");

            } else if (!jVal.getValueType().equals(ValueType.NULL)) {
                parser	= new ESIValueParse("nstring");
            }
        }

        ESIValue v	= null;
        // NULL is handled first so the later branches can call methods on parser; with no parser
        // the NULL is typed as string.
        if (jVal.getValueType().equals(ValueType.NULL)) {
            if (parser != null)
                v	= ESIValueNULL.buildNULLValue(parser.getType());
            else
                v	= ESIValueNULL.buildNULLValue("string");

        } else if (jVal.getValueType().equals(ValueType.STRING)) {
            // Any JSON string goes to the parser as text whatever its type, so array, number and
            // boolean parsers all receive it here.
            v	= parser.parseValue(((JsonString) jVal).getString());

        } else if (parser.isArray()) {
            if (jVal.getValueType().equals(ValueType.ARRAY)) {
                final JsonArray array = (JsonArray) jVal;
                final String[]	valArray = new String[array.size()];

                // Strings are passed as their text, other elements in their JSON text form; JSON
                // nulls stay null entries.
                for (int i=0; i<array.size(); ++i) {
                    if (array.isNull(i))
                        valArray[i]	= null;
                    else if (array.get(i).getValueType().equals(ValueType.STRING))
                        valArray[i]	= array.getString(i);
                    else
                        valArray[i]	= array.get(i).toString();
                }

                v	= parser.parseValue(valArray);
            } else if (!jVal.getValueType().equals(ValueType.NULL))
                throw new ESIException(name, "Invalid JSON Type '" + jVal.getValueType() + "', can not parse to an array!");

        } else if (parser.isNumber()) {
            // For numeric types, true and false become 1 and 0; objects and arrays are rejected.
            if (jVal.getValueType().equals(ValueType.NUMBER)) {
                v	= getFromNumber(parser, (JsonNumber) jVal);
            } else if (jVal.getValueType().equals(ValueType.STRING)) {
                v	= parser.parseValue(((JsonString) jVal).getString());
            } else if (jVal.getValueType().equals(ValueType.TRUE)) {
                v	= parser.parseValue("1");
            } else if (jVal.getValueType().equals(ValueType.FALSE)) {
                v	= parser.parseValue("0");
            } else
                throw new ESIException(name, "Invalid JSON Type '" + jVal.getValueType() + "', can not parse as a number!");

        } else if (parser.isType("boolean")) {
            // A number is truncated by longValue, so 2.7 is built as 2.
            if (jVal.getValueType().equals(ValueType.TRUE)) {
                v	= ESIValue.buildValue("boolean", 1L);
            } else if (jVal.getValueType().equals(ValueType.FALSE) || jVal.getValueType().equals(ValueType.NULL)) {
                v	= ESIValue.buildValue("boolean", 0L);
            } else if (jVal.getValueType().equals(ValueType.NUMBER)) {
                v	= ESIValue.buildValue("boolean", ((JsonNumber) jVal).longValue());

            } else
                throw new ESIException(name, "Invalid JSON Type '" + jVal.getValueType() + "', can not parse to boolean!");

        } else {
            // Everything else, such as numbers or booleans for a non-numeric parser, is parsed
            // from its JSON text: true as "true", 12.50 as "12.50". Objects also get here unless
            // strict is on.
            if (this.strictedType && jVal.getValueType().equals(ValueType.OBJECT))
                throw new ESIException(name, "ESIVSet does not support nested Object in root Object!");

            v	= parser.parseValue(jVal.toString());
        }

        return v;
    }

    /**
     * Integer types use longValue, which truncates (3.9 gives 3); floating types use doubleValue;
     * decimal uses the plain BigDecimal string, so 1E+3 becomes "1000". Any other type throws.
     */
    protected ESIValue getFromNumber(final ESIValueParse parser, final JsonNumber n) throws ESIException {
        switch (parser.getType()) {
            case "int":
            case "long":
            case "short":
            case "byte":
                return ESIValue.buildValue(parser.getType(), n.longValue());

            case "double":
            case "float":
                return ESIValue.buildValue(parser.getType(), n.doubleValue());

            case "decimal":
                return ESIValue.buildValue(parser.getType(), n.bigDecimalValue().toPlainString());
        }

        throw new ESIException("Something wrong in getFromNumber with type " + parser.getType());
    }

    @Override
    protected ESIValueParse newSource(final String name, final Element elm) throws ESIException {
        return new ESIValueParse(elm);
    }

    @Override
    public String getSourceType() {
        return VSOURCE_JSON_OBJECT;
    }
}
