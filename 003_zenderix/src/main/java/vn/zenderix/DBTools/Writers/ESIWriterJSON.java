/*
 * Streams a tree of results, arrays, objects, errors and warnings to JSON through one javax.json
 * JsonGenerator per writer, created over the output stream in the descriptor's encoding. Each
 * begin callback opens a JSON object or array, and each end callback calls writeEnd on the
 * innermost open one, so calls must nest and balance exactly. Single values go through jsonWrite,
 * which picks the JSON type from the ESIValue type checks. The descriptor's rowAsArray,
 * rootAsArray, writeAsJsDate and jsonDataNames flags change the output's shape, while pretty
 * printing is set once per JVM from an environment variable.
 */
package vn.zenderix.DBTools.Writers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonGeneratorFactory;
import javax.json.stream.JsonParser;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.ESIValueOutput;

public class ESIWriterJSON extends ImplTreeBaseWriter  {

	/**
	 * Subclasses write through this same generator, so every object or array they open must also
	 * be ended here.
	 */
	protected final JsonGenerator jsonGen;
	/**
	 * The environment is read once, when the class loads; only the exact text "true" turns on
	 * pretty printing, and a null config gives compact output.
	 */
	protected static final JsonGeneratorFactory factory;
	static {
		Map<String, Object> config = null;
		if("true".equals(System.getenv("JSON_PRETTY_PRINTING"))) {
			config = new HashMap<String, Object>(1);
			config.put(JsonGenerator.PRETTY_PRINTING, true);
		}
		factory = Json.createGeneratorFactory(config);
	}
	/**
	 * Counts generated names for this writer, so unnamed values get "value0", "value1" and so on,
	 * in call order.
	 */
	private int labelNum = 0;
	
	
	public ESIWriterJSON(OutputStream output) {
		this(new ESIWriterJSONDescriptor(), output);
	}
	
	@Override
	public ESIWriterJSONDescriptor getDescriptor() {
		// Both constructors pass an ESIWriterJSONDescriptor to super, and this cast relies on
		// that.
		return (ESIWriterJSONDescriptor)super.getDescriptor();
	}
	
	protected ESIWriterJSON(ESIWriterJSONDescriptor jsonWriterDescriptor, OutputStream output) {
		super(jsonWriterDescriptor, output);
		// Runs after super so that writerConfig is set and its encoding can be used.
		jsonGen = factory.createGenerator(output, writerConfig.getEncoding());
	}

	@Override
	public void close() throws ESIException {
		// Closing the generator first writes any pending JSON; per the JSON-P API it also closes
		// the underlying stream.
		jsonGen.close();
		super.close();
	}

	@Override
	public String getWriterType() {
		return "JSON";
	}

	@Override
	protected String buildName(String label) {
		if(label != null) {
			// Hyphens and dots become underscores, so "order.total-net" becomes "order_total_net".
			label = label.replaceAll("[-\\.]", "_");
		};
		if(label == null || label.isEmpty()) {
			return "value"+(labelNum++);
		}
		return label;
	}
	@Override
	protected String buildColName(String label, int colIndex) {
		if(label != null) {
			label = label.replaceAll("[-\\.]", "_");
		};
		if(label == null || label.isEmpty()) {
			// A missing or empty label falls back to the configured prefix followed by the column
			// index.
			return writerConfig.resultColumnPrefix + colIndex;
		}
		return label;
	}
	
