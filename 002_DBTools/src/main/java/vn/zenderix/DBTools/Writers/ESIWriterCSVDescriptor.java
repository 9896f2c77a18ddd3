/*
 * Holds the settings for delimited-text output and passes itself to each ESIWriterCSV it creates.
 * The constructor applies the csvMode defaults. setConfigParam changes fields one key at a time,
 * while the csvType presets overwrite separator, quote, escape, line end and quoting flags all
 * together, so a preset replaces any of those values set before it. getConfigParam reads the same
 * fields back. getContentType derives the MIME type from the separator alone. A fragment writer
 * can only be obtained from a parent that is not itself a fragment.
 */
package vn.zenderix.DBTools.Writers;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import vn.zenderix.DBTools.ESIException;

public class ESIWriterCSVDescriptor implements ESIWriterDescriptor 
{
	private static final long serialVersionUID = 4685780997408703898L;
	
	public static final String CONFIG_FORCE_QUOTE_VALUE = "forceQuote";
	public static final String CONFIG_DONT_QUOTE_VALUE  = "dontQuote";
	public static final String CONFIG_NULL_AS_EMPTY_VALUE  = "nullAsEmpty";
	public static final String CONFIG_SEPARATOR_VALUE  = "separator";
	public static final String CONFIG_QUOTE_CHAR_VALUE = "quote_char";
	public static final String CONFIG_ESCAPE_CHAR_VALUE = "escape_char";
	public static final String CONFIG_LINE_END_VALUE = "line_end";
	public static final String CONFIG_CSV_TYPE = "csvType"; // in csv, tsv, pipeMode, excelMode

	public static final String[] CSV_CONFIG_KEYS;

	static {
		// csvType comes first, so the separator, quote, escape and line end set alongside it stay.
		String[] keys = { CONFIG_CSV_TYPE, CONFIG_FORCE_QUOTE_VALUE, CONFIG_DONT_QUOTE_VALUE, CONFIG_NULL_AS_EMPTY_VALUE,
				CONFIG_SEPARATOR_VALUE, CONFIG_QUOTE_CHAR_VALUE, CONFIG_ESCAPE_CHAR_VALUE, CONFIG_LINE_END_VALUE };
		// Appends the eight CSV keys after the shared DEFAULT_CONFIG_KEY entries: with n base keys
		// the array has n+8 slots, and csvType lands at index n.
		String[] csvKeys = Arrays.copyOf(DEFAULT_CONFIG_KEY, DEFAULT_CONFIG_KEY.length + keys.length);
		for (int i = 0; i < keys.length; ++i) {
			csvKeys[DEFAULT_CONFIG_KEY.length + i] = keys[i];
		}
		CSV_CONFIG_KEYS = csvKeys;
	}
	
	protected Charset writerCharset = StandardCharsets.UTF_8;
	protected char	 separator = ',';
	protected char	 quoteChar = '"';
	protected char	 escapeChar = '\\';
	protected String  lineEnd  = System.lineSeparator();
	/**
	 * Only excelMode turns this on; no other preset or config key clears it.
	 */
	protected boolean writeBOM = false; // need BOM with EXCEL
	protected boolean excelMode = false;
	protected boolean isWriteHeader = false;
	protected boolean isWriteArray  = false;
	protected boolean isForceQuote    = false;
	protected boolean quoteText       = true;
	protected boolean quoteNumber     = false;
	protected boolean nullAsEmpty	  = false; // null as "" ( double quote )
	protected boolean headerWithType  = false; // if write header, also describe the type of each column
	
	
	
	public ESIWriterCSVDescriptor()
	{
		// The field initializers already hold these values, so this call only keeps the
		// constructor in step with csvMode.
		csvMode();
	}

	@Override
	public ESIWriter newWriter( OutputStream output ) throws ESIException
	{
		return new ESIWriterCSV( this, output);
	}

	/**
	 * Create writer for 2 dim result set, using within another (2 dim) writer. 
	 */
	@Override
	public ESIWriter newFragmentWriter(ESIWriter parent, String name) throws ESIException
	{
		// The assert only runs with assertions enabled; without them a null parent fails with a
		// NullPointerException at isFragment.
		assert (parent != null) : "Must call with parent.";
		if ( parent.isFragment() )
			throw new ESIException("Can not nested a fragment inside another fragment.");
		// The parent builds the child writer from this descriptor, and the child is then flagged
		// as a fragment, so a later nesting attempt on it throws.
		ESIWriter writer = parent.beginFragmentWriter(name, this);
		writer.setWorkAsFragment();
		return writer;
	}

	public void csvMode() {
		separator = ',';
		quoteChar = '"';
		escapeChar = '\\';
		lineEnd = System.lineSeparator();
		quoteText = true;
		quoteNumber = false;
	}

	public void tsvMode() {
		separator = '\t';
		// Tab mode turns quoting off and uses a space as the quote character.
		quoteChar = ' ';
		escapeChar = '\\';
		lineEnd = System.lineSeparator();
		quoteText = false;
		quoteNumber = false;
	}

	public void pipeMode() {
		separator = '|';
		quoteChar = ' ';
		escapeChar = '\0';
		lineEnd = System.lineSeparator();
		quoteText = false;
		quoteNumber = false;
	}

