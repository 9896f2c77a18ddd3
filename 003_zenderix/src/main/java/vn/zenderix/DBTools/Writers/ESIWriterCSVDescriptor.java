/*
 * Creates ESIWriterCSV writers, passing itself, and holds the settings for delimited text output.
 * The constructor starts from the comma layout. Each mode method sets separator, quote, escape,
 * line end and quoting as a group. setConfigParam then changes single settings by key, so a key
 * applied after a mode overrides it. getContentType follows the current separator, and
 * getConfigParam reports values back as strings or booleans.
 */
package vn.zenderix.DBTools.Writers;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import vn.zenderix.DBTools.ESIException;

public class ESIWriterCSVDescriptor implements ESIWriterDescriptor {
	private static final long serialVersionUID = 4685780997408703898L;
	public static final String CONFIG_FORCE_QUOTE_VALUE = "forceQuote";
	public static final String CONFIG_DONT_QUOTE_VALUE = "dontQuote";
	public static final String CONFIG_NULL_AS_EMPTY_VALUE = "nullAsEmpty";
	public static final String CONFIG_SEPARATOR_VALUE = "separator";
	public static final String CONFIG_QUOTE_CHAR_VALUE = "quote_char";
	public static final String CONFIG_ESCAPE_CHAR_VALUE = "escape_char";
	public static final String CONFIG_LINE_END_VALUE = "line_end";
	public static final String CONFIG_CSV_TYPE = "csvType";
	
	public static final String[] CSV_CONFIG_KEYS;
	static {
		final String[] keys = new String[] {
				CONFIG_CSV_TYPE,
				CONFIG_FORCE_QUOTE_VALUE,
				CONFIG_DONT_QUOTE_VALUE,
				CONFIG_NULL_AS_EMPTY_VALUE,
				CONFIG_SEPARATOR_VALUE,
				CONFIG_QUOTE_CHAR_VALUE,
				CONFIG_ESCAPE_CHAR_VALUE,
				CONFIG_LINE_END_VALUE
		};
		// The shared keys come first, then the CSV keys in this order. With 12 shared and 8 CSV
		// keys the result has 20 entries. The factory applies keys in this order, so csvType,
		// being first, leaves the separator, quote, escape, line end and quoting given alongside
		// it in place.
		String[] allKeys = Arrays.copyOf(DEFAULT_CONFIG_KEY, DEFAULT_CONFIG_KEY.length + keys.length);
		for(int i=0;i<keys.length;i++){
			allKeys[DEFAULT_CONFIG_KEY.length+i] = keys[i];
		}
		CSV_CONFIG_KEYS = allKeys;
	}
	
	/**
	 * These defaults match csvMode, which the constructor runs again. Only excelMode touches
	 * writerCharset, writeBOM and excelMode, so the other modes leave those as they were.
	 */
	protected Charset writerCharset  = StandardCharsets.UTF_8;
	protected char    separator      = ',';
	protected char    quoteChar      = '\"';
	protected char    escapeChar     = '\\';
	protected String  lineEnd        = System.lineSeparator();
	protected boolean writeBOM       = false;
	protected boolean excelMode      = false;
	protected boolean isWriteHeader  = false;
	protected boolean isWriteArray   = false;
	protected boolean isForceQuote   = false;
	protected boolean quoteText      = true;
	protected boolean quoteNumber    = false;
	protected boolean nullAsEmpty    = false;
	protected boolean headerWithType = false;
	
	public ESIWriterCSVDescriptor() {
		csvMode();
	}

	@Override
	public ESIWriter newWriter(final OutputStream output) throws ESIException {
		return new ESIWriterCSV(this,output);
	}	

