/*
 * Shared base for tree-shaped output descriptors. An instance initializer sets the default
 * container names and flags, and subclass constructors may then override them. setConfigParam maps
 * known keys onto fields, passing name values through buildName, and throws ESIException on any
 * unknown key. getConfigParam reads the fields back, with colName, rowName and arrayAsString
 * fixed.
 */
package vn.zenderix.DBTools.Writers;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import vn.zenderix.DBTools.ESIException;

abstract class ImplTreeBaseDescriptor implements ESIWriterDescriptor 
{

	private static final long serialVersionUID = 5723479311347294040L;
	
	protected Charset writerCharset = StandardCharsets.UTF_8;
	protected String rootContainer;			// xml, json, others
	protected String resultContainer;		// result, ...
	protected String resultDataContainer;	// data
	protected String resultMetaContainer;	// dataMetaInfo
	protected String resultColumnPrefix;	// col or col_
	protected String parseExceptionContainer;  // parseExceptions, names for when parse input data with some columns in error
	protected String parseExceptionName;
	protected String errorContainer;		// error
	protected String warningContainer;		// warnings
	protected String debugContainer;		// debugInfo
	protected String debugSQLName;			// sqlString
	protected boolean errorAsSingleText;  // whether write error text as an element in error , or error text
	protected boolean metaWriting;
	protected boolean metaDetail;
	protected boolean nullWriting;
	protected boolean nameToLower;
	protected boolean errorDetail;
	protected boolean singleRootResult;
	
	
	
	{
		// Instance initializers run before any subclass constructor body, which is why a subclass
		// can replace these defaults there.
		rootContainer = "writer";
		resultContainer = "result";
		resultDataContainer = "data";
		resultMetaContainer = "dataMetaInfo";
		resultColumnPrefix  = "col"; // e.g. col1 ... coln

		parseExceptionContainer = "parseExceptions";
		parseExceptionName = null;
		errorContainer    = "error";
		warningContainer  = "warnings"; // group all warnings in to a node
		debugContainer    = "debugInfo";
		debugSQLName      = "sqlString";
		errorAsSingleText = false; // whether write error text as an element in error , or error text
		metaWriting       = false;
		metaDetail        = false;
		nullWriting		  = false; 
		nameToLower       = false;
		errorDetail		  = true;
		singleRootResult  = false;
	}
	
	@Override
	public ESIWriter newFragmentWriter(ESIWriter parent, String name) throws ESIException
	{
		assert (parent != null) : "Must call with parent.";
		if ( parent.isFragment() )
			throw new ESIException("Can not nested a fragment inside another fragment.");
		ESIWriter writer = parent.beginFragmentWriter(name, this);
		writer.setWorkAsFragment();
		return writer;
	}

	@Override
	public void setWriteMetaInfo(boolean setit ){
		metaWriting = setit;
	}

	@Override
	public boolean isWriteMetaInfo() {
		return metaWriting;
	}
	
	/**
	 * Returns null for null or empty input. A label that fails the pattern has its disallowed
	 * characters stripped: "Order Id!" becomes "OrderId", and "!!!" becomes empty and so null.
	 * Stripping does not enforce the leading letter, so "1st" stays "1st".
	 */
	protected String buildName( String label )
	{
		if ( label == null || label.isEmpty())
			return null;
		// valid XML tag / JSON tag etc. keeps most legal char
		if ( ! label.matches("^[a-zA-Z][a-zA-Z0-9\\-_]*$"))
			label = label.replaceAll("[^a-zA-Z0-9\\-_]+", "" );
		if ( label.isEmpty()) 
			return null;
		if ( isNameToLower() )
			return label.toLowerCase();
		return label;
	}
	
	protected String buildColName( String label, int colIndex)
	{
		// Invalid labels are replaced, not cleaned, and are never lowercased: ("total amount", 3)
		// gives "col3", while "Amount" is kept as is.
		if ( label != null && label.matches("^[a-zA-Z][a-zA-Z0-9\\-_]*$"))
			return label;
		else
			return "col" + colIndex;
	}

	@Override
	public boolean isNameToLower() {
		return nameToLower;
	}

	@Override
	public boolean isRootIsArray() {
		return false;
	}
	

	@Override
	public void setEncoding(Charset c){
		writerCharset = c;
	}

	@Override
	public Charset getEncoding(){
		return writerCharset;
	}

	/**
	 * Applies each entry through the single-key method, so the first unknown key throws and stops
	 * the rest. Which entries were already applied depends on the map's iteration order.
	 */
	public void setConfigParam(Map<String, String> config) throws ESIException {
		// set parameter
		if ( config != null ) {
			for ( String k: config.keySet() ) 
			{
				setConfigParam(k, config.get(k));
			}
		}
	}

	@Override
	public String[] getAvailableConfigKey() {
		return DEFAULT_CONFIG_KEY;
	}
	
	@Override
	public void setBaseDirectory(File dir) {
		// nothing
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////////// configuration parameter name
	
	@Override
	public void setConfigParam(String key, Object value) throws ESIException
	{
		switch (key) {
		case "rootName":
			// A value that is not a String throws ClassCastException; null goes through buildName
			// and clears the name.
			rootContainer = buildName( (String)value );
			break;
		case "resultName":
			resultContainer = buildName( (String)value );
			break;
		case "metainfo":
			// A null value gives false instead of throwing.
			metaWriting = value != null && new Boolean(value.toString());
			break;
		case "infoName":
			resultMetaContainer = buildName( (String)value );
			break;
		case "dataName":
			resultDataContainer = buildName( (String)value );
			break;
		case "colName":
		// These keys are accepted without effect; their getters return fixed names.
		case "rowName":
			break;
		case "arrayAsString":			
			break;
		case "metaDetail":
			metaDetail = value != null && new Boolean(value.toString());
			break;
		case "nullWrite":
			nullWriting = value != null && new Boolean(value.toString());
			break;
		case "errorDetail":
			errorDetail = value != null && new Boolean(value.toString());
			break;
		case "singleRootResult":
			singleRootResult = value != null && Boolean.parseBoolean( value.toString() );
			break;
		default:
            // Unlike the CSV descriptor, unknown keys are rejected, so callers must use names from
            // getAvailableConfigKey or a subclass key.
            throw new ESIException(key, "Invalid config key name \""+key+"\"");
		}
	}

	@Override
	public Object getConfigParam(String key)
	{
		switch (key) {
		case "rootName":
			return rootContainer;
		case "resultName":
			return resultContainer;
		case "infoName":
			return resultMetaContainer;
		case "dataName":
			return resultDataContainer;
		case "colName":
			// Fixed results that ignore any value passed to setConfigParam.
			return "col";
		case "rowName":
			return "row";
		case "metainfo":
			return new Boolean(metaWriting);
		case "metaDetail":
			return new Boolean(metaDetail);
		case "nullWrite":
			return new Boolean(nullWriting);
		case "arrayAsString":
			// Always reported as true, while setConfigParam ignores this key.
			return new Boolean(true);
		case "errorDetail":
			return new Boolean(errorDetail);
		case "singleRootResult":
			return new Boolean(singleRootResult);
		default:
			break;
		}
		return null;
	}


}