	public void excelMode() {
		// Unlike the other presets, this one also changes the encoding, BOM, excelMode,
		// isForceQuote and nullAsEmpty. A later csv, tsv or pipeMode call leaves UTF-16LE, the BOM
		// and excelMode in place.
		setEncoding(StandardCharsets.UTF_16LE);
		separator = '\t';
		quoteChar = '"';
		escapeChar = '"';
		lineEnd = "\r\n";
		quoteText = true;
		quoteNumber = false;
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
	public void setEncoding(Charset c) {
		writerCharset = c;
	}

	@Override
	public String getContentType() {
		// For example, pipeMode's '|' gives "text/plain", and excelMode's tab gives
		// "text/tab-separated-values".
		if ( separator == ',' )
			return "text/csv";
		if ( separator == '\t' )
			return "text/tab-separated-values";
		return "text/plain";
	}

	@Override
	public String getDescriptorType() {
		return "CSV";
	}

	@Override
	public String[] getAvailableConfigKey() {
		return CSV_CONFIG_KEYS;
	}

	@Override
	public void setConfigParam(String key, Object value) throws ESIException {
		switch (key) {
		// Tree-layout keys are accepted and ignored, so generic callers can pass them without an
		// error.
		case "rootName":
		case "resultName":
		case "infoName":
		case "dataName":
		case "colName":
		case "rowName":
		case "nullWrite":
			break;
		case "metainfo":
			// new Boolean(String) is true only for "true" in any letter case; a null value throws
			// a NullPointerException at toString.
			isWriteHeader = new Boolean(value.toString());
			break;
		case "metaDetail":
			headerWithType = new Boolean(value.toString());
			break;
		case "arrayAsString":
			isWriteArray = new Boolean(value.toString());
			break;
		case CONFIG_FORCE_QUOTE_VALUE:
			isForceQuote = new Boolean(value.toString());
			break;
		case CONFIG_DONT_QUOTE_VALUE:
			// Both flags follow one value: "false" makes quoteText and quoteNumber both true, so
			// numbers become quoted, which no preset does.
			quoteText = ! Boolean.parseBoolean(value.toString());
			quoteNumber = quoteText;
			break;
		case CONFIG_NULL_AS_EMPTY_VALUE:
			nullAsEmpty = new Boolean(value.toString());
			break;
		case CONFIG_CSV_TYPE:
			// Matching is case-sensitive and exact, so "CSV" or "excel" throws ESIException.
			if ( value.toString().equals("csv"))
				csvMode();
			else
			if ( value.toString().equals("tsv"))
				tsvMode();
			else
			if ( value.toString().equals("pipeMode"))
				pipeMode();
			else
			if ( value.toString().equals("excelMode"))
				excelMode();
			else
				throw new ESIException("Unknown mode "+value.toString());
			break;
		case CONFIG_SEPARATOR_VALUE:
			// Only the first character is used, so ";;" gives ';'. An empty string throws
			// StringIndexOutOfBoundsException from charAt(0).
			if ( value != null )
				separator = value.toString().charAt(0);
			break;
		case CONFIG_QUOTE_CHAR_VALUE:
			if ( value != null )
				quoteChar = value.toString().charAt(0);
			break;
		case CONFIG_ESCAPE_CHAR_VALUE:
			if ( value != null )
				escapeChar = value.toString().charAt(0);
			break;
		case CONFIG_LINE_END_VALUE:
			if ( value != null )
				lineEnd = value.toString();
		default:
			break; // nothing

		}
	}

	@Override
	public Object getConfigParam(String key)
	{
		switch (key) {
		// Layout names have no CSV meaning, so they fall through to the final null.
		case "rootName":
		case "resultName":
		case "infoName":
		case "dataName":
		case "colName":
		case "rowName":
			break;
		case "metainfo":
			return new Boolean(isWriteHeader);
		case "metaDetail":
			// Reports true only when the header is also on, whatever headerWithType holds alone.
			return new Boolean(isWriteHeader && headerWithType);
		case "nullWrite":
			// Always false here, even though setConfigParam accepts this key.
			return new Boolean(false);
		case "arrayAsString":
			return new Boolean(isWriteArray);
		case CONFIG_FORCE_QUOTE_VALUE:
			return new Boolean(isForceQuote);
		case CONFIG_DONT_QUOTE_VALUE:
			// Derived from quoteText alone; quoteNumber is not consulted.
			return new Boolean(! quoteText);
		case CONFIG_NULL_AS_EMPTY_VALUE:
			return new Boolean(nullAsEmpty);
		case CONFIG_SEPARATOR_VALUE:
			return String.valueOf(separator);
		case CONFIG_QUOTE_CHAR_VALUE:
			return String.valueOf(quoteChar);
		case CONFIG_ESCAPE_CHAR_VALUE:
			return String.valueOf(escapeChar);
		case CONFIG_LINE_END_VALUE:
				return lineEnd;
		default:
			break;
		}
		return null;
	}

	@Override
	public boolean isWriteMetaInfo() {
		return isWriteHeader;
	}

	@Override
	public void setWriteMetaInfo(boolean newVal){
		isWriteHeader = newVal;
	}

	/**
	 * there's no tree dimension with CSV result. ROOT is the result set itself
	 */
	@Override
	public boolean isRootIsArray() {
		return true;
	}

	@Override
	public boolean isNameToLower() {
		return false;
	}

	@Override
	public void setBaseDirectory(File dir) {
		// nothing
	}

}