	/**
	 * Writes one value with a key when inside an object (name not null), or without one when
	 * inside an array. The order of checks matters: integers are tested before general numbers so
	 * whole values stay longs, and date handling only applies when writeAsJsDate is set;
	 * everything else becomes a string.
	 */
	private void jsonWrite(String name, ESIValue data) throws ESIException {
		if(data == null || data.isNull() ) {
			if(name != null) {
				jsonGen.writeNull(name);
			} else {
				jsonGen.writeNull();
			}
		} else if(data.isArray()) {
			if(name != null) {
				jsonGen.writeStartArray(name);
			} else {
				jsonGen.writeStartArray();;
			}
			// If no array can be obtained the loop is skipped, but the array is still opened and
			// closed, giving "[]".
			ESIValueArray arr = ESIValueArray.fromValue(data);
			if(arr != null) {
				for(int i=0; i < arr.size(); i++) {
					// Items are array elements, so they are written without keys.
					jsonWrite(null, arr.getItem(i));
				}
			}
			jsonGen.writeEnd();
		} else if(data.isInteger()) {
			if(name != null) {
				jsonGen.write(name, data.getLong());
			} else {
				jsonGen.write(data.getLong());
			}
		} else if(data.isNumber()) {
			if(name != null) {
				jsonGen.write(name, data.getDecimal());
			} else {
				jsonGen.write(data.getDecimal());
			}
		} else if(data.isType("boolean")) {
			if(name != null) {
				jsonGen.write(name, data.getBoolean());
			} else {
				jsonGen.write(data.getBoolean());
			}
		} else if(((ESIWriterJSONDescriptor)writerConfig).writeAsJsDate && (data.isType("datetime") || data.isType("timestamp"))) {
			DateFormat df = ESIValue.getDateTimeFormat("HTTP");
			try {
				if(name != null) {
					jsonGen.write(name, "new Date(\"" + df.format(data.getTimestamp()) + "\")");
				} else {
					jsonGen.write("new Date(\"" + df.format(data.getTimestamp()) + "\")");
				}
			} catch(ESIException e) {
				e.printStackTrace();
				if(name != null) {
					jsonGen.writeNull(name);
				} else {
					jsonGen.writeNull();
				}
			}
		} else if(((ESIWriterJSONDescriptor)writerConfig).writeAsJsDate && data.isType("date")) {
			DateFormat df = ESIValue.getDateFormat("HTTP");
			if(name != null) {
				jsonGen.write(name, "new Date(\"" + df.format(data.getDate()) + "\")");
			} else {
				jsonGen.write("new Date(\"" + df.format(data.getDate()) + "\")");
			}
		} else {
			if(name != null) {
				// A string value is embedded as parsed JSON when its key is listed in
				// jsonDataNames, either alone or as the currentPath text followed by the key; with
				// an empty set this check is skipped.
				if(!getDescriptor().jsonDataNames.isEmpty() && 
					(getDescriptor().jsonDataNames.contains(name) ||
					 getDescriptor().jsonDataNames.contains(currentPath("$", ".", "[]") + name))) {
					writeStringAsJsonStructure(name, data.toString());
				} else {
					jsonGen.write(name, data.toString());
				}
			} else {
				// Unnamed values (array items) never go through the jsonDataNames check.
				jsonGen.write(data.toString());
			}
		}
	}

	/**
	 * Writes the parsed structure under name only when the text starts with an object or array;
	 * empty text or a scalar writes nothing, so the key is absent. Malformed text makes the parser
	 * throw a runtime JSON parsing exception.
	 */
	private void writeStringAsJsonStructure(String name, String data) {
		try(JsonParser parser = Json.createParser(new StringReader(data))) {
			if(!parser.hasNext()) {
				return;
			}
			JsonParser.Event event = parser.next();
			if(JsonParser.Event.START_OBJECT.equals(event) || JsonParser.Event.START_ARRAY.equals(event)) {
				// At a start event, getValue reads the whole object or array at once.
				JsonValue jval = parser.getValue();
				jsonGen.write(name, jval);
			}
		}
	}

	@Override
	protected void writerBegin(String docName, String name) throws ESIException {
		// writerEnd closes this root with one writeEnd.
		if(writerConfig.isRootIsArray()) {
			jsonGen.writeStartArray();
		} else {
			jsonGen.writeStartObject();
		}
	}

	@Override
	public void writerEnd(String name) throws ESIException {
		jsonGen.writeEnd();
	}

	@Override
	protected void resultBegin(boolean anonymous, final String resultContainer, String resultName)
			throws ESIException {
		// Keys are only allowed inside an object, so a named result object is opened only under an
		// object root; the key is the resultContainer argument when the config has one, otherwise
		// resultName.
		if(!anonymous && !writerConfig.isRootIsArray()) {
			if(writerConfig.resultContainer != null) {
				jsonGen.writeStartObject(resultContainer);
			} else {
				jsonGen.writeStartObject(resultName);
			}
		} else {
			jsonGen.writeStartObject();
		}		
	}

