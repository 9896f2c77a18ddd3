/*
 * Reads a UTF-8 text stream one line per call and turns each line into an ESIVSet of separated
 * fields. getValueSet opens the stream on its first call and keeps it open across later calls. It
 * passes each line to parseLine, a character state machine that splits fields, strips quotes and
 * expands escapes. Fields are matched by position to the entries of nameSource in their iteration
 * order, and surplus fields are appended as unnamed nstring values.
 */
package vn.zenderix.DBTools.Readers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIVSetReader;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueParse;

public class ESIVSetTextStreamReader extends ESIVSetReader {

	public static final String VSOURCE_SERIALIZED_TEXT = "SerializedTextStream";
	
	public static final char DEFAULT_FS = ',';
	public static final char DEFAULT_QUOTE = '"';
	public static final char DEFAULT_ESC = '\\';
	public static final char NESTED_ARRAY_START = '[';
	public static final char NESTED_ARRAY_END = ']';

	private char fs = DEFAULT_FS;
	private char qt = DEFAULT_QUOTE;
	private char esc = DEFAULT_ESC;
	private boolean quote_optional = true;
	private boolean empty_is_null = true;
	private boolean nested_array = false;
	private int skip_lines = 0;
	private boolean ignore_spaces = true;

	/**
	 * A character option takes the first character of value, so an empty value throws; unknown
	 * names go to the superclass.
	 */
	@Override
	public void setProperty(String name, String value) {
		switch (name) {
			case "feild_separator":
				fs = value.charAt(0);
				break;
			case "quote":
				qt = value.charAt(0);
				break;
			case "escape":
				esc = value.charAt(0);
				break;
			case "quote_optional":
				quote_optional = Boolean.parseBoolean(value);
				break;
			case "empty_is_null":
				empty_is_null = Boolean.parseBoolean(value);
				break;
			case "nested_array":
				nested_array = Boolean.parseBoolean(value);
				break;
			case "skip_lines":
				skip_lines = Integer.parseInt(value);
				break;
			case "ignore_spaces":
				ignore_spaces = Boolean.parseBoolean(value);
				break;
			default:
				super.setProperty(name, value);
		}
	}

