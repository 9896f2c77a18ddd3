/*
 * Reads a JSON array of records one object per call and turns each object into an ESIVSet of
 * mapped fields. The first getValueSet call builds a streaming parser from the source. When a bulk
 * key is set, that call also walks the events to the key whose dotted path equals it. Later calls
 * reuse the same parser, so they must read one stream in order. Each call reads events to the end
 * of one object, converts the values of keys found in the inherited nameSource map through their
 * ESIValueParse, and skips all other keys. The end of the enclosing array, or of the input, yields
 * null.
 */
package vn.zenderix.DBTools.Readers;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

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
 * Parsing streaming bulk of json values
 *
 */
public class ESIVSetJsonStreamBulkSource extends ESIVSetReader {

    /**
     * Returned by getSourceType as the name of this reader's source type.
     */
    public final static String VSOURCE_SERIALIZED_BULK_JSON = "SerializedJSONBulkStream";
    /**
     * Property holding the dotted path of the key whose value is the record array, for example
     * "data.items".
     */
    public final static String PROP_BULK_KEY = "bulk-key";

    /**
     * One factory, created without configuration, builds the parsers for every instance.
     */
    private final static JsonParserFactory factory = Json.createParserFactory(null);
    /**
     * Created on the first getValueSet call and then kept, so each later call continues right
     * after the previous record.
     */
    private JsonParser jparser = null;
    /**
     * Segments of the bulk key; null means the records are read from the root value.
     */
    private String[] bulkKey = null;

    /**
     * Set when the value under the bulk key is one object instead of an array, so that object is
     * returned once and every later call returns null.
     */
    private boolean stopReading = false;

    /**
     * Create new ESIVSetJsonStreamBulkSource object
     *
     * @param parses
     * @return a new ESIVSetJsonStreamBulkSource object
     * @throws ESIException
     */
    public static ESIVSetJsonStreamBulkSource newInstance(Map<String, ? extends ESIValueParse> parses) throws ESIException {
        // Registers each map entry through sourceAdd, with the map key as the field name.
        ESIVSetJsonStreamBulkSource source = new ESIVSetJsonStreamBulkSource();
        for (Map.Entry<String, ? extends ESIValueParse> e : parses.entrySet()) {
            source.sourceAdd(e.getKey(), e.getValue());
        }
        return source;
    }

    @Override
    public void setProperty(String name, String value) {
        switch (name) {
            case PROP_BULK_KEY:
                // The limit of 20 parts matches the 20 slots of the search path in getValueSet; in
                // a longer key, the 20th segment keeps the remaining dots and is compared as one
                // key.
                bulkKey = value.split("\\.", 20);
                break;
            default:
                // Other property names are handled by the base reader.
                super.setProperty(name, value);
        }
    }

    /**
     * Reads the next record (json object) of the bulk
     *
     * @param source
     * @param parseExceptions
     * @return the next record, or null when there are no more records
     * @throws ESIException
     */
    @Override
    public ESIVSet getValueSet(Object source, Map<String, ESIException> parseExceptions) throws ESIException {
        if (stopReading) {
            return null;
        }
        try {
            Event event = null;
            // Only the call that creates the parser expects the array start, because the record
            // array opens once; later calls start right before the next object.
            boolean waitArrayStart = false;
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
                    return null;
                }
                int level = 0;
                // Slot n holds the current key at depth n, and "[" marks a container entered
                // before its first key; slot 0 holds "$" and is never compared.
                String[] findingPath = new String[20];
                findingPath[0] = "$";
                // The root, or the value under the bulk key, is expected to be an array of records.
                waitArrayStart = true;
                // Example: with bulk key "data.items" and input {"data":{"items":[...]}}, the root
                // object raises the level to 1 and "data" fills slot 1 without a match. The inner
                // object raises it to 2, and "items" fills slot 2, so slots 1 to 2 equal the key
                // and the search stops before the array.
                if (bulkKey != null) {
                    while (jparser.hasNext()) {
                        // Nesting deeper than the path array can hold is rejected rather than
                        // overrunning it.
                        if (level >= findingPath.length) {
                            throw new ESIException("Depth of the parsing object should not exceed to " + findingPath.length + " levels");
                        }
                        event = jparser.next();
                        if (event.equals(Event.KEY_NAME)) {
                            String k = jparser.getString();
                            findingPath[level] = k;
                            // The keys from depth 1 down to this one must equal the segments of
                            // the bulk key. The search stops right after the matching key, so the
                            // parser's next event is that key's value.
                            if ((level == 1 && bulkKey.length == 1 && k.equals(bulkKey[0]))
                                    || (level > 1 && Arrays.equals(bulkKey, Arrays.copyOfRange(findingPath, 1, level + 1)))) {
                                break;
                            }
                        } else if (event.equals(Event.START_OBJECT) || event.equals(Event.START_ARRAY)) {
                            level++;
                            findingPath[level] = "[";
                        } else if (event.equals(Event.END_OBJECT) || event.equals(Event.END_ARRAY)) {
                            findingPath[level] = null;
                            level--;
                        }

                    }
                }
            }

