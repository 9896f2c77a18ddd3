/*
 * Writes tabular data as delimited text (CSV-style) to an output stream, along with bracketed
 * value sets and arrays, error and warning lines, and collected debug entries. The constructor may
 * write a byte-order mark and then wraps the stream in one PrintWriter that every method prints
 * through. Rows from a JDBC ResultSet or from value arrays are built in writeRow, which applies
 * quoting and escaping through quoteString. Fragment methods send nested output into an in-memory
 * buffer, which is copied back into the main output by endFragmentWriter or by close. Debug
 * entries are collected as they arrive and printed once by endDocument; close sets outputWriter to
 * null, which marks the writer as closed.
 */
package vn.zenderix.DBTools.Writers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import vn.zenderix.DBTools.ESIBaseType;
import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.ESIValueNULL;
import vn.zenderix.DBTools.ESIValueOutput;

/**
 * Write CSV (Comma or Semicolon Separator Value) format to output. Columns should be named and both values and names are often quoted.
 * <BR/>Important Options:
 * <ul><li>Write header</li>
 * <li>Quote escape character</li>
 * </ul>
 */
public class ESIWriterCSV implements ESIWriter{

	/**
	 * Matches digits with an optional single '.' or ',' part, so "00123" and "12,5" match but "-3"
	 * and "1e5" do not; it is used only for text values in excel mode.
	 */
	private static final Pattern TEXT_IS_NUMBER = Pattern.compile("\\d+([.,]\\d+)?");
	
	/**
	 * Read by every formatting method for separator, quote, escape, line end and header options.
	 */
	private final ESIWriterCSVDescriptor writerConfig;
	/**
	 * When true, line ends are written with println instead of printing lineEnd.
	 */
	private final boolean lineEndIsSystem;
	private final boolean dontEscape;
	
	/**
	 * Null once closed; close and isClosed both test for null here.
	 */
	private PrintWriter outputWriter = null;
	private boolean fragSwitch = false;
	/**
	 * Created lazily by the first beginFragmentWriter and reused afterwards; endFragmentWriter
	 * resets it after copying.
	 */
	private ByteArrayOutputStream fragOutput = null;
	/**
	 * Remembered so that endFragmentWriter can close it before the buffer is copied.
	 */
	private ESIWriter fragWriter = null;
	
	/**
	 * True right after beginValueSet; each value-set write clears it, so later elements get a
	 * leading separator.
	 */
	private boolean firstObjItem = false;
	/**
	 * Filled by printDebug and attachDebugList and printed by endDocument.
	 */
	private List<ESIVSet> debugList = null;

	public ESIWriterCSV(OutputStream output) throws ESIException {
		this(new ESIWriterCSVDescriptor(), output);
	}
	
	protected ESIWriterCSV(ESIWriterCSVDescriptor descriptor, OutputStream out) throws ESIException{
		assert out != null;
		assert descriptor != null;
		writerConfig = descriptor;

		// The BOM goes straight to the raw stream before it is wrapped, so it comes before any
		// text; other encodings get no BOM even when writeBOM is set.
		if(writerConfig.writeBOM){
			try {
				if(StandardCharsets.UTF_8.equals(writerConfig.getEncoding())){
					out.write(0xEF);
					out.write(0xBB);
					out.write(0xBF);
				}else if(StandardCharsets.UTF_16LE.equals(writerConfig.getEncoding())){
					out.write(0xFF);
					out.write(0xFE);
				}else if(StandardCharsets.UTF_16BE.equals(writerConfig.getEncoding())){
					out.write(0xFE);
					out.write(0xFF);
				}
			} catch (IOException e) {
				throw new ESIException("Writing BOM failed", e);
			}
		}
		//common writer
		outputWriter = new PrintWriter(new OutputStreamWriter(out, writerConfig.getEncoding()));
		// A NUL escape character turns off the quote and separator escaping in quoteString.
		dontEscape = (('\0' == writerConfig.escapeChar));
		lineEndIsSystem = writerConfig.lineEnd.equals(System.lineSeparator());
		
	}

