/*
 * Renders database output as plain text on a byte stream, wrapping at 80 bytes and framing
 * sections with 80-byte separator lines drawn by writeLine. All text goes through write(String...)
 * or write(char), which share line_pos as the current column; writeLine and explicit resets set it
 * back to 0. Result sets print as a label row, a dashed line, then one tab-padded line per record.
 * Value sets and arrays print as comma-trailed items. Debug entries are queued by printDebug or
 * attachDebugList and printed by endDocument, which printException also calls.
 */
package vn.zenderix.DBTools.Writers;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import vn.zenderix.DBTools.ESIBaseType;
import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.ESIValueNULL;
import vn.zenderix.DBTools.ESIValueOutput;

public class ESIWriterSimple implements ESIWriter {
	/**
	 * Width in bytes of every separator line, and the column at which write wraps text.
	 */
	private final static int MAX_LINE_SIZE = 80;
	/**
	 * Length threshold for column padding: a cell shorter than this gets a tab, so a longer one
	 * still reaches the next tab stop.
	 */
	private final static int TAB_SIZE = 8;

	private final OutputStream output;
	private final ESIWriterSimpleDescriptor writerConfig;
	private boolean closed = false;
	/**
	 * Set by setWorkAsFragment or beginFragmentWriter and cleared by endFragmentWriter; the
	 * descriptor refuses to open a fragment while it is true.
	 */
	private boolean fragSwitch = false;
	/**
	 * Writer built over this same stream by beginFragmentWriter(name, descriptor);
	 * endFragmentWriter closes it and clears the field.
	 */
	private ESIWriter fragWriter = null;
	/**
	 * Queue of debug entries; it stays null until the first printDebug or attachDebugList, and
	 * endDocument prints it and resets it to null.
	 */
	private List<ESIVSet> debugList = null;
	/**
	 * Bytes written on the current line since the last newline; write uses it to decide where to
	 * wrap.
	 */
	private int line_pos = 0;
	/**
	 * Kept from beginDocument so endDocument can name the document in its closing line; it stays
	 * null if beginDocument was never called, and writeLine then skips it.
	 */
	private String docName = null;

	/**
	 * Uses a fresh descriptor, so text is encoded as UTF-8.
	 */
	public ESIWriterSimple(OutputStream output) throws ESIException {
		this(new ESIWriterSimpleDescriptor(), output);
	}

	protected ESIWriterSimple(ESIWriterSimpleDescriptor descriptor,
			OutputStream out) throws ESIException {
		// The asserts run only when assertions are enabled; otherwise a null stream fails on first
		// use.
		assert out != null;
		assert descriptor != null;
		this.writerConfig = descriptor;
		this.output = out;
	}

	@Override
	public void close() throws ESIException {
		if (!closed) {
			try {
				// The flag is set before flushing, so a failed flush still leaves the writer
				// closed and a second close does nothing; the stream itself is only flushed, never
				// closed.
				closed = true;
				this.output.flush();

			} catch (IOException e) {
				throw new ESIException(e);
			}
		}
	}

	@Override
	public void flush() throws IOException {
		this.output.flush();
	}

	@Override
	public String getWriterType() {
		return "Simple";
	}

	/**
	 * Draws a separator of '-' bytes.
	 */
	private void writeLine(String... head) throws IOException {
		writeLine((byte) '-', head);
	}

