/*
 * Reads JSON from a stream into a single ESIVSet whose fields are chosen by key name or by path.
 * The first getValueSet call creates the parser. When a wrapped key is set, that call walks to the
 * object at that path, and the object's depth becomes the level where keys match field names
 * directly. The record loop then reads to the end of the input, tracks the current path in
 * currPath and array positions in currIndex, and uses createPath to look up deeper values by their
 * dotted or xpath-style path. Any later call returns null, because the input is used up.
 */
package vn.zenderix.DBTools.Readers;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParser.Event;
import javax.json.stream.JsonParserFactory;
import javax.json.stream.JsonParsingException;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIVSetReader;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.ESIValueLOB;
import vn.zenderix.DBTools.ESIValueParse;

/**
 * Reader for streaming JSON values
 *
 *
 */
public class ESIVSetJsonStreamSource extends ESIVSetReader {

    /**
     * Returned by getSourceType as the name of this reader's source type.
     */
    public final static String VSOURCE_SERIALIZED_JSON = "SerializedJSONStream";
    /**
     * Property holding the dotted path of the object to read fields from, starting at "$", such as
     * "$.data".
     */
    public final static String PROP_WRAPPED_KEY = "wrapped-key";
    /**
     * Property parsed with Boolean.valueOf, so any value other than "true" in any case turns
     * single-record mode off.
     */
    public final static String PROP_SINGLE_RECORD = "single-record";

    /**
     * One factory, created without configuration, builds the parsers for every instance.
     */
    private final static JsonParserFactory factory = Json.createParserFactory(null);
    /**
     * Created on the first getValueSet call and kept afterwards.
     */
    private JsonParser jparser = null;
    /**
     * Segments of the wrapped key; null reads fields from the root object.
     */
    private String[] insideKey = null;
    /**
     * When true, any call after the first returns null at once, and the parser is closed after the
     * first record.
     */
    private boolean singleRecord = true;
    // level path & index array
    int level = 0, targetLevel = 1;
    /**
     * Slot n holds the key or marker at depth n: "$" at depth 0, "[" for an array, and "_" or "#"
     * for an object until its first key arrives.
     */
    String[] currPath;
    /**
     * Slot n holds the current element index while depth n is an array, and -1 otherwise.
     */
    int[] currIndex;

    /**
     * Create new ESIVSetJsonStreamSource object
     *
     * @param parses
     * @return a new ESIVSetJsonStreamSource object
     * @throws ESIException
     */
    public static ESIVSetJsonStreamSource newInstance(Map<String, ? extends ESIValueParse> parses) throws ESIException {
        // Registers each map entry through sourceAdd, with the map key as the field name.
        ESIVSetJsonStreamSource source = new ESIVSetJsonStreamSource();
        for (Map.Entry<String, ? extends ESIValueParse> e : parses.entrySet()) {
            source.sourceAdd(e.getKey(), e.getValue());
        }
        return source;
    }

    @Override
    public void setProperty(String name, String value) {
        switch (name) {
            case PROP_WRAPPED_KEY:
                // The limit of 20 parts matches the 20 path slots.
                insideKey = value.split("\\.", 20);
                break;
            case PROP_SINGLE_RECORD:
                // Any value other than "true" turns single-record mode off.
                singleRecord = Boolean.valueOf(value);
                break;
            default:
                // Other property names are handled by the base reader.
                super.setProperty(name, value);
        }
    }

    // builds the current path, dotted ($.a[0].b) or xpath style (a[1]/b)
    private String createPath(boolean xpath) {
        StringBuilder path = new StringBuilder();
        // Array slots append their index in brackets with no separator, and other slots are
        // preceded by '.' or '/'. Dotted mode starts at "$" and keeps zero-based indexes; xpath
        // mode skips "$" and adds 1 to each index.
        for (int i = xpath ? 1 : 0, ln = level + 1; i < ln; i++) {
            if (currPath[i].equals("[")) {
                path.append("[").append(xpath ? currIndex[i] + 1 : currIndex[i]).append("]");
            } else {
                if (i > 0) {
                    path.append(xpath ? '/' : '.');
                }
                path.append(currPath[i]);
            }
        }
        return path.toString();
    }