	@Override
	public ESIWriter newFragmentWriter( ESIWriter parent, String name ) throws ESIException {
		// Fragments are one level deep, and a parent that is itself a fragment is refused. The
		// parent builds the child through beginFragmentWriter with this descriptor, and the child
		// is then marked as a fragment.
		assert parent !=null : "Must call with parent.";
		if( parent.isFragment() ){
			throw new ESIException( "Can not nested a fragment inside another fragment." );			
		}
		final ESIWriter writer = parent.beginFragmentWriter( name , this );
		writer.setWorkAsFragment();
		return writer;
	}

	public void csvMode(){
		separator  = ',';
		quoteChar  = '"';
		escapeChar = '\\';
		lineEnd    = System.lineSeparator();
		quoteText  = true;
		quoteNumber= false;	
	}
	
	public void tsvMode(){
		separator  = '\t';
		// This is the tab layout with text quoting off. quoteChar is a space here and escapeChar
		// stays a backslash.
		quoteChar  = ' ';
		escapeChar = '\\';
		lineEnd    = System.lineSeparator();	
		quoteText  = false;
		quoteNumber= false;		
	}

	public void pipeMode(){
		separator  = '|';
		quoteChar  = ' ';
		// An escapeChar of 0 is the NUL character, not the digit.
		escapeChar = 0;
		lineEnd    = System.lineSeparator();	
		quoteText  = false;
		quoteNumber= false;		
	}

	public void excelMode() {
		// Excel layout: UTF-16LE with BOM, tab separated, CRLF line ends
		setEncoding(StandardCharsets.UTF_16LE);
		separator  = '\t';
		quoteChar  = '"';
		escapeChar = '"';
		lineEnd    = "\r\n";	
		quoteText  = true;
		quoteNumber= false;
		// Unlike the other modes, this one also clears forced quoting and nullAsEmpty and sets the
		// BOM and excelMode flags. csvMode, tsvMode and pipeMode reset none of these.
		isForceQuote = false;
		nullAsEmpty = false;
		excelMode = true;
		writeBOM = true;
	}

	@Override
	public Charset getEncoding() {
		return writerCharset;
	}

	@Override
	public void setEncoding(final Charset c) {
		writerCharset = c;		
	}

	@Override
	public String getContentType() {
		// Only the separator decides the type. A ',' gives text/csv, a '\t' (from tsv or
		// excelMode) gives tab-separated-values, and '|' or any other character gives text/plain.
		if( separator == ',' ){
			return "text/csv";
		}
		if( separator == '\t' ){
			return "text/tab-separated-values";
		}
		return "text/plain";
	}

	@Override
	public String getDescriptorType() {
		return "CSV";
	}

	@Override
	public String[] getAvailableConfigKey() {
		// This returns the shared static array itself, so a change a caller makes to an element is
		// seen by every instance.
		return CSV_CONFIG_KEYS;
	}