	@Override
	public void close() throws ESIException {
		// A second close does nothing.
		if(outputWriter == null){
			return;	//it is already closed
		}
		// Fragment text still held in the buffer is decoded with this writer's encoding and
		// written out before the main writer is closed.
		if(fragOutput != null){
			outputWriter.write(new String(fragOutput.toByteArray(), writerConfig.getEncoding()));
			try {
				fragOutput.close();
				fragOutput = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Closing the PrintWriter also closes the wrapped OutputStream.
		outputWriter.close();
		outputWriter = null;
	}

	@Override
	public void flush() throws IOException {
		// Requires an open writer, because outputWriter is null after close.
		outputWriter.flush();
	}

	@Override
	public String getWriterType() {
		return "CSV";
	}

	/**
	 * Returns "" for null or empty input. With quoteText and escapeChar '\\', the input a"b comes
	 * out as a\"b. Without quoteText, the separator is escaped instead. Line breaks become literal
	 * \n or \r when the escape character is a backslash, and spaces otherwise.
	 */
	private String quoteString(String s){
		if(s == null || s.isEmpty()) return "";
		if(!dontEscape){
			if(writerConfig.quoteText){
				s = s.replace(String.valueOf(writerConfig.quoteChar), String.valueOf(writerConfig.escapeChar) + writerConfig.quoteChar);
			}else{
				s = s.replace(String.valueOf(writerConfig.separator), String.valueOf(writerConfig.escapeChar) + writerConfig.separator);
			}
		}
		if(writerConfig.escapeChar == '\\'){
			s = s.replace("\n", "\\n").replace("\r", "\\r");
		}else{
			s = s.replace("\n", " ").replace("\r", " ");
		}
		// A tab inside a value would split a tab-separated field, so it is escaped or replaced.
		if(writerConfig.separator == '\t'){
			if(writerConfig.escapeChar == '\\'){
				return s.replace("\t", "\\t");
			}else{
				return s.replace("\t", " ");	//if separator is Tab and it cannot be escaped, replace it with blankspace
			}
		}//else
		return s;
	}
	
	//null-safe toString
	private String valueToString(ESIValue data){
		if (data == null) {
			return null;
		}else{
			return data.toString();
		}
	}
	
	/**
	 * Builds one delimited line from data, using formatter[i] for column i when one exists. An
	 * empty data array still writes a line end.
	 */
	public void writeRow(ESIValue[] data, ESIValueOutput[] formatter) throws ESIException{
		StringBuilder sb = new StringBuilder(data.length * 6);
		for (int i = 0; i < data.length; i++) {
			// A null entry is dropped together with the separator in front of it, so the line has
			// one field fewer. writeResultSet uses this for absent columns.
			if(data[i] == null){
				continue;
			}
			if (i > 0){
				sb.append(writerConfig.separator);
			}
			// If nullAsEmpty is false, a null value leaves only the separator, giving a blank
			// field. If it is true, the value goes to the text branch and becomes an empty quoted
			// field when quoteText is set.
			if(data[i].isNull() && !writerConfig.nullAsEmpty){
				continue;	//null as blank
			}else{
				if ((data[i].isNumber()) && !data[i].isNull()){
					// isForceQuote or quoteNumber wraps numbers in quoteChar; the same check
					// closes the quote below.
					if(writerConfig.isForceQuote || writerConfig.quoteNumber){
						sb.append(writerConfig.quoteChar);	//quote number value
					}
					// Without a formatter the number's toString is written as is, with no
					// escaping.
					if(i >= formatter.length || formatter[i] == null){
						sb.append(data[i].toString());
					}else if(i < formatter.length && formatter[i].getOutputFormat() != null){
						sb.append(quoteString(formatter[i].valueOutput(data[i])));
					}else{
						// If a formatter exists but has no output format, the plain toString is
						// used. For example, with separator ',' and escapeChar '\\', the value 1,5
						// is written as 1\,5.
						String str = data[i].toString();
						//unquoted number: escape separator inside it
						if(!writerConfig.quoteNumber && writerConfig.escapeChar != '\0'){
							str = str.replace(String.valueOf(writerConfig.separator), String.valueOf(writerConfig.escapeChar) + writerConfig.separator);
						}
						sb.append(str);
					}
					if(writerConfig.isForceQuote || writerConfig.quoteNumber){
						sb.append(writerConfig.quoteChar);	//quote number value
					}
				}else{ //text and null
					if(writerConfig.quoteText){
						sb.append(writerConfig.quoteChar);	//quote string value
					}
					if(!data[i].isNull()){
						String str = data[i].toString();
						//Excel hack: put text that is actually number into a formular plain string
						if(writerConfig.excelMode && !str.isEmpty() && Character.isDigit(str.charAt(0)) && TEXT_IS_NUMBER.matcher(str).matches()){
							str = "=\"" + str + "\"";
						}
						sb.append(quoteString(str));
					}
					if(writerConfig.quoteText){
						sb.append(writerConfig.quoteChar);	//quote string value
					}
				}//text/null
			}//not null
		}//for
		outputWriter.print(sb.toString());	//write the row
		// The row is terminated by either the platform separator or the configured lineEnd.
		if(lineEndIsSystem){
			outputWriter.println();
		}else{
			outputWriter.print(writerConfig.lineEnd);
		}
	}
	
	/**
	 * Write the begin of a value set or a structure row, i.e. "name=(" or "(".
	 * @param name if a name is written in front of brace (name=)
	 */
	protected void objectBegin(String name) throws ESIException{
		outputWriter.print(name != null? name+"=(" : "(");
	}
	/**
	 * Write the end of a value set or a structure row, i.e. ")".
	 */
	protected void objectEnd(String name) throws ESIException{
		outputWriter.print(")");
	}
	
	/**
	 * Write the item separator ";" in a value set or a structure row.
	 * @param name name of the value set
	 */
	protected void objectNext(String name) throws ESIException{
		outputWriter.print(';');
	}
	
	/**
	 * Write an element key=quote(value) in a value set or a structure row, preceded by ";" unless it is the first one.
	 * @param name name of the value set
	 */
	protected void objectElement(String name, String key, ESIValue val, boolean first) throws ESIException{
		// Uses a fixed ';' rather than the configured separator, and always puts quoteChar around
		// the value.
		StringBuilder sb = new StringBuilder();
		if(!first)sb.append(';');
		sb.append(key);
		sb.append('=');
		sb.append(writerConfig.quoteChar);
		sb.append(quoteString(valueToString(val)));
		sb.append(writerConfig.quoteChar);
		outputWriter.print(sb.toString());
	}
	
	protected void writerError(ESIVSet error)  throws ESIException{
		//simple write error name=quoteChar error quoteChar
		objectBegin("error");
		// With meta info on, every entry is printed as key=quoted value; otherwise only the
		// "message" entry is printed.
		if(writerConfig.isWriteMetaInfo()){
			for(String k : error.getNames()){
				outputWriter.print(k+"="+writerConfig.quoteChar+quoteString(valueToString(error.get(k)))+writerConfig.quoteChar);			
			}
		}else{
			outputWriter.print(quoteString(valueToString(error.get("message"))));
		}
		objectEnd("error");
	}
	
	/*
	 * advance writing results
	 */

	@Override
	public ESIWriterDescriptor getDescriptor() {
		return writerConfig;
	}
	
	@Override
	public void setWorkAsFragment(){
		// The assertion is checked only when assertions are enabled.
		assert !fragSwitch : "Duplicate call.";
		fragSwitch = true;
	}

	@Override
	public boolean isFragment() {
		return fragSwitch;
	}

	@Override
	public ESIWriter beginFragmentWriter(String name, ESIWriterDescriptor fragdescriptor) throws ESIException {
		// Wraps the fragment buffer in a writer made by the given descriptor, so that writer's
		// output ends up in fragOutput.
		fragWriter = fragdescriptor.newWriter(beginFragmentWriter(name));
		return fragWriter;
	}

	@Override
	public OutputStream beginFragmentWriter(String name) throws ESIException {
		// A header-mode marker line, or a plain line break, separates the fragment from the text
		// before it; the flush then pushes that text to the stream.
		if(writerConfig.isWriteHeader){
			outputWriter.println("-----BEGIN OF FRAGMENT"+(name == null? "":" ("+name+")")+"-----");
		}else{
			outputWriter.println();
		}
		outputWriter.flush();
		fragSwitch = true;
		if(fragOutput == null){
			fragOutput = new ByteArrayOutputStream(2048);
		}
		return fragOutput;
	}

	@Override
	public void endFragmentWriter() throws ESIException {
		assert fragSwitch : "Not in fragment!";
		fragSwitch = false;
		// The fragment writer is closed before the buffer is copied, so its pending output can
		// reach fragOutput.
		if(fragWriter != null){
			try {
				fragWriter.close();
				fragWriter = null;
			} catch (Exception e) {
				throw new ESIException("closing fragWriter failed.", e);
			}
		}
		try {
			outputWriter.write(new String(fragOutput.toByteArray(), writerConfig.getEncoding()));
			fragOutput.flush();
			fragOutput.reset();	//written content must not be written again
		} catch (IOException e) {
			throw new ESIException("closing fragOutput failed.", e);
		}
		if(writerConfig.isWriteHeader){
			outputWriter.println("-----END OF FRAGMENT-----");
		}else{
			outputWriter.println();
		}
	}
	
	/*
	 * Begin/End document/writer
	 */
	
	@Override
	public boolean isClosed() {
		return outputWriter == null;
	}

	@Override
	public void beginDocument(String documentName) throws ESIException {}
	
	@Override
	public void endDocument() {
		assert outputWriter != null: "Writer is already closed!";
		// Each collected set prints one "name = value" line per entry, with "-----" lines between
		// sets.
		if(debugList!=null && debugList.size()>0){
			outputWriter.println("----- BEGIN OF DEBUG -----");
			List<ESIVSet> list = debugList;
			debugList = null; //detach list so it is printed only once
			boolean first = true;
			for(ESIVSet d: list){
				if(!first){
					outputWriter.println("-----");
				}
				first = false;
				for(String name: d.getNames()){
					if(d.get(name) == null){
						outputWriter.println(name + " = null");
					}else if(name.equals("sqlString")){
						//avoid sql string print padding
						outputWriter.println(name + " = " + d.get(name).toString().trim());
					}else{
						outputWriter.println(name + " = " + d.get(name).toString());
					}
				}
			}
			outputWriter.println("----- END OF DEBUG -----");
		}
		
	}

	
	/*
	 * Write Errors
	 */
	
	@Override
	public void printParseException(Map<String, ESIException> parseExceptions) {
		assert outputWriter != null: "Writer is already closed!";
		// Each entry prints as "name: message". The block ends with endValueSet, which writes a
		// closing ")" line.
		outputWriter.println("-----BEGIN OF PARSE EXCEPTION-----");
		for(String name : parseExceptions.keySet()){
			ESIException e = parseExceptions.get(name);
			outputWriter.println(name + ": " + e.getMessage());
		}
		outputWriter.println("-----END OF PARSE EXCEPTION-----");
		endValueSet();
	}
	
	@Override
	public void printError(String name, String message) {
		assert outputWriter != null: "Writer is already closed!";
		if(name != null){
			outputWriter.println("ERROR["+name+"]: " + message);
		}else{
			outputWriter.println("ERROR: " + message);
		}
	}

	@Override
	public void printWarning(List<ESIException> listOfException) {
		// Each warning line shows the exception's class name and its message.
		for(ESIException e: listOfException){
			outputWriter.println("WARNING [" + e.getClass().getName() + "]: " + e.getMessage());
		}
	}
	
	@Override
	public void printException(Exception e) {
		printException(0, null, e);
	}
	
	/**
	 * Builds a multi-line message. The code is shown only if it is non-zero, and quotes in the
	 * name are backslash-escaped. For an exception e with cause c1, whose cause is c2, the output
	 * lists the messages of c1 and c2 under "caused:" and then e's own stack frames. Without a
	 * cause, no stack is shown.
	 */
	protected void printException(int code, String name, Exception e) {
		StringBuilder sb = new StringBuilder("\nERROR: ");
		if(code != 0){
			sb.append("Code " + code + ", ");
		}
		if(name != null){
			sb.append("RefName \"" + name.replace("\"", "\\\"") + "\", ");
		}
		sb.append("[" + e.getClass().getName() + "]: " + e.getMessage());
		//unroll exceptions
		Throwable lastCause = null;
		Throwable c = e.getCause();
		if(c != null){
			sb.append("\n caused:");
			while(c != null){
				sb.append("\n\t* " + c.getMessage());
				lastCause = c;
				c = lastCause.getCause();
			}
		}
		//show the stack when there is a cause
		if(lastCause != null){
			sb.append("\n stack:");
			for(StackTraceElement v: e.getStackTrace()){
				sb.append("\n\t* " + v.getClassName() + "." + v.getMethodName() + '[' + v.getLineNumber() + ']');
			}
		}
		// Text is printed only while the writer is open; endDocument then prints any collected
		// debug entries.
		if(outputWriter != null){
			outputWriter.println(sb.toString());
		}
		endDocument();
	}
	
	@Override
	public void printException(ESIException e) {
		printException(e.getCode(), e.getName(), e);
	}

	/*
	 * Debug
	 */
	
	@Override
	public void attachDebugList(List<ESIVSet> list) {
		// The first list is kept by reference, so later printDebug calls add to that same list;
		// later lists are appended to it.
		if(debugList!=null){
			debugList.addAll(list);
		}else{
			debugList = list;
		}
	}

	@Override
	public void printDebug(ESIVSet debugInfo){
		if(debugList == null){
			debugList = new LinkedList<ESIVSet>();
		}
		debugList.add(debugInfo);
	}

	/*
	 * Result Set writer
	 */
	
	@Override
	public int writeResultSet(String name, ResultSet rsData) throws ESIException{
		return writeResultSet(name, rsData, null, 0, new ESIValueOutput[0]);
	}

	@Override
	public int writeResultSet(String name, ResultSet rsData, int limit) throws ESIException{
		return writeResultSet(name, rsData, null, limit, new ESIValueOutput[0]);
	}

	@Override
	public int writeResultSet(String name, ResultSet rsData, ESIResultSetColumn[] output, ESIValueOutput ...formater) throws ESIException {
		return writeResultSet(name, rsData, output, 0, formater);
	}
	
	@Override
	public int writeResultSet(String name, ResultSet rsData, ESIResultSetColumn[] output, int limit, ESIValueOutput ...formater) throws ESIException {
		// A limit of 0 or less writes every row. The return value counts all rows read, not only
		// those written: with limit 10 and 25 rows, 10 lines are written and 25 is returned.
		boolean[] ignores;
		boolean[] nulls = null;
		//prepare output
		try {
			ResultSetMetaData meta = rsData.getMetaData();
			// Without a column specification, each result-set column is output in order, using
			// 1-based JDBC indexes, and none are ignored.
			if(output == null){
				output = new ESIResultSetColumn[meta.getColumnCount()];
				ignores = new boolean[meta.getColumnCount()];
				for(int i=0; i<output.length; i++){
					output[i] = new ESIResultSetColumn(i+1, meta);
					ignores[i] = false;
				}
			}else{
				// Column labels are collected so that by-name columns can be checked for
				// existence.
				Set<String> names = new HashSet<String>();		//check slow but make safe
				for(int i=1; i<=meta.getColumnCount(); i++){
					names.add(meta.getColumnLabel(i));
				}
				ignores = new boolean[output.length];
				nulls = new boolean[output.length];
				for(int i=0; i<output.length; i++){
					switch(output[i].getIfAbsent()){
						// DEFAULT columns are never marked ignored, and continue skips the
						// availability check below.
						case DEFAULT://just not ignore if there is a mistake in index, let's outside class throw it later
							ignores[i] = false;
							continue;
						// THROW fails the whole call when a by-index column is beyond the column
						// count or a by-name column has no matching label.
						case THROW:
							if((output[i].accessByIndex() && output[i].getColumn() <= meta.getColumnCount()) || 
								(output[i].accessByName() && names.contains(output[i].getColName()))){
								ignores[i] = false;//found ok
							}else{
								throw new ESIException(output[i].getColName(), "Column ("+output[i].toString()+") with " + (output[i].accessByName() ? " name \""+output[i].getColName()+"\"":" index "+output[i].getColumn()) + " is not found in resultset labels");
							}
							break;
						default://other absent actions
					}//switch
					// For the other absent actions, a missing column is ignored; only the NULL
					// action later writes a typed null in its place.
					if((output[i].accessByIndex() && output[i].getColumn() <= meta.getColumnCount()) ||
							(output[i].accessByName() && names.contains(output[i].getColName()))){
								ignores[i] = false;	//available
					}else{
						ignores[i] = true;	//not available
						nulls[i] = output[i].getIfAbsent().equals(ESIResultSetColumn.ABSENT_ACTION.NULL);	//indexed DEFAULT already false above
					}
				}//for each output column
			}//else by output column specification
			
			//write meta
			if(writerConfig.isWriteMetaInfo()){
				//quick store tweak and write meta-column-name
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < output.length; i++) {
					// When columns were auto-created, nulls stays null but is never read, because
					// every ignores entry is false and the || stops early. Header names are always
					// put in quoteChar, whatever quoteText says.
					if(!ignores[i] || nulls[i]){
						if (i > 0){
							sb.append(writerConfig.separator);
						}
						sb.append(writerConfig.quoteChar); //quote string value
						sb.append(quoteString(output[i].toString()));
						// With headerWithType, the formatter's text is appended in parentheses
						// inside the quoted name.
						if(writerConfig.headerWithType && i<formater.length && formater[i]!=null){
							sb.append(" (").append(formater[i].toString()).append(')');
						}
						sb.append(writerConfig.quoteChar); //quote string value
					}
				}			
				if(lineEndIsSystem){
					outputWriter.println(sb.toString());
				}else{
					sb.append(writerConfig.lineEnd);
					outputWriter.print(sb.toString());
				}
			}
		} catch (SQLException e) {
			throw new ESIException("Column output auto-create failed", e);
		}
		//write data
		int rows = 0;
		try {
			ESIValue[] data;
			while(rsData.next()){
				rows++;
				// Rows past the limit are still read and counted but not written.
				if(limit > 0 && rows > limit){
					continue;
				}
				data = new ESIValue[output.length];
				for(int i=0; i<output.length; i++){
					// An absent column with the NULL action gets a typed null value; any other
					// absent column gets a null entry, which writeRow drops; a present column is
					// read from the current row.
					if(ignores[i] && nulls[i]){
						data[i] = ESIValueNULL.buildNULLValue(output[i].getType());
					}else if(ignores[i]){
						data[i] = null;
					}else{
						data[i] = output[i].getValue(rsData);
					}
				}
				writeRow(data, formater);
			}
		} catch (SQLException e) {
			throw new ESIException(name, "write result set error", e);
		}finally{
			try {
				// The result set is closed whether or not writing succeeded, and close errors are
				// ignored.
				rsData.close();
			} catch (SQLException e) {
			}
		}
		return rows;
	}
	
	/*
	 * Table
	 */

	@Override
	public void beginResultSet(String name, boolean withMeta) throws ESIException {}

	@Override
	public void writeResultSetMeta(String name, String[] labels, ESIBaseType[] types) throws ESIException {
		//quick store tweak and write meta-column-name
		StringBuilder sb = new StringBuilder();
		// Labels are always quoted. lineEnd is printed as given, even when it equals the platform
		// separator.
		for (int i = 0; i < labels.length; i++) {
			if (i > 0){
				sb.append(writerConfig.separator);
			}
			sb.append(writerConfig.quoteChar); //quote string value
			sb.append(quoteString(labels[i].toString()));
			if(writerConfig.headerWithType && i<types.length && types[i]!=null){
				sb.append(" (").append(types[i].getType()).append(')');
			}
			sb.append(writerConfig.quoteChar); //quote string value
		}
		sb.append(writerConfig.lineEnd);
		outputWriter.print(sb.toString());
	}

	@Override
	public void writeResultSetRow(String name, String[] labels, ESIValueOutput[] formatter, ESIValue ...data) throws ESIException {
		// Labels are not used here; each row goes through the same writeRow formatting.
		writeRow(data, formatter);
	}

	@Override
	public void endResultSet(String name) throws ESIException {}

	/*
	 * Structure
	 */

	protected void writeItem(ESIValue val, boolean first) throws ESIException{
		// Every item is put in quoteChar, whatever quoteText says; first suppresses the leading
		// separator.
		StringBuilder sb = new StringBuilder();
		if(!first) {
			sb.append(writerConfig.separator);
		}
		sb.append(writerConfig.quoteChar);
		sb.append(quoteString(valueToString(val)));
		sb.append(writerConfig.quoteChar);
		outputWriter.print(sb.toString());
	}
	
	@Override
	public void beginValueSet(String name) throws ESIException {
		// Resets firstObjItem so that the first element written after this gets no separator.
		outputWriter.print(name != null? name+"=(" : "(");
		firstObjItem = true;
	}
	
	@Override
	public void writeValueSet(ESIVSet valSet) throws ESIException {
		// The whole set must be written in this one call, straight after beginValueSet. Elements
		// are read by 1-based index and written as name=quoted value, with the configured
		// separator between them.
		assert firstObjItem : "Value Set writing must complete in one call or not mixing multi-single write with this!";
		if(valSet != null){
			for(int i=1; i<=valSet.size(); i++){
				outputWriter.print((i==1 ? "" : String.valueOf(writerConfig.separator)) + valSet.getName(i) + '=');
				writeItem(valSet.get(i), true);
			}
		}
		firstObjItem = false;
	}
	
	@Override
	public void writeValueSet(Map<String, ESIValue> valMap) throws ESIException {
		assert firstObjItem : "Map of Value writing must complete in one call or not mixing multi-single write with this!";
		int i=1;
		if(valMap != null){
			// Elements follow the map's keySet iteration order.
			for(String k: valMap.keySet()){
				outputWriter.print((i==1 ? "" : String.valueOf(writerConfig.separator)) + k + '=');
				writeItem(valMap.get(k), true);
				i++;
			}
		}
		firstObjItem = false;
	}
	
	@Override
	public void writeValueSet(String name, ESIValue val) throws ESIException {
		// Writes one element per call, so a set can be built up across calls; firstObjItem decides
		// whether a separator comes first.
		outputWriter.print((firstObjItem ? "" : String.valueOf(writerConfig.separator)) + name +'=');
		writeItem(val, true);
		firstObjItem = false;
	}	
	@Override
	public void writeValueSet(String name, String v) throws ESIException {
		// The raw string is written after '=' with no quoting or escaping.
		outputWriter.print((firstObjItem ? "" : String.valueOf(writerConfig.separator)) + name +'=' +v);
		firstObjItem = false;
	}	
	
	@Override
	public void endValueSet() {
		// Closes the set opened by beginValueSet and ends the line.
		outputWriter.println(")");
	}
	
	@Override
	public void beginValueArray(String name) throws ESIException {
		// Pairs with endValueArray. The ESIValueArray overload below prints its own brackets,
		// while the List and varargs overloads write only the items.
		outputWriter.print('[');
	}

	@Override
	public void writeValueArray(ESIValueArray valArray) throws ESIException {
		if(valArray == null){
			return;	//do nothing
		}
		outputWriter.print('[');
		if(valArray.size()>0){
			for (int i=0; i<valArray.size(); i++){
				writeItem(valArray.getItem(i), i==0);
			}
		}
		outputWriter.print(']');
	}

	@Override
	public void writeValueArray(List<ESIValue> valList) throws ESIException{
		if(valList == null){
			return;	//do nothing
		}
		if(valList!= null && valList.size()>0){
			for (int i=0; i<valList.size(); i++){
				writeItem(valList.get(i), i==0);
			}
		}
	}
	
	@Override
	public void writeValueArray(ESIValue... val) throws ESIException {
		for (int i=0; i<val.length; i++){
			writeItem(val[i], i==0);
		}
	}

	@Override
	public void endValueArray() {
		outputWriter.print(']');
	}

	@Override
	public void writeArray(String name, ESIValue[] val) throws ESIException {
		// Writes name:[ followed by quoted items and ], with no line end.
		outputWriter.print(name + ":[");
		writeValueArray(val);
		outputWriter.print(']');
	}

	/*
	 * Write Style Properties
	 */

	@Override
	public void setProperties(Properties prop) {
		//no properties supported
	}

}