	@Override
	protected void resultEnd(boolean anonymous, final String resultContainer, String resultName)
			throws ESIException {
		// Both cases close exactly one level, matching resultBegin.
		if(!anonymous && !writerConfig.isRootIsArray()) {
			jsonGen.writeEnd();
		} else {
			jsonGen.writeEnd();
		}
	}

	@Override
	protected void resultMeta(boolean anonymous, String resultMetaName, String resultName, ESIResultSetColumn[] output,
			final boolean[] prints, final String[] names, String[] labels, ESIValueOutput... formatter) throws ESIException {
		assert output != null;
		// The metadata block's key: resultMetaName alone for a single root result, otherwise
		// resultName plus resultMetaName (for example "orders" + "_info" gives "orders_info"), and
		// resultName + "_metainfo" when there is no meta name.
		if(!anonymous && !writerConfig.isRootIsArray()) {
			if(resultMetaName != null) {
				if(writerConfig.singleRootResult) {
					if(((ESIWriterJSONDescriptor)writerConfig).rowAsArray) {
						jsonGen.writeStartArray(resultMetaName);
					} else {
						jsonGen.writeStartObject(resultMetaName);
					}
				} else {
					if(((ESIWriterJSONDescriptor)writerConfig).rowAsArray) {
						jsonGen.writeStartArray(resultName + resultMetaName);
					} else {
						jsonGen.writeStartObject(resultName + resultMetaName);
					}
				}
			} else {
				if(((ESIWriterJSONDescriptor)writerConfig).rowAsArray) {
					jsonGen.writeStartArray(resultName + "_metainfo");
				} else {
					jsonGen.writeStartObject(resultName + "_metainfo");
				}
			}
		} else {
			if(((ESIWriterJSONDescriptor)writerConfig).rowAsArray) {
				jsonGen.writeStartArray();
			} else {
				jsonGen.writeStartObject();
			}
		}
		// idx counts only printed columns: with prints {true, false, true}, columns 0 and 2 get
		// idx 0 and 1.
		int idx = 0;
		for(int i =0; i < output.length; i++) {
			if(prints == null || prints[i]) {
				String name = null;
				if(((ESIWriterJSONDescriptor)writerConfig).rowAsArray) {
					jsonGen.writeStartObject();
				} else {
					name = buildColName(output[i].getColName(), output[i].getColumn());
					jsonGen.writeStartObject(name);
				}
				if(((ESIWriterJSONDescriptor)writerConfig).rowAsArray) {
					jsonGen.write("idx", idx++);
				}
				// name stays null only in rowAsArray mode, where the entry has no key, so the name
				// is written inside it.
				if(name == null) {
					jsonGen.write("name", buildColName(output[i].getColName(), output[i].getColumn()));
				}
				jsonGen.write("type",output[i].getType());
				// Fewer formatters than columns is allowed; columns past the end get no "format".
				if(i < formatter.length && formatter[i] != null && formatter[i].getOutputFormat() != null) {
					jsonGen.write("format",formatter[i].getOutputFormat());
				}
				// "property" is written only when it differs from the key already used; in array
				// mode any non-null name is written.
				if(names != null && i < names.length && names[i] != null  && !names[i].equals(name)) {
					jsonGen.write("property",names[i]);
				}
				// A column index wins over a column name when both access modes apply.
				if(output[i].accessByIndex()) {
					jsonGen.write("column", output[i].getColumn());
				} else if(output[i].accessByName()) {
					jsonGen.write("columnName", output[i].getColName());
				}
				// An explicit label wins over the column's getToName value.
				if(labels != null && i < labels.length && labels[i] != null) {
					jsonGen.write("label",labels[i]);
				} else if(output[i].getToName() != null) {
					jsonGen.write("label",output[i].getToName());
				}
				jsonGen.writeEnd();
			}
		}
		jsonGen.writeEnd();
	}