    @Override
    public ESIVSet getValueSet(Object source, Map<String, ESIException> parseExceptions) throws ESIException {
        try {
            Event event = null;
            if (jparser == null) {
                // create parser
                if (source instanceof InputStream) {
                    // An InputStream is decoded as UTF-8, a Reader is read as given, a JsonParser
                    // is used directly, and any other source is parsed from its toString text.
                    jparser = factory.createParser((InputStream) source, StandardCharsets.UTF_8);
                } else if (source instanceof Reader) {
                    jparser = factory.createParser((Reader) source);
                } else if (source instanceof JsonParser) {
                    jparser = (JsonParser) source;
                } else {
                    jparser = factory.createParser(new StringReader(source.toString()));
                }
                // go to wrapped value
                if (!jparser.hasNext()) {
                    // An empty input returns null before any state is set up.
                    return null;
                }
                level = 0;
                currPath = new String[20];
                currIndex = new int[currPath.length + 1];
                currPath[0] = "$";
                // Depth 0 is the document itself, which is not an array.
                currIndex[0] = -1;
                if (insideKey != null) {
                    while (jparser.hasNext()) {
                        if (level >= currPath.length) {
                            throw new ESIException("Depth of the parsing object should not exceed to " + currPath.length);
                        }
                        event = jparser.next();
                        if (event.equals(Event.KEY_NAME)) {
                            String k = jparser.getString();
                            currPath[level] = k;
                        } else if (event.equals(Event.START_OBJECT)) {
                            currPath[++level] = "_";
                            currIndex[level] = -1;
                            // Example: wrapped key "$.data" splits into ["$","data"]. The root
                            // START_OBJECT compares ["$"]; then key "data" fills slot 1, and the
                            // inner START_OBJECT at level 2 compares ["$","data"], which matches,
                            // so targetLevel becomes 2. A wrapped key of "$" matches the root
                            // object at level 1.
                            if (Arrays.equals(insideKey, Arrays.copyOf(currPath, level))) {
                                targetLevel = level;
                                break;
                            }
                        } else if (event.equals(Event.START_ARRAY)) {
                            currPath[++level] = "[";
                            currIndex[level] = 0;
                        } else if (event.equals(Event.END_OBJECT) || event.equals(Event.END_ARRAY)) {
                            currPath[level] = null;
                            level--;
                        } else if (currIndex[level] >= 0) {
                            // A scalar met inside an array moves that array's index on.
                            currIndex[level]++;
                        }
                    }
                }
            } else if (singleRecord) { //not first
                // In single-record mode, a call after the first ends the stream.
                return null;
            }
            // check event
            if (!jparser.hasNext()) {
                // If the wrapped key was never found, the search has consumed all input and null
                // is returned here.
                return null;
            }
            // parsing to end of the record
            ESIVSet set = new ESIVSet();
            ESIValueParse p = null;
            String key = null;
            // Set when the current position has changed and its path must be looked up in
            // nameSource after this event.
            boolean findKey = false;
            while (jparser.hasNext()) {
                // Nesting deeper than the path arrays can hold is rejected rather than overrunning
                // them.
                if (level >= currPath.length) {
                    throw new ESIException("Depth of the parsing object should not exceed to " + currPath.length);
                }
                event = jparser.next();
                if (event.equals(Event.KEY_NAME)) {
                    String k = jparser.getString();
                    currPath[level] = k;
                    // Keys at the target level match a field name directly; any other key, or one
                    // that is not listed, is looked up by its path below.
                    if (targetLevel == level && nameSource.containsKey(k)) {
                        p = nameSource.get(k);
                        key = k;
                    } else {
                        findKey = true;
                    }
                } else if (p == null && event.equals(Event.START_OBJECT)) {
                    currPath[++level] = "#";
                    currIndex[level] = -1;
                } else if (p == null && event.equals(Event.START_ARRAY)) {
                    currPath[++level] = "[";
                    currIndex[level] = 0;
                    // The path of element 0 is looked up at once, so "$.a[0]" can be mapped before
                    // the first element arrives.
                    findKey = true; // find start_array for key "array"
                } else if (event.equals(Event.END_OBJECT) || event.equals(Event.END_ARRAY)) {
                    currPath[level] = null;
                    level--;
                    // An element path looked up past an array's last element can leave p set, and
                    // clearing it here keeps that path off the values that follow.
                    p = null;
                    // A closed element of an array moves the index on to the next element, whose
                    // path is looked up.
                    if (currIndex[level] >= 0) {
                        currIndex[level]++;
                        findKey = true;
                    }
                } else {
                    if (p != null) {
                        if (event.equals(Event.VALUE_NULL)) {
                            // A JSON null keeps the field's declared type and array flag.
                            set.putValue(key, ESIValue.buildNULLValue(p.getType(), p.isArray()));
                        } else if (event.equals(Event.VALUE_NUMBER)) {
                            if (p.isArray()) {
                                throw new ESIException(key, "JSON Number can not parse as Array");
                            }
                            if (p.isInteger()) { // Integer --> Long
                                set.putValue(key, ESIValue.buildValue(p.getType(), jparser.getLong()));
                            } else { // Decimal --> BigDecimal
                                // Non-integer numbers reach the parser as plain text, for example
                                // 1.5E+2 becomes "150".
                                set.putValue(key, p.parseValue(jparser.getBigDecimal().toPlainString()));
                            }
                        } else if (event.equals(Event.VALUE_FALSE) || event.equals(Event.VALUE_TRUE)) {
                            if (p.isArray()) {
                                throw new ESIException(key, "JSON Boolean can not parse as Array");
                            }
                            if (p.isNumber() || p.isType("boolean")) {
                                // Booleans become 1 or 0 for numeric and boolean types, and the
                                // text "true" or "false" for any other type.
                                set.putValue(key, ESIValue.buildValue(p.getType(), event.equals(Event.VALUE_TRUE) ? 1L : 0L));
                            } else {
                                set.putValue(key, ESIValue.buildValue(p.getType(), event.equals(Event.VALUE_TRUE) ? "true" : "false"));
                            }
                        } else if (event.equals(Event.VALUE_STRING)) { // Text
                            set.putValue(key, p.parseValue(jparser.getString()));
                        } else if (event.equals(Event.START_OBJECT)) { // Object --> CLOB|LOB|STRING|NSTRING
                            // getObject consumes the whole object, so neither level nor currPath
                            // changes for it.
                            JsonObject obj = jparser.getObject();
                            if (p.isArray()) {
                                throw new ESIException(key, "JSON Object can not parse as Array");
                            } else if (p.getType().equals("clob")) {
                                try {
                                    set.putValue(key, ESIValueLOB.loadLOB(new StringReader(obj.toString())));
                                } catch (IOException e) {
                                    throw new ESIException(key, "load LOB error", e);
                                }
                            } else if (p.isLOB()) {
                                try {
                                    set.putValue(key, ESIValueLOB.loadLOB(obj.toString().getBytes(StandardCharsets.UTF_8), false));
                                } catch (IOException e) {
                                    throw new ESIException(key, "load LOB error", e);
                                }
                            } else if (p.isType("string") || p.isType("nstring")) {
                                set.putValue(key, obj.toString());
                            } else {
                                throw new ESIException(key, "Can not parse JSON Object as " + p.getType());
                            }
                        } else if (event.equals(Event.START_ARRAY)) {
                            JsonArray array = jparser.getArray();
                            if (p.getType().equals("clob")) {
                                try {
                                    set.putValue(key, ESIValueLOB.loadLOB(new StringReader(array.toString())));
                                } catch (IOException e) {
                                    throw new ESIException(key, "load LOB error", e);
                                }
                            } else if (p.isLOB()) {
                                try {
                                    set.putValue(key, ESIValueLOB.loadLOB(array.toString().getBytes(StandardCharsets.UTF_8), false));
                                } catch (IOException e) {
                                    throw new ESIException(key, "load LOB error", e);
                                }
                            } else if (p.isArray()) {
                                ESIValueArray na = new ESIValueArray(p.getType());
                                // Array elements are parsed with the element type and the same
                                // empty, format, case and trim settings as the field.
                                ESIValueParse ap = new ESIValueParse(p.getType());
                                ap.setEmptyIsNull(p.isEmptyIsNull());
                                ap.setIgnoreEmpty(p.isIgnoreEmpty());
                                ap.setParseFormat(p.getParseFormat());
                                ap.setToLower(p.isToLower());
                                ap.setToUpper(p.isToUpper());
                                ap.setTrimSpace(p.isTrimSpace());
                                // Example for a numeric type: [1, true, null] adds the parsed "1",
                                // the parsed "1" and a NULL value; nested arrays and objects are
                                // parsed from their JSON text.
                                for (int i = 0; i < array.size(); i++) {
                                    JsonValue ai = array.get(i);
                                    switch (ai.getValueType()) {
                                        case STRING:
                                            na.addArrayValue(ap.parseValue(((JsonString) ai).getString()));
                                            break;
                                        case NUMBER:
                                            na.addArrayValue(ap.parseValue(((JsonNumber) ai).toString()));
                                            break;
                                        case TRUE:
                                            if (ap.isNumber()) {
                                                na.addArrayValue(ap.parseValue("1"));
                                            } else {
                                                na.addArrayValue(ap.parseValue("true"));
                                            }
                                            break;
                                        case FALSE:
                                            if (ap.isNumber()) {
                                                na.addArrayValue(ap.parseValue("0"));
                                            } else {
                                                na.addArrayValue(ap.parseValue("false"));
                                            }
                                            break;
                                        case NULL:
                                            na.addArrayValue(ESIValue.buildNULLValue(ap.getType()));
                                            break;
                                        case ARRAY:
                                        case OBJECT:
                                            na.addArrayValue(ap.parseValue(ai.toString()));
                                            break;
                                    }
                                }
                                set.putValue(key, na.toValue());
                            } else if (p.isType("string") || p.isType("nstring")) {
                                set.putValue(key, array.toString());
                            } else {
                                throw new ESIException(key, "Can not parse JSON Array as " + p.getType());
                            }
                        } else { // unknown
                            throw new ESIException(key, "Can not parse JSON " + event.toString() + " as " + p.getType());
                        }
                        // Clearing p means a mapping applies only to the value that directly
                        // follows its key or path.
                        p = null;
                    } else {
                        switch (event) {
                            case START_OBJECT:
                                jparser.skipObject();
                                break;
                            case START_ARRAY:
                                jparser.skipArray();
                                break;
                        }
                    }

                    // A value consumed inside an array, whether a scalar or a container read
                    // whole, advances the index so the next element's path is looked up.
                    if (currIndex[level] >= 0) { // in array
                        currIndex[level]++;
                        findKey = true;
                    }
                }

                // The dotted path is tried before the xpath one, and the matching path becomes the
                // field's key in the set. Example: for {"a":[10,20]}, after 10 the index moves to
                // 1, and "$.a[1]" or then "a[2]" is looked up, so a field listed under either name
                // receives 20.
                if (findKey) { // find key
                    String k = createPath(false);
                    if (nameSource.containsKey(k)) {
                        p = nameSource.get(k);
                        key = k;
                    } else {
                        k = createPath(true);
                        if (nameSource.containsKey(k)) {
                            p = nameSource.get(k);
                            key = k;
                        }
                    }
                    findKey = false;
                }

            }
            // In single-record mode, the parser is closed once the input has been read.
            if (singleRecord && jparser != null) {
                jparser.close();
            }
            // Holds every field matched anywhere in the rest of the input.
            return set;
        } catch (JsonParsingException e) {
            // Parse errors are reported with the path slots joined by dots.
            throw new ESIException(Arrays.stream(currPath).collect(Collectors.joining(".")), "JSON parsing error", e);
        }
    }

    private ESIValueArray initArray(String type, int count) throws ESIException {
        ESIValueArray a = new ESIValueArray(type);
        while (count > 0) {
            a.addArrayValue((String) null);
            count--;
        }
        return a;
    }

    @Override
    public String getSourceType() {
        return VSOURCE_SERIALIZED_JSON;
    }

    @Override
    protected ESIValueParse newSource(String name, Element elm) throws ESIException {
        // Field parsers are built from their XML element; the name is not used.
        return new ESIValueParse(elm);
    }

}