	/**
	 * Writes one full line of 80 fill bytes plus '\n', with the non-null head strings placed near
	 * the middle. The start column is 40 minus half the total character length, and never below
	 * 0: "Fragment " and "abc" (12 chars) start at column 34. Length is counted in chars but bytes
	 * are copied, so multi-byte text sits right of center.
	 */
	private void writeLine(byte c, String... head) throws IOException {
		// write center line
		byte[] line = new byte[MAX_LINE_SIZE + 1];
		Arrays.fill(line, c);

		int length = 0;
		for (String s : head)
			if (s != null)
				length += s.length();

		int i = Math.max(0, MAX_LINE_SIZE / 2 - length / 2);
		for (String s : head) {
			if (s == null)
				continue;
			byte[] buff = s.getBytes(writerConfig.getEncoding());
			// The copy may reach the last slot, but the newline is stored after the loop, so text
			// longer than the line is cut off and the line always ends with '\n'.
			for (int j = 0; i < line.length && j < buff.length; i++, j++)
				line[i] = buff[j];
		}
		line[MAX_LINE_SIZE] = '\n';
		this.output.write(line);
		// The line ended with '\n', so the next write starts at column 0.
		line_pos = 0;
	}

	/**
	 * Writes text in the configured charset and breaks it into lines of at most 80 bytes, counting
	 * from line_pos, plus the rest of a multi-byte character cut by the break. An embedded '\n'
	 * resets the column, and a segment that fills the line gets a '\n' appended. Null strings are
	 * skipped.
	 */
	private void write(String... str) throws IOException {
		for (String s : str) {
			if (s != null) {
				byte[] buff = s.getBytes(writerConfig.getEncoding());
				// i marks the start of the segment not yet written and lb scans ahead; the range
				// i..lb is written together, so the for-loop's own lb++ skips no byte.
				int i = 0;
				for (int lb = 0; lb < buff.length; lb++) {
					boolean do_lb = false;
					// Example: with line_pos 75 and "abcdefghij", the scan stops at lb 5 (75+5
					// reaches 80), so "abcde" and a newline are written and "fghij" starts the
					// next line with line_pos 5.
					while (lb < buff.length && buff[lb] != '\n'
							&& line_pos + lb - i < MAX_LINE_SIZE)
						lb++;
					if (line_pos + lb - i >= MAX_LINE_SIZE
							|| (lb < buff.length && buff[lb] == '\n'))
						do_lb = true;

					// A break never falls inside a multi-byte character: its continuation bytes
					// (10xxxxxx) stay on this line.
					while (do_lb && lb < buff.length && (buff[lb] & 0xC0) == 0x80)
						lb++;

					if (lb > i)
						this.output.write(buff, i, lb - i);

					// Consumes the embedded newline; the '\n' written below stands in for it.
					if (lb < buff.length && buff[lb] == '\n')
						lb++;

					if (do_lb) {
						line_pos = 0;
						this.output.write('\n');
					} else
						line_pos += lb - i;

					i = lb;
				}
			}
		}
	}

	/**
	 * OutputStream.write(int) keeps only the low byte of c. A '\n' passed here still counts as a
	 * column, so callers reset line_pos themselves after writing one.
	 */
	private void write(char c) throws IOException {
		this.output.write(c);
		line_pos++;
		if (line_pos >= MAX_LINE_SIZE) {
			this.output.write('\n');
			line_pos = 0;
		}
	}

	/**
	 * To process before any element is written to an object: Used to write "{"
	 * 
	 * @param name
	 * @throws ESIException
	 */
	protected void objectBegin(String name) throws ESIException {
		try {
			this.write(name != null ? name + ":{\n" : "{\n");
		} catch (IOException e) {
			throw new ESIException(e);
		}
	}

	/**
	 * To process after all elements are written to an object: Used to write "}"
	 * 
	 * @param name
	 * @throws ESIException
	 */
	protected void objectEnd(String name) throws ESIException {
		try {
			this.write("}\n");
		} catch (IOException e) {
			throw new ESIException(e);
		}
	}

	/**
	 * To prepare the parser for writing a new object element: Used to print a
	 * ','
	 * 
	 * @param name
	 * @throws ESIException
	 */
	protected void objectNext(String name) throws ESIException {
		try {
			this.write(',');
		} catch (IOException e) {
			throw new ESIException(e);
		}
	}

