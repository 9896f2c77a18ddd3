/*
 * A JSON writer whose stream is an ESIMixedOutStream that carries prefix and suffix bytes around
 * the JSON output. The descriptor's newWriter builds that stream, and the public constructor does
 * the same with a new descriptor. setCallBackFunc replaces the prefix with a normalised name
 * followed by the descriptor's trailing character.
 */
package vn.zenderix.DBTools.Writers;

import java.io.IOException;
import java.io.OutputStream;

import vn.zenderix.DBTools.ESIException;

public class ESIWriterJSONP extends ESIWriterJSON {

	public ESIWriterJSONP(OutputStream output) throws IOException {
		this(new ESIWriterJSONPDescriptor(), output);
	}

	/**
	 * Wraps the stream in the callback as the descriptor's newWriter does.
	 */
	private ESIWriterJSONP(ESIWriterJSONPDescriptor jsonWriterDescriptor, OutputStream output) throws IOException {
		this(jsonWriterDescriptor, new ESIMixedOutStream(output, jsonWriterDescriptor.jsonpStart, jsonWriterDescriptor.jsonpEnd));
	}
	
	protected ESIWriterJSONP(ESIWriterJSONPDescriptor jsonWriterDescriptor, ESIMixedOutStream output) throws IOException {
		super(jsonWriterDescriptor, output);
	}

	@Override
	public void close() throws ESIException {
		// Marks the stream with setTrueClose before super.close closes the generator and the
		// stream.
		if(output != null) {
			((ESIMixedOutStream)output).setTrueClose();
		}
		super.close();
	}


	@Override
	public String getWriterType() {
		return "JSONP";
	}


	public void setCallBackFunc(String cb) {
		final String prefix = jsIdentifier(buildName(cb)) + ((ESIWriterJSONPDescriptor)writerConfig).jsonpStartTrail;
		((ESIMixedOutStream)this.output).setPrepend(prefix.getBytes());
	}

	/**
	 * Replaces any character that is not a letter, digit, '_' or '$' with '_', and adds a leading
	 * '_' to empty or digit-first names, so "9a-b" becomes "_9a_b".
	 */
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


}