	private java.io.BufferedReader reader = null;
	private int skip = 0;
	@Override
	public ESIVSet getValueSet(Object source, Map<String, ESIException> parseExceptions)  {
		if (reader == null) {
			skip = skip_lines;
			reader = new java.io.BufferedReader(new java.io.InputStreamReader((java.io.InputStream)source, StandardCharsets.UTF_8));
		}
		try {
			String line = reader.readLine();
			// skip is reset only when the reader is created, so skip_lines drops header lines at
			// the start of the stream, not before every line.
			while (skip > 0 && line != null) {
				skip--;
				line = reader.readLine();
			}
			if (line == null) {
				reader.close();
				reader = null;
				return null;
			}
			ESIVSet set = new ESIVSet();
			List<String> out;
			try {
				out = parseLine(line, false);
			} catch (IllegalStateException e) {
				parseExceptions.put("line", new ESIException("Error parsing line: " + e.getMessage()));
				return null;
			}
			Iterator<Map.Entry<String, ESIValueParse>> ni = nameSource.entrySet().iterator();
			ESIValueParse parser;
			for (String v: out) {
				if (ni.hasNext()) {
					Map.Entry<String, ESIValueParse> ent = ni.next();
					parser = ent.getValue();
					try {
						if (v == null) {
							set.putValue(ent.getKey(), ESIValue.buildNULLValue(parser.getType()));
							continue;
						}
						set.putValue(ent.getKey(), parser.parseValue(v));
					} catch (ESIException e) {
						parseExceptions.put(ent.getKey(), e);
					}
				} else {
					try {
						set.addValue(ESIValue.buildValue("nstring", v));
					} catch (ESIException e) {
						parseExceptions.put(v, e);
					}
				}
			}
			return set;
		} catch (java.io.IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	private static final int STATE_ZERO			= 0;
	private static final int STATE_START_QUOTE	= 1;
	private static final int STATE_STOP_QUOTE	= 2;
	private static final int STATE_LOOSE_QUOTE	= 3;
	private static final int STATE_IN_QUOTE_FIELD	= 4;
	private static final int STATE_IN_FIELD		= 5;
	private static final int STATE_DELIMITER	= 6;
	private static final int STATE_ESC_IN_QUOTE	= 7;
	private static final int STATE_ESC			= 8;
	private static final int STATE_LEAD_SPACE	= 9;
	private static final int STATE_TRAIL_SPACE	= 10;
	private static final int STATE_TRAIL_DELIMITER	= 11;

	/**
	 * The buffer and list are shared by every parseLine call, including the nested call for
	 * arrays, so a returned list is only valid until the next call.
	 */
	StringBuilder sb = new StringBuilder(1024);
	List<String> out = new ArrayList<>(128);

	/**
	 * A separator only moves to STATE_DELIMITER; the field is emitted when the next character
	 * arrives, and that character is then handled as the start of a new field by the code after
	 * the switch. Trace: a,"b""c", gives "a", then b"c with the doubled quote kept once, then a
	 * trailing null.
	 */
	List<String> parseLine(String line, boolean in_array) {
		int i = 0, state = STATE_ZERO;
		char c;
		out.clear();
		sb.setLength(0);
		
		boolean isLastQuoted = false;
		// one extra step past the end closes the pending quote, escape or field
		for (; i <= line.length(); i++) {
			// At the end a pending quote receives qt, which closes it; a pending escape receives
			// esc, which is kept literally; and any other state receives fs, which flushes an
			// unquoted field.
			c = i < line.length() ? line.charAt(i) : 
				(state == STATE_START_QUOTE || state == STATE_IN_QUOTE_FIELD ? qt : (state == STATE_ESC_IN_QUOTE || state== STATE_ESC) ? esc : fs);

			switch (state) {	
				case STATE_ZERO: case STATE_DELIMITER:
					if (state == STATE_DELIMITER) {
						if (sb.length() > 0) {
							out.add(sb.toString());
							sb.setLength(0);
						} else if (empty_is_null && !isLastQuoted) {
							out.add(null);
						} else {
							out.add("");
						}
					}
					break;
				case STATE_START_QUOTE: case STATE_IN_QUOTE_FIELD:
					// When the escape and quote characters are the same, this branch is skipped
					// and a doubled quote is handled by STATE_LOOSE_QUOTE.
					if (c == esc && esc != qt) {
						state = STATE_ESC_IN_QUOTE;
						continue;
					}
					if (c == qt) {
						state = STATE_LOOSE_QUOTE;
						continue;
					}
					state = STATE_IN_QUOTE_FIELD;
					sb.append(c);
					continue;
				// Leading spaces are dropped: break sends each one to the code below, which stays
				// in this state until a non-space starts the field.
				case STATE_LEAD_SPACE:
					break;
				case STATE_TRAIL_SPACE:
					if (c == fs) {
						state = STATE_DELIMITER;
						continue;
					} else {
						throw new IllegalStateException("Space after quote must be followed by delimiter.");
					}
				case STATE_IN_FIELD:
					if (c == esc) {
						state = STATE_ESC;
						continue;
					}
					if (c == fs) {
						state = STATE_DELIMITER;
						continue;
					}
					sb.append(c);
					continue;
				// Characters after a closing quote are discarded up to the separator. Once a space
				// or tab is seen here, the next character must be the separator.
				case STATE_STOP_QUOTE:
					if (c == fs) {
						state = STATE_DELIMITER;
						continue;
					}
					if (ignore_spaces && (c == ' ' || c == '\t')) {
						state = STATE_TRAIL_SPACE;
					}
					continue;
				case STATE_LOOSE_QUOTE:
					if (c == qt) {
						state = STATE_IN_QUOTE_FIELD;
						sb.append(qt);
						continue;
					}
					if (c == fs) {
						state = STATE_DELIMITER;
						continue;
					}
					state = STATE_STOP_QUOTE;
					continue;
				case STATE_ESC: case STATE_ESC_IN_QUOTE:
					// s, t and n become space, tab and newline, and the escape or quote character
					// stands for itself. Any other character keeps the escape in front of it.
					if (c == 's') {
						sb.append(' ');
					} else if (c == 't') {
						sb.append('\t');
					} else if (c == 'n') {
						sb.append('\n');
					} else if (c == esc || c == qt) {
						sb.append(c);
					} else {
						sb.append(esc).append(c);
					}
					if (state == STATE_ESC_IN_QUOTE) {
						state = STATE_IN_QUOTE_FIELD;
						continue;
					}
					state = STATE_IN_FIELD;
					continue;
				default:
					throw new IllegalStateException("Sai state, can xem lai code.");
			}
			// A separator at the last step becomes STATE_TRAIL_DELIMITER, which adds one empty
			// field after the loop; an empty line therefore yields a single null field when
			// empty_is_null is set.
			if (c == qt) {
				state = STATE_START_QUOTE;
				isLastQuoted = true;
			} else {
				isLastQuoted = false;
				if (c == fs) {
					state = (i == line.length()) ? STATE_TRAIL_DELIMITER : STATE_DELIMITER;
				} else if (ignore_spaces && (c == ' ' || c == '\t')) {
					state = STATE_LEAD_SPACE;
				} else {
					if (!quote_optional) {
						throw new IllegalStateException("Must have quote after delimiter.");
					}
					if (!nested_array || in_array || c != NESTED_ARRAY_START) {
						state = STATE_IN_FIELD;
						sb.append(c);
					} else {
						// The text up to the first closing bracket is parsed with in_array set, so
						// it is not nested again, and is stored in the list's toString form: [1,2]
						// becomes "[1, 2]".
						int j = line.indexOf(NESTED_ARRAY_END, i);
						if (j > 0) {
							// the nested call reuses out and sb, so the fields read so far are kept aside
							List<String> fields = new ArrayList<>(out);
							String array = parseLine(line.substring(i + 1, j), true).toString();
							out.clear();
							out.addAll(fields);
							out.add(array);
							sb.setLength(0);
							// the separator after the closing bracket ends the array field
							state = STATE_ZERO;
							i = j + 1;
						}
					}
				}
			}
		}
		if (sb.length() > 0 || isLastQuoted) {
			out.add(sb.toString());
		}
		if (state == STATE_TRAIL_DELIMITER) {
			if (empty_is_null) {
				out.add(null);
			} else {
				out.add("");	
			}
		}
		return out;
	}


	@Override
	protected ESIValueParse newSource(String name, Element elm) throws ESIException {
		return new ESIValueParse(elm);
	}

	@Override
	public String getSourceType() {
		return VSOURCE_SERIALIZED_TEXT;
	}
}