	/**
	 * Builds "key:value", with a leading comma unless first, and writes it through the wrapping
	 * write, so no newline is added.
	 */
	protected void objectElement(String name, String key, ESIValue val,
			boolean first) throws ESIException {
		StringBuilder sb = new StringBuilder();
		if (!first)
			sb.append(',');
		sb.append(key);
		sb.append(':');
		sb.append(val.toString());
		try {
			this.write(sb.toString());
		} catch (IOException e) {
			throw new ESIException(e);
		}
	}

	/**
	 * Wraps the error text in "error:{ ... }". ESIWriterSimpleDescriptor's isWriteMetaInfo returns
	 * true, so the body is written.
	 */
	protected void writerError(ESIVSet error) throws ESIException {
		objectBegin("error");
		if (writerConfig.isWriteMetaInfo()) {
			try {
				this.write(error.toString());
			} catch (IOException e) {
				throw new ESIException(e);
			}
		}
		objectEnd("error");
	}

	@Override
	public ESIWriterDescriptor getDescriptor() {
		return writerConfig;
	}

	@Override
	public void setWorkAsFragment() {
		fragSwitch = true;
	}

	@Override
	public boolean isFragment() {
		return fragSwitch;
	}

	@Override
	public ESIWriter beginFragmentWriter(String name,
			ESIWriterDescriptor fragdescriptor) throws ESIException {
		// The fragment writer gets this writer's own stream, so its bytes land between the
		// "Fragment" header and the dashed line written by endFragmentWriter. It keeps its own
		// column count.
		fragWriter = fragdescriptor.newWriter(beginFragmentWriter(name));
		return fragWriter;
	}

	@Override
	public OutputStream beginFragmentWriter(String name) throws ESIException {
		try {
			writeLine("Fragment ", name);
			// Flushes the header before another writer starts writing to the same stream.
			this.output.flush();

		} catch (IOException e) {
			throw new ESIException(e);
		}
		fragSwitch = true;
		return output;
	}

