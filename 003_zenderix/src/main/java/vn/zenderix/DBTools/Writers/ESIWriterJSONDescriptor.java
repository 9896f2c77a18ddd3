/*
 * Holds the JSON writer's options and defaults, maps string config keys onto them and creates
 * ESIWriterJSON instances over an output stream. The constructor sets the container layout: no
 * result or data container, metadata under "_info", and one root result. Keys it does not handle
 * go to the base descriptor, and its own keys are added after the base keys in
 * getAvailableConfigKey.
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
	public static final String CONFIG_JSON_DATA_NAMES = "jsonDataNames";

	/**
	 * This order decides where the JSON keys appear after the base keys.
	 */
	public static final String[] JSON_CONF_KEYS = { CONFIG_ROOT_AS_ARRAY, CONFIG_AS_JS_DATE, CONFIG_ROW_AS_ARRAY, CONFIG_PRETTY_PRINT, CONFIG_JSON_DATA_NAMES };

	protected boolean rootAsArray = false;
	protected boolean writeAsJsDate = false;
	protected boolean rowAsArray = false; //if true : row as array, if false: row as object
	protected boolean prettyWriting = false;
	/**
	 * Read directly by the writer; the empty default turns off embedding of strings as parsed
	 * JSON.
	 */
	Set<String> jsonDataNames = Collections.<String> emptySet();

	public ESIWriterJSONDescriptor() {
		this.resultContainer = null;
		this.resultMetaContainer = "_info";
		this.resultDataContainer = null;
		this.singleRootResult = true;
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
		return new ESIWriterJSON(this, output);
	}

	@Override
	public void setConfigParam(String key, Object value) throws ESIException {
		switch (key) {
			case CONFIG_ROOT_AS_ARRAY:
				// Only "true", in any letter case, enables an option; any other text or null disables
				// it.
				this.rootAsArray = value != null && Boolean.parseBoolean(value.toString());
				break;
			case CONFIG_AS_JS_DATE:
				this.writeAsJsDate = value != null && Boolean.parseBoolean(value.toString());
				break;
			case CONFIG_ROW_AS_ARRAY:
				this.rowAsArray = value != null && Boolean.parseBoolean(value.toString());
				break;
			case CONFIG_PRETTY_PRINT:
				this.prettyWriting = value != null && Boolean.parseBoolean(value.toString());
				break;
			case CONFIG_JSON_DATA_NAMES:
				// Splits on commas or semicolons with any spaces around them, so "a, b;c" gives
				// {a, b, c}; duplicates collapse into one entry.
				this.jsonDataNames = Arrays.stream(value.toString().split("\\s*[,;]\\s*")).collect(Collectors.toSet());
				break;
			default:
				super.setConfigParam(key, value);
				break;
		}
	}
	
	@Override
	public Object getConfigParam(String key) {
		switch (key) {
			case CONFIG_ROOT_AS_ARRAY:
				return rootAsArray;
			case CONFIG_AS_JS_DATE:
				return writeAsJsDate;
			case CONFIG_ROW_AS_ARRAY:
				return this.rowAsArray;
			case CONFIG_PRETTY_PRINT:
				return prettyWriting;
			case CONFIG_JSON_DATA_NAMES:
				// Joined with ";" so the text parses back to the same set; the order of names is
				// not fixed.
				return this.jsonDataNames.stream().collect(Collectors.joining(";"));
			default:
				return super.getConfigParam(key);
		}
	}

	@Override
	public String[] getAvailableConfigKey() {
		// Copies the base keys first, then appends JSON_CONF_KEYS after them.
		String[] keys = Arrays.copyOf(super.getAvailableConfigKey(), super.getAvailableConfigKey().length + JSON_CONF_KEYS.length);
		System.arraycopy(JSON_CONF_KEYS, 0, keys, super.getAvailableConfigKey().length, JSON_CONF_KEYS.length);
		return keys;
	}

	@Override
	public boolean isRootIsArray() {
		// The writer reads rootAsArray through this method to choose between array and object
		// containers.
		return rootAsArray;
	}

}
