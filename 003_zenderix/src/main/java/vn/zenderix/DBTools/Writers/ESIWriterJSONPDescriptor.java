/*
 * Sets JSONP defaults: JS dates are on, the content type is JavaScript, and there is a
 * callback-name option. newWriter wraps the output in an ESIMixedOutStream with the current prefix
 * and suffix bytes, and setCallBackFunc rebuilds the prefix from a name. Other config keys go to
 * the JSON descriptor.
 */
package vn.zenderix.DBTools.Writers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import vn.zenderix.DBTools.ESIException;

public class ESIWriterJSONPDescriptor extends ESIWriterJSONDescriptor {
	private static final long serialVersionUID = 4229997483931115924L;
	
	public static final String CONFIG_CALLBACK_NAME = "callBack";

	
	protected String callBack = "callback";
	/**
	 * Added after the callback name to form the prefix.
	 */
	protected final char jsonpStartTrail = '(';
	/**
	 * newWriter reads these arrays when it is called, so set the callback before creating a
	 * writer.
	 */
	protected byte[] jsonpStart = new byte[] { (byte)'c',(byte)'a',(byte)'l',(byte)'l',(byte)'b',(byte)'a',(byte)'c',(byte)'k', (byte)jsonpStartTrail};
	protected byte[] jsonpEnd   = new byte[] { (byte)')',(byte)';',(byte)'\n'};


	public ESIWriterJSONPDescriptor() {
		super();
		// Dates are on by default here, unlike the JSON descriptor, so datetime, timestamp and
		// date values are written as new Date("...") text.
		writeAsJsDate = true;
	}

	@Override
	public String getContentType() {
		return "application/javascript";
	}

	@Override
	public String getDescriptorType() {
		return "JSONP";
	}

	@Override
	public ESIWriterJSONP newWriter(OutputStream output) throws ESIException {
		ESIWriterJSONP writer;
		try {
			ESIMixedOutStream mixed = new ESIMixedOutStream(output, jsonpStart, jsonpEnd);
			writer = new ESIWriterJSONP(this, mixed);
		} catch (IOException e) {
			throw new ESIException("Error on create writer for JSONP", e);
		}
		return writer;
	}

	public void setCallBackFunc(String cb) {
		// A null argument falls back to the stored callBack. The name goes through buildName and
		// then jsIdentifier, so "my cb" reaches jsIdentifier as shown and becomes "my_cb(".
		final String prefix = jsIdentifier(buildName(cb != null ? cb : callBack)) + jsonpStartTrail;
		// getBytes uses the platform's default charset.
		jsonpStart =  prefix.getBytes();
	}

	private static String jsIdentifier(String name) {
		if(name == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder(name.length() + 1);
		for(int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			sb.append(Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' ? ch : '_');
		}
		if(sb.length() == 0 || Character.isDigit(sb.charAt(0))) {
			sb.insert(0, '_');
		}
		return sb.toString();
	}

	@Override
	public void setConfigParam(String key, Object value) throws ESIException {
		if(key.equals(CONFIG_CALLBACK_NAME)){
			// The value must be a String; it is stored, and the prefix bytes are rebuilt at once.
			this.callBack = (String)value;
			this.setCallBackFunc(callBack);
		} else {
			super.setConfigParam(key, value);
		}
	}
	
	@Override
	public String[] getAvailableConfigKey() {
		final String[] keys = Arrays.copyOf(super.getAvailableConfigKey(), super.getAvailableConfigKey().length + 1);
		// The callback key is added last, after all inherited keys.
		keys[keys.length - 1] = CONFIG_CALLBACK_NAME;
		return keys;
	}

	@Override
	public Object getConfigParam(String key) {
		if(key.equals(CONFIG_CALLBACK_NAME)){
			return this.callBack;
		} else {
			return super.getConfigParam(key);
		}
	}

}