	@Override
	public void endFragmentWriter() throws ESIException {
		// This check runs only when assertions are enabled. Without them, calling
		// endFragmentWriter outside a fragment still closes any fragWriter and draws a dashed
		// line.
		assert fragSwitch : "Not in fragment!";
		fragSwitch = false;
		if (fragWriter != null) {
			try {
				fragWriter.close();
				fragWriter = null;
			} catch (Exception e) {
				throw new ESIException("closing fragWriter failed.", e);
			}
		}

		try {
			this.output.flush();
			// The fragment's output did not update line_pos, but writeLine writes a full line and
			// resets it anyway.
			writeLine();
		} catch (IOException e) {
			throw new ESIException("closing fragOutput failed.", e);
		}
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void beginDocument(String documentName) throws ESIException {
		try {
			docName = documentName;
			// Any write failure here is ignored, and docName is already stored.
			writeLine((byte) '=', " Begin of \"", documentName, "\" document ");
		} catch (IOException e) {
			;
		}
	}

	@Override
	public void endDocument() {
		try {
			if (debugList != null && debugList.size() > 0) {
				writeLine(" BEGIN OF DEBUG ");
				List<ESIVSet> list = debugList;
				// The list is detached before printing, so a later endDocument call, such as the
				// one from printException, does not print it again.
				debugList = null;
				boolean first = true;
				for (ESIVSet d : list) {
					if (!first) {
						// A "-----" line separates consecutive entries.
						write("-----\n");
					}
					first = false;
					for (String name : d.getNames()) {
						try {
							// Each entry prints as "name = value" lines; sqlString values are
							// trimmed.
							if (d.get(name) == null)
								write(name, " = null\n");
							else if (name.equals("sqlString"))
								write(name, " = ", d.get(name).toString()
										.trim(), "\n");
							else
								write(name, " = ", d.get(name).toString(), "\n");
						} catch (IOException e) {
							// A failed write ends endDocument here, so no END OF DEBUG or closing
							// line is written.
							return;
						}
					}
				}
				writeLine(" END OF DEBUG ");
			}
			// When beginDocument was never called, docName is null and the closing line omits the
			// name.
			writeLine((byte) '=', " End of \"", docName, "\" document ");
		} catch (IOException e) {
			return;
		}
	}

	@Override
	public void printParseException(Map<String, ESIException> parseExceptions) {
		try {
			writeLine(" BEGIN OF PARSE EXCEPTION ");
			for (String name : parseExceptions.keySet()) {
				ESIException e = parseExceptions.get(name);
				// One "name: message" line per entry; a null message is skipped by write, leaving
				// just "name: ".
				write(name, ": ", e.getMessage(), "\n");
			}
			writeLine(" END OF PARSE EXCEPTION ");
		} catch (IOException e) {
			;
		}
	}

	@Override
	public void printError(String name, String message) {
		try {
			// The leading newline starts the error on a fresh line, and write resets line_pos
			// there.
			write("\nERROR[" + name + "]: ", message, "\n");
		} catch (IOException e) {
			;
		}
	}

	@Override
	public void printWarning(List<ESIException> listOfException) {
		for (ESIException e : listOfException)
			try {
				// No newline follows a warning, so successive warnings run together on one line
				// until the 80-byte wrap.
				write("WARNING [", e.getClass().getName(), "]: ", e.getMessage());
			} catch (IOException e1) {
				return;
			}
	}

	@Override
	public void printException(Exception e) {
		printException(0, null, e);
	}

	/**
	 * A code of 0 and a null name leave out their lines; quotes in the name are escaped with a
	 * backslash.
	 */
	protected void printException(int code, String name, Exception e) {
		try {
			writeLine("ERROR");
			if (code != 0)
				this.write("\t* Code ", String.valueOf(code), "\n");
			if (name != null)
				this.write("\t* RefName \"", name.replace("\"", "\\\""), "\"\n");
			this.write("\t* Class: ", e.getClass().getName(), "\n");
			this.write("\t* Message: ", e.getMessage(), "\n");

			Throwable lastCause = null;
			// Walks the cause chain; lastCause ends on the deepest cause.
			for (Throwable c = e.getCause(); c != null; lastCause = c, c = lastCause
					.getCause()) {
				this.write("\n Caused:\n");
				this.write("\t* Class: ", c.getClass().getName(), "\n");
				this.write("\t* Message: ", c.getMessage(), "\n");
			}
			// The stack section appears only when e has at least one cause, and it lists e's own
			// frames, not the cause's.
			if (lastCause != null) {
				this.write("\n Stack:\n");
				for (StackTraceElement v : e.getStackTrace()) {
					this.write("\t* ", v.getClassName(), ".", v.getMethodName(),
							"[", String.valueOf(v.getLineNumber()), "]\n");
				}
			}

			writeLine("END OF ERROR");
		} catch (IOException e1) {
			;
		}
		// Always closes the document after the report, flushing queued debug entries and writing
		// the closing '=' line.
		endDocument();
	}

	@Override
	public void printException(ESIException e) {
		printException(e.getCode(), e.getName(), e);
	}

	@Override
	public void attachDebugList(List<ESIVSet> list) {
		// With no queue yet, the caller's list itself becomes the queue, so later printDebug calls
		// add to that same list.
		if (debugList != null) {
			debugList.addAll(list);
		} else {
			debugList = list;
		}
	}

	@Override
	public void printDebug(ESIVSet debugInfo) {
		if (debugList == null)
			debugList = new LinkedList<ESIVSet>();
		debugList.add(debugInfo);
	}

	@Override
	public int writeResultSet(String name, ResultSet rsData)
			throws ESIException {
		// Passing null columns prints every result-set column; a limit of 0 means no limit.
		return writeResultSet(name, rsData, null, 0);
	}

	@Override
	public int writeResultSet(String name, ResultSet rsData, int limit)
			throws ESIException {
		return writeResultSet(name, rsData, null, limit);
	}

	@Override
	public int writeResultSet(String name, ResultSet rsData,
			ESIResultSetColumn[] output, ESIValueOutput... formater)
			throws ESIException {
		return writeResultSet(name, rsData, output, 0, formater);
	}

	@Override
	public int writeResultSet(String name, ResultSet rsData,
			ESIResultSetColumn[] output, int limit, ESIValueOutput... formater)
			throws ESIException {
		// ignores[i] marks a requested column missing from the result set; nulls[i] marks a
		// missing column that still prints as a typed null.
		boolean[] ignores = null;
		boolean[] nulls = null;

		try {
			writeLine(name);
			ResultSetMetaData meta = rsData.getMetaData();
			if (output == null) {
				output = new ESIResultSetColumn[meta.getColumnCount()];
				// Without a column list, every column is present and nulls stays null; it is never
				// read because the !ignores[i] test short-circuits.
				ignores = new boolean[meta.getColumnCount()];
				for (int i = 0; i < output.length; i++) {
					output[i] = new ESIResultSetColumn(i + 1, meta);
					ignores[i] = false;
				}
			} else {
				Set<String> labels = new HashSet<>();
				for (int i = 1; i <= meta.getColumnCount(); i++)
					labels.add(meta.getColumnLabel(i));
				ignores = new boolean[output.length];
				nulls = new boolean[output.length];
				for (int i = 0; i < output.length; i++) {
					// DEFAULT counts the column as present without checking; THROW requires it and
					// throws when absent; any other action falls through to the presence check
					// below.
					switch (output[i].getIfAbsent()) {
					case DEFAULT:
						ignores[i] = false;
						continue;
					case THROW:
						// An index is checked only against the upper bound of the column count.
						if ((output[i].accessByIndex() && output[i].getColumn() <= meta
								.getColumnCount())
								|| (output[i].accessByName() && labels
										.contains(output[i].getColName())))
							ignores[i] = false;
						else
							throw new ESIException(output[i].getColName(),
									"Column output " + output[i].toString()
											+ " is not found in resultset labels");
						break;
					default:
						break;
					}
					if ((output[i].accessByIndex() && output[i].getColumn() <= meta
							.getColumnCount())
							|| (output[i].accessByName() && labels.contains(output[i]
									.getColName()))) {
						ignores[i] = false;
					} else {
						ignores[i] = true;
						// Only the NULL action prints a missing column; any other action drops it
						// from the output.
						nulls[i] = output[i].getIfAbsent().equals(
								ESIResultSetColumn.ABSENT_ACTION.NULL);
					}
				}
			}

			if (writerConfig.isWriteMetaInfo()) {
				for (int i = 0; i < output.length; i++)
					if (!ignores[i] || nulls[i]) {
						String l = output[i].toString();
						if (i == output.length - 1)
							this.write(l);
						else if (output[i].isNumber()) {
							if (l.length() < TAB_SIZE)
								this.write(l, "\t");
							else
								this.write(l, " ");
						} else if (output[i].isDateOrTime()) {
							if (l.length() < TAB_SIZE)
								this.write(l, "\t\t    ");
							else if (l.length() < 16)
								this.write(l, "\t    ");
							else
								this.write(l.substring(0, Math.min(l.length(), 19)), " ");
						} else {
							if (l.length() < TAB_SIZE)
								this.write(l, "\t\t");
							else if (l.length() < 16)
								this.write(l, "\t");
							else
								this.write(l.substring(0, 16), " ");
						}
					}
				this.write('\n');
				// write('\n') counted a column, so the column is reset by hand.
				line_pos = 0;
			}
			writeLine();

			// begin write each row
			int rows = 0;

			try {
				while (rsData.next()) {
					rows++;
					// Rows past the limit are still read and counted but not printed, so the
					// return value is the full row count: limit 10 over 25 rows prints 10 and
					// returns 25.
					if (limit > 0 && rows > limit)
						continue;
					for (int i = 0; i < output.length; i++)
						if (!ignores[i] || nulls[i]) {
							ESIValue data;
							if (ignores[i])
								data = ESIValueNULL.buildNULLValue(output[i]
										.getType());
							else
								data = output[i].getValue(rsData);

							String o = data.toString();
							if (i == output.length - 1)
								this.write(o);
							else if (output[i].isNumber()) {
								if (o.length() < TAB_SIZE)
									this.write(o, "\t");
								else
									this.write(o, " ");
							} else if (output[i].isDateOrTime()) {
								// A date value shorter than 10 gets two tabs and four spaces, one
								// shorter than 19 gets a tab and four spaces, and a longer one
								// gets one space. Values are never cut.
								if (o.length() < 10)
									this.write(o, "\t\t    ");
								else if (o.length() < 19)
									this.write(o, "\t    ");
								else
									this.write(o, " ");
							} else {
								if (o.length() < TAB_SIZE)
									this.write(o, "\t\t");
								else if (o.length() < 16)
									this.write(o, "\t");
								else
									this.write(o, " ");
							}
						}
					this.write('\n');
					line_pos = 0;
				}
				writeLine();

			} catch (SQLException e) {
				// A database error while reading rows becomes an ESIException, while a write
				// failure just ends the loop; the result set is closed in either case.
				throw new ESIException(name, "write result set error", e);
			} catch (IOException e) {
				;
			} finally {
				try {
					rsData.close();
				} catch (SQLException e) {
					;
				}
			}

			return rows;
		} catch (SQLException e) {
			// A failure while reading metadata becomes an ESIException; a failed header write
			// returns 0.
			throw new ESIException("Column output auto-create failed", e);
		} catch (IOException e) {
			return 0;
		}

	}

	@Override
	public void beginResultSet(String name, boolean withMeta)
			throws ESIException {
		try {
			this.writeLine(name);
		} catch (IOException e) {
			throw new ESIException("IOException[beginResultSet]", e);
		}
	}

	@Override
	public void writeResultSetMeta(String name, String[] labels,
			ESIBaseType[] types) throws ESIException {
		try {
			// types must have at least as many entries as labels; the padding matches the header
			// in writeResultSet.
			for (int i = 0; i < labels.length; i++) {
				String l = labels[i];
				if (i == labels.length - 1)
					this.write(l);
				else if (types[i].isNumber()) {
					if (l.length() < TAB_SIZE)
						this.write(l, "\t");
					else
						this.write(l, " ");
				} else if (types[i].isDateOrTime()) {
					if (l.length() < TAB_SIZE)
						this.write(l, "\t\t    ");
					else if (l.length() < 16)
						this.write(l, "\t    ");
					else
						this.write(l.substring(0, Math.min(l.length(), 19)), " ");
				} else {
					if (l.length() < TAB_SIZE)
						this.write(l, "\t\t");
					else if (l.length() < 16)
						this.write(l, "\t");
					else
						this.write(l.substring(0, 16), " ");
				}
			}
			this.write('\n');
			line_pos = 0;
			writeLine();
		} catch (IOException e) {
			throw new ESIException("IOException[writeResultSetMeta]", e);
		}
	}

	@Override
	public void writeResultSetRow(String name, String[] labels,
			ESIValueOutput[] formatter, ESIValue... datas) throws ESIException {
		try {
			// Each call prints one line of cells followed by a dashed line, so rows are separated
			// by separators.
			for (int i = 0; i < datas.length; i++) {
				String o = datas[i].toString();
				if (i == datas.length - 1)
					this.write(o);
				else if (datas[i].isNumber()) {
					if (o.length() < TAB_SIZE)
						this.write(o, "\t");
					else
						this.write(o, " ");
				} else if (datas[i].isDateOrTime()) {
					if (o.length() < 10)
						this.write(o, "\t\t    ");
					else if (o.length() < 19)
						this.write(o, "\t    ");
					else
						this.write(o, " ");
				} else {
					if (o.length() < TAB_SIZE)
						this.write(o, "\t\t");
					else if (o.length() < 16)
						this.write(o, "\t");
					else
						this.write(o, " ");
				}
			}
			this.write('\n');
			line_pos = 0;
			writeLine();
		} catch (IOException e) {
			throw new ESIException("writeResultSetRow[writeResultSetMeta]", e);
		}
	}

	@Override
	public void endResultSet(String name) throws ESIException {

	}

	@Override
	public void beginValueSet(String name) throws ESIException {
		try {
			// A null name is replaced with " Anonymous ".
			this.writeLine(name != null ? name : " Anonymous ");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void writeValueSet(ESIVSet valSet) throws ESIException {
		if (valSet != null)
			for (int i = 1; i <= valSet.size(); i++)
				try {
					if (valSet.get(i) == null)
						this.write(valSet.getName(i), " = null, ");
					else
						this.write(valSet.getName(i), " = ", valSet.get(i)
								.toString(), ", ");
				} catch (IOException e) {
					// A failed write silently stops the remaining entries.
					return;
				}
	}

	@Override
	public void writeValueSet(Map<String, ESIValue> valMap) throws ESIException {
		if (valMap != null) {

			// Pairs follow the map's iteration order and print as "key= value, ".
			for (String k : valMap.keySet()) {
				try {

					if (valMap.get(k) == null)
						this.write(k, "= null, ");
					else
						this.write(k, "= ", valMap.get(k).toString(), ", ");
				} catch (IOException e) {
					return;
				}
			}
		}
	}

	@Override
	public void writeValueSet(String name, ESIValue val) throws ESIException {
		try {
			if (val == null)
				this.write(name, "= null, ");
			else
				this.write(name, "= ", val.toString(), ", ");
		} catch (IOException e) {
			;
		}
	}

	@Override
	public void writeValueSet(String name, String v) throws ESIException {
		try {
			this.write(name, "= ", v, ", ");
		} catch (IOException e) {
			;
		}

	}

	@Override
	public void endValueSet() {
		try {
			// The newline ends the run of pairs; writeLine then resets the column.
			this.write('\n');
			writeLine();
		} catch (IOException e) {
			;
		}
	}

	@Override
	public void beginValueArray(String name) throws ESIException {
		try {
			this.write('[');
		} catch (IOException e) {
			;
		}
	}

	@Override
	public void writeValueArray(ESIValueArray valArray) throws ESIException {
		if (valArray == null)
			return;
		try {
			// This form brackets its own items; every item, the last one included, is followed by
			// ", ".
			this.write('[');
			if (valArray.size() > 0) {
				for (int i = 0; i < valArray.size(); i++) {
					if (valArray.getItem(i) == null)
						this.write("null, ");
					else
						this.write(valArray.getItem(i).toString(), ", ");
				}
			}
			this.write(']');
		} catch (IOException e) {
			;
		}
	}

	@Override
	public void writeValueArray(List<ESIValue> valList) throws ESIException {
		if (valList == null)
			return;
		try {

			if (valList != null && valList.size() > 0) {
				// Unlike the ESIValueArray form, this one adds no brackets; callers pair it with
				// beginValueArray and endValueArray.
				for (int i = 0; i < valList.size(); i++) {
					if (valList.get(i) == null)
						this.write("null, ");
					else
						this.write(valList.get(i).toString(), ", ");
				}
			}
		} catch (IOException e) {
			;
		}
	}

	@Override
	public void writeValueArray(ESIValue... val) throws ESIException {
		try {
			for (int i = 0; i < val.length; i++) {
				if (val[i] == null)
					this.write("null, ");
				else
					this.write(val[i].toString(), ", ");
			}
		} catch (IOException e) {
			;
		}
	}

	@Override
	public void endValueArray() {
		try {
			this.write("]\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void writeArray(String name, ESIValue[] val) throws ESIException {
		try {

			// Prints "name = [", the items through the varargs writeValueArray, then "]\n".
			this.write(name, " = [");
			writeValueArray(val);
			this.write("]\n");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void setProperties(Properties prop) {
	}
}
