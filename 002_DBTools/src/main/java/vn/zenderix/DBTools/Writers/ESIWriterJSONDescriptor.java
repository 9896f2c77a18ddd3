/*
 * Configures JSON output on top of the tree-layout defaults in ImplTreeBaseDescriptor. It adds
 * five JSON keys and hands every other key to the base class, which throws on unknown ones. The
 * constructor drops the result and data container names, renames the meta container and enables
 * singleRootResult. newWriter gives this descriptor to a new ESIWriterJSON.
 */
package vn.zenderix.DBTools.Writers;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import vn.zenderix.DBTools.ESIException;

public class ESIWriterJSONDescriptor extends ImplTreeBaseDescriptor {

	
	public static final String CONFIG_AS_JS_DATE = "asJsDate";
	public static final String CONFIG_ROW_AS_ARRAY = "rowAsArray";
	public static final String CONFIG_PRETTY_PRINT = "pretty";
	public static final String CONFIG_ROOT_AS_ARRAY = "rootAsArray";
	public static final String CONFIG_JSON_DATA_NAMES = "jsonDataNames"; // separate by , or ;
	public static final String[] JSON_CONF_KEYS = { CONFIG_ROOT_AS_ARRAY, CONFIG_AS_JS_DATE, CONFIG_ROW_AS_ARRAY, CONFIG_PRETTY_PRINT, CONFIG_JSON_DATA_NAMES };
	
	protected boolean	rootAsArray    = false;
	protected boolean 	writeAsJsDate  = false;
	protected boolean 	rowAsArray     = false;
	protected boolean	prettyWriting  = false;
	Set<String> jsonDataNames = Collections.emptySet();

	/**
	 * Runs after the base instance initializer, so these assignments replace its defaults
	 * "result", "data", "dataMetaInfo" and false.
	 */
	public ESIWriterJSONDescriptor() {
		resultContainer = null;
		resultMetaContainer = "_info";
		resultDataContainer = null;
		singleRootResult = true;
	}

	@Override
	public String getContentType() {
		return "application/json";
	}

	@Override
	public String getDescriptorType() {
		return "JSON";
	}
	
	@Override
	public ESIWriterJSON newWriter(OutputStream output) throws ESIException {
		return new ESIWriterJSON( this, output);
	}

	/**
	 * @param key : key name
	 * @param value config value
	 */
	@Override
	public void setConfigParam(String key, Object value) throws ESIException {
		switch ( key ) {
		case CONFIG_ROOT_AS_ARRAY:
			// A null value, or any text other than "true" in any letter case, gives false.
			rootAsArray = value != null && Boolean.parseBoolean( value.toString() );
			break;
		case CONFIG_AS_JS_DATE:
			writeAsJsDate = value != null && Boolean.parseBoolean( value.toString() );
			break;
		case CONFIG_ROW_AS_ARRAY:
			rowAsArray = value != null && Boolean.parseBoolean( value.toString() );
			break;
		case CONFIG_PRETTY_PRINT:
			prettyWriting = value != null && Boolean.parseBoolean( value.toString() );
			break;
		case CONFIG_JSON_DATA_NAMES:
			// Splits on commas or semicolons together with the whitespace around them, so "a, b;c"
			// gives {a, b, c} and repeated names collapse into one. A null value throws a
			// NullPointerException.
			jsonDataNames = Arrays.stream( value.toString().split("\\s*[,;]\\s*")).collect(Collectors.toSet());
			break;
		default:
			super.setConfigParam(key, value);
		}
	}

	@Override
	public Object getConfigParam(String key)
	{
		switch ( key ) {
		case CONFIG_ROOT_AS_ARRAY:
			return new Boolean(rootAsArray);
		case CONFIG_AS_JS_DATE:
			return new Boolean(writeAsJsDate);
		case CONFIG_ROW_AS_ARRAY:
			return new Boolean(rowAsArray);
		case CONFIG_PRETTY_PRINT:
			return new Boolean(prettyWriting);
		case CONFIG_JSON_DATA_NAMES:
			// Rejoins the names with ';' in the set's iteration order, which can differ from the
			// order they were given in.
			return jsonDataNames.stream().collect(Collectors.joining(";"));
		default:
			return super.getConfigParam(key);
		}
	}

	@Override
	public String[] getAvailableConfigKey() {
		// Builds a new array each call, with the base keys first and the JSON keys appended after
		// them.
		String[] k = Arrays.copyOf( super.getAvailableConfigKey(), super.getAvailableConfigKey().length + JSON_CONF_KEYS.length );
		System.arraycopy(JSON_CONF_KEYS, 0, k, super.getAvailableConfigKey().length, JSON_CONF_KEYS.length );
		return k;
	}

	@Override
	public boolean isRootIsArray()
	{
		// Overrides the base class, which always returns false, so only this key controls it.
		return rootAsArray;
	}


}