	@Override
	protected void resultRowBegin(String resultContainer, String resultName, String resultDataName)
			throws ESIException {
		// With an array root and a single result, rows go straight into the root array, so nothing
		// is opened; resultRowEnd must skip the matching writeEnd.
		if(resultContainer == null) {
			if(writerConfig.isRootIsArray() && writerConfig.singleRootResult) {
				/* do nothing! */
			} else if(writerConfig.isRootIsArray()) {
				jsonGen.writeStartArray();
			} else if(resultDataName != null && writerConfig.singleRootResult) {
				jsonGen.writeStartArray(resultDataName);
			} else {
				jsonGen.writeStartArray(resultName);
			}
		} else {
			if(resultDataName != null && writerConfig.singleRootResult) {
				jsonGen.writeStartArray(resultDataName);
			} else {
				jsonGen.writeStartArray(resultName);
			}
		}		
	}

	@Override
	protected void resultRowEnd(String resultContainer, String resultName, String resultDataName, int count)
			throws ESIException {
		// This condition must stay the exact reverse of the do-nothing case in resultRowBegin, or
		// begin and end will no longer balance.
		if(!(resultContainer == null && writerConfig.isRootIsArray() && writerConfig.singleRootResult)) {
			jsonGen.writeEnd();
		}
	}

	/**
	 * Writes one row as an array or object. For each printed column, formatter output comes first
	 * and is always written as a string, then nulls, then jsonWrite by type; in object mode
	 * names[i] is the key, and names, prints and data share one index.
	 */
	@Override
	public void resultRowWrite(final int row, final String[] names, final ESIValueOutput[] formatter, final boolean[] prints, ESIValue... data)
			throws ESIException {
		if(((ESIWriterJSONDescriptor)writerConfig).rowAsArray) {
			jsonGen.writeStartArray();
		} else {
			jsonGen.writeStartObject();
		}
		for(int i =0; i < data.length; i++) {
			if(prints == null || prints[i]) {
				String formatted = null;
				// Arrays skip the formatter and are written as nested JSON arrays.
				if(!data[i].isArray() && formatter != null && i < formatter.length && formatter[i] != null && formatter[i].getOutputFormat() != null) {
					formatted = formatter[i].valueOutput(data[i]);
				}
				if(formatted != null) {
					if(((ESIWriterJSONDescriptor)writerConfig).rowAsArray) {
						jsonGen.write(formatted);
					} else {
						jsonGen.write(names[i], formatted);
					}
				} else if(data[i].isNull()) {
					if(((ESIWriterJSONDescriptor)writerConfig).rowAsArray) {
						jsonGen.writeNull();
					} else {
						jsonGen.writeNull(names[i]);
					}
				} else {
					if(((ESIWriterJSONDescriptor)writerConfig).rowAsArray) {
						jsonWrite(null, data[i]);
					} else {
						jsonWrite(names[i], data[i]);
					}
				}
			}
		}
		jsonGen.writeEnd();
	}

	@Override
	protected void arrayBegin(boolean anonymous, String name) throws ESIException {
		if(anonymous) {
			jsonGen.writeStartArray();
		} else {
			jsonGen.writeStartArray(name);
		}
	}

	@Override
	protected void arrayEnd(boolean anonymous, String name) throws ESIException {
		jsonGen.writeEnd();
	}

	@Override
	protected void arrayItem(String name, ESIValue val, boolean first) throws ESIException {
		jsonWrite(null, val);
	}

	/**
	 * The generator inserts separators itself, so this callback has nothing to write.
	 */
	@Override
	protected void arrayNext(String name) throws ESIException {
		// do nothing. Comma supported automatically.
	}

	@Override
	protected void fragmentWriteAString(boolean anonymous, String name, String value) throws ESIException {
		// Always written with a key, so this needs an open object; the anonymous flag is not used.
		jsonGen.write(name, value);
	}

	@Override
	protected void objectBegin(boolean anonymous, String name) throws ESIException {
		if(anonymous) {
			jsonGen.writeStartObject();
		} else {
			jsonGen.writeStartObject(name);
		}
	}