            // If the bulk key was never found, the search has consumed all input and null is
            // returned here.
            if (!jparser.hasNext()) {
                return null;
            }
            // parsing to end of the record
            ESIVSet set = new ESIVSet();
            ESIValueParse p = null;
            String key = null;
            // Keys and values are ignored until the record's own START_OBJECT arrives.
            boolean waitObjectStart = true;
            while (jparser.hasNext()) {
                event = jparser.next();
                // A key absent from nameSource leaves p null, so its value falls to the skipping
                // branch below.
                if (!waitObjectStart && !waitArrayStart && event.equals(Event.KEY_NAME)) {
                    String k = jparser.getString();
                    if (nameSource.containsKey(k)) {
                        p = nameSource.get(k);
                        key = k;
                    }
                } else if (waitObjectStart && event.equals(Event.START_OBJECT)) {
                    waitObjectStart = false;
                    // An object met while the array start is still expected means the bulk key
                    // holds a single object, which is read as the only record.
                    if (bulkKey != null && waitArrayStart) {
                        stopReading = true;
                    }
                    waitArrayStart = false;
                } else if (waitArrayStart && event.equals(Event.START_ARRAY)) {
                    waitArrayStart = false;
                } else if (event.equals(Event.END_ARRAY)) {
                    return null;
                } else if (!waitObjectStart && event.equals(Event.END_OBJECT)) {
                    return set;
                } else if (p != null) {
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
                            // 1.5E+2 becomes "150", so the parse format never sees exponent
                            // notation.
                            set.putValue(key, p.parseValue(jparser.getBigDecimal().toPlainString()));
                        }
                    } else if (event.equals(Event.VALUE_FALSE) || event.equals(Event.VALUE_TRUE)) {
                        if (p.isArray()) {
                            throw new ESIException(key, "JSON Boolean can not parse as Array");
                        }
                        if (p.isNumber() || p.isType("boolean")) {
                            // Booleans become 1 or 0 for numeric and boolean types, and the text
                            // "true" or "false" for any other type.
                            set.putValue(key, ESIValue.buildValue(p.getType(), event.equals(Event.VALUE_TRUE) ? 1L : 0L));
                        } else {
                            set.putValue(key, ESIValue.buildValue(p.getType(), event.equals(Event.VALUE_TRUE) ? "true" : "false"));
                        }
                    } else if (event.equals(Event.VALUE_STRING)) { // Text
                        set.putValue(key, p.parseValue(jparser.getString()));
                    } else if (event.equals(Event.START_OBJECT)) { // Object --> CLOB|LOB|STRING|NSTRING
                        // getObject consumes the whole object, so its inner events never reach
                        // this loop.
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
                            // Array elements are parsed with the element type and the same empty,
                            // format, case and trim settings as the field.
                            ESIValueParse ap = new ESIValueParse(p.getType());
                            ap.setEmptyIsNull(p.isEmptyIsNull());
                            ap.setIgnoreEmpty(p.isIgnoreEmpty());
                            ap.setParseFormat(p.getParseFormat());
                            ap.setToLower(p.isToLower());
                            ap.setToUpper(p.isToUpper());
                            ap.setTrimSpace(p.isTrimSpace());
                            // Example for a numeric type: [1, true, null] adds the parsed "1", the
                            // parsed "1" and a NULL value.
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
                                        // Nested arrays and objects inside the array are parsed
                                        // from their JSON text.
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
                    } else {// unknown
                        throw new ESIException(key, "Can not parse JSON " + event.toString() + " as " + p.getType());
                    }
                    // Clearing p means each mapped key applies only to its own next value.
                    p = null;
                } else {
                    // Containers under unmapped keys are skipped whole so that their end events
                    // are not taken for the record's end; unmapped scalars are ignored.
                    switch (event) {
                        case START_OBJECT:
                            jparser.skipObject();
                            break;
                        case START_ARRAY:
                            jparser.skipArray();
                            break;
                    }
                }

            }
            // Reached only when the input ends before the record's END_OBJECT, so the fields
            // gathered so far are returned.
            return set;
        } catch (JsonParsingException e) {
            // Parse errors carry the bulk key so the failing input can be told apart.
            throw new ESIException("bulk:" + Arrays.toString(bulkKey), "JSON parsing error", e);
        }
    }

    @Override
    public String getSourceType() {
        return VSOURCE_SERIALIZED_BULK_JSON;
    }

    @Override
    protected ESIValueParse newSource(String name, Element elm) throws ESIException {
        // Field parsers are built from their XML element; the name is not used.
        return new ESIValueParse(elm);
    }

}