	@Override
	public void setConfigParam(final String key, final Object value) throws ESIException {
		switch(key){
		// Container names have no meaning for flat text, so these keys are accepted and dropped.
		case CONFIG_META_CONTAINER_NAME :
		case CONFIG_DATA_CONTAINER_NAME :
		case CONFIG_COLUMN_CONTAINER_NAME :
		case CONFIG_ROW_CONTAINER_NAME :
		case CONFIG_RESULT_CONTAINER_NAME:
		case CONFIG_ROOT_CONTAINER_NAME:
			break;
		case CONFIG_NULL_WRITING:
			// not implemented
			break;
		case CONFIG_METAINFO :
			// Boolean.parseBoolean gives true only for "true" in any letter case; anything else,
			// such as "yes", gives false.
			isWriteHeader = Boolean.parseBoolean( value.toString() );
			break;
		case CONFIG_METAINFO_DETAIL :
			headerWithType = Boolean.parseBoolean( value.toString() );
			break;
		case CONFIG_ARRAY_AS_STRING :
			this.isWriteArray = Boolean.parseBoolean( value.toString() );
			break;
		// Mode names must match exactly, including case: "tsv" works but "TSV" throws. A mode
		// replaces separator, quote, escape, line end and quoting, so those keys must be applied
		// after csvType.
		case CONFIG_CSV_TYPE :
			if( value.toString().equals("csv") ){
				csvMode();
			}else
			if( value.toString().equals("tsv") ){
				tsvMode();
			}else
			if( value.toString().equals("pipeMode") ){
				pipeMode();
			}else
			if( value.toString().equals("excelMode") ){
				excelMode();
			}else{
				throw new ESIException("Unknown mode " + value.toString());				
			}
			break;
		case CONFIG_SEPARATOR_VALUE:
			// Only the first character counts, so "||" gives '|'. A non-null value needs at least
			// one character, because charAt(0) throws on an empty string.
			if( value != null ){ separator = value.toString().charAt(0); }
			break;
		case CONFIG_QUOTE_CHAR_VALUE:
			if( value != null ){ quoteChar = value.toString().charAt(0); }
			break;
		case CONFIG_ESCAPE_CHAR_VALUE:
			if( value != null ){ escapeChar = value.toString().charAt(0); }
			break;
		case CONFIG_LINE_END_VALUE:
			if( value != null ){ lineEnd = value.toString(); }
			break;
		case CONFIG_FORCE_QUOTE_VALUE :
			isForceQuote = Boolean.parseBoolean( value.toString() );
			break;
		case CONFIG_DONT_QUOTE_VALUE :
			// One flag drives both settings. "true" makes quoteText and quoteNumber false, and
			// "false" makes both true, so numbers become quoted even where the mode left them
			// unquoted.
			quoteText=!Boolean.parseBoolean( value.toString());
			quoteNumber=quoteText;
			break;
		case CONFIG_NULL_AS_EMPTY_VALUE :
			nullAsEmpty = Boolean.parseBoolean( value.toString() );
			break;
		default:
			break;
		}
	}

	@Override
	public Object getConfigParam(String key) {
		switch(key){
		case CONFIG_META_CONTAINER_NAME :
		case CONFIG_DATA_CONTAINER_NAME :
		case CONFIG_COLUMN_CONTAINER_NAME :
		case CONFIG_ROW_CONTAINER_NAME :
		case CONFIG_RESULT_CONTAINER_NAME:
		case CONFIG_ROOT_CONTAINER_NAME:
			return null;
		case CONFIG_NULL_WRITING:
			return false;
		case CONFIG_METAINFO :
			return isWriteHeader;
		case CONFIG_METAINFO_DETAIL :
			// Detail is reported only when the header itself is on, so isWriteHeader false gives
			// false even if headerWithType was set.
			return isWriteHeader && headerWithType;
		case CONFIG_ARRAY_AS_STRING :
			return isWriteArray;
		case CONFIG_FORCE_QUOTE_VALUE :
			return isForceQuote;
		case CONFIG_DONT_QUOTE_VALUE :
			return !quoteText;
		case CONFIG_NULL_AS_EMPTY_VALUE :
			return nullAsEmpty;
		case CONFIG_SEPARATOR_VALUE:
			// Char settings come back as one-character strings, the same form setConfigParam
			// accepts.
			return String.valueOf(separator);
		case CONFIG_QUOTE_CHAR_VALUE:
			return String.valueOf(quoteChar);
		case CONFIG_ESCAPE_CHAR_VALUE:
			return String.valueOf(escapeChar);
		case CONFIG_LINE_END_VALUE:
			return lineEnd;
		default:
			return null;
		}
	}

	@Override
	public boolean isWriteMetaInfo() {
		return isWriteHeader;
	}

	@Override@Deprecated
	public void setWriteMetaInfo(final boolean newVal) {
		isWriteHeader = newVal;
	}

	@Override
	public boolean isRootIsArray() {
		// This is fixed for this format, and no setting changes it.
		return true;
	}

	@Override
	public boolean isNameToLower() {
		return false;
	}

	@Override
	public void setBaseDirectory(File dir) {
		// The base directory is ignored by this descriptor.
		;
	}
}