	@Override
	protected void objectEnd(boolean anonymous, String name) throws ESIException {
		jsonGen.writeEnd();
	}

	@Override
	protected void objectNext(String name) throws ESIException {
		/* do nothing! JSON Writer supports comma automatically */
	}
	
	@Override
	protected void objectElement(String name, String key, ESIValue val, boolean first) throws ESIException {
		jsonWrite(key, val);
	}

	@Override
	public void writeValueSet(String name, String v) throws ESIException {
		// The name is normalised like other labels, so a null name becomes a generated "valueN".
		name = buildName(name);
		if(v != null) {
			jsonGen.write(name, v);
		} else {
			jsonGen.writeNull(name);
		}
		first_item = false;
	}

	@Override
	protected void writeException(String errorBlockName, int code, String name, String message, Throwable cause) {
		if(closed) {
			// Once the writer is closed the generator can't be used, so the message only goes to
			// stderr.
			System.err.println("print exception to stderr because writer has been closed already!");
			System.err.println(message);
		} else {
			if(writerConfig.isRootIsArray()) {
				jsonGen.writeStartObject();
			} else {
				jsonGen.writeStartObject(errorBlockName);
			}
			Throwable lc = null, c = cause;
			// In single-text mode, name "q1", code 42 and message "bad" give "ERROR[q1]: Code 42,
			// bad", followed by one line for each cause when errorDetail is on.
			if(writerConfig.errorAsSingleText) {
				final StringBuilder sb = new StringBuilder("ERROR");
				if(name != null) {
					sb.append("[").append(name.replace("\"", "\\\"")).append("]:");
				}
				if(code != 0) {
					sb.append(" Code " + code +",");
				}
				sb.append(' ').append(message);
				if(writerConfig.errorDetail && c != null) {
					sb.append("\n caused:");
					while(c != null) {
						String cmsg = c.getMessage();
						// A cause with no message is shown by its class name.
						sb.append("\n\t* "+(cmsg!=null?c.getMessage():c.getClass().getName()));
						lc = c;c= lc.getCause();
					}
				}
				jsonGen.write("message", sb.toString());
			} else {
				// In structured mode, code 0 is left out and a missing name is written as
				// "unknown".
				if(code != 0) {
					jsonGen.write("code", code);
				}
				if(name != null) {
					jsonGen.write("name", name);
				} else {
					jsonGen.write("name","unknown");
				}
				jsonGen.write("message", message);
				if(writerConfig.errorDetail && c != null) {
					// Each cause in the chain becomes one object holding its class name and, if it
					// has one, its message.
					jsonGen.writeStartArray("caused");
					while(c != null) {
						jsonGen.writeStartObject();
						jsonGen.write("class",c.getClass().getName());
						String cmsg = c.getMessage();
						if(cmsg != null) {
							jsonGen.write("message",cmsg);
						}
						lc = c;c= lc.getCause();
						jsonGen.writeEnd();
					}
					jsonGen.writeEnd();
				}
			}
			jsonGen.writeEnd();
		}
	}

	@Override
	protected void writeWarning(int code, String name, Exception e) {
		// The object is unnamed, so this must run where a value without a key is allowed: at the
		// top level or inside an array.
		jsonGen.writeStartObject();
		if(writerConfig.errorAsSingleText) {
			// With code 7, name "q" and an IOException saying "disk": WARNING Code 7, RefName "q",
			// [java.io.IOException]: disk.
			StringBuilder sb = new StringBuilder("WARNING ");
			if(code != 0) {
				sb.append("Code "+code + ", ");
			}
			if(name != null) {
				sb.append("RefName \"" + name.replace("\"", "\\\"") + "\", ");
			}
			sb.append("[" + e.getClass().getName() + "]: " + e.getMessage());
			jsonGen.write("message", sb.toString());
		} else {
			if(code != 0) {
				jsonGen.write("code", code);
			}
			if(name != null) {
				jsonGen.write("name", name);
			}
			jsonGen.write("message", e.getMessage());
		}
		jsonGen.writeEnd();
	}


	@Override
	public void flush() throws IOException {
		jsonGen.flush();
	}

}
