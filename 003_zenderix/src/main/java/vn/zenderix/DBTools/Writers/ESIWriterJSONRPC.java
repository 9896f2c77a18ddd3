/*
 * Wraps the JSON output in a JSON-RPC envelope: writerBegin opens the root object, writes
 * "jsonrpc" as "2.0" and opens "result", with all result output nested inside it.
 */
package vn.zenderix.DBTools.Writers;

import java.io.OutputStream;

import vn.zenderix.DBTools.ESIException;

public class ESIWriterJSONRPC extends ESIWriterJSON {

	protected ESIWriterJSONRPC(ESIWriterJSONDescriptor jsonWriterDescriptor, OutputStream output) {
		super(jsonWriterDescriptor, output);
	}

	private String rpcVersion = "2.0", callId = null;
	
	@Override
	public String getWriterType() {
		return "JSONRPC";
	}

	@Override
	protected void writerBegin(String docName, String name) throws ESIException {
		jsonGen.writeStartObject()
		.write("jsonrpc",rpcVersion)
		.writeStartObject("result");
		// Stored so writerEnd can write it as the "id" after "result" closes.
		callId = docName;
	}

	@Override
	public void writerEnd(String name) throws ESIException {
		// Closes "result", writes "id", closes the root and closes the generator.
		jsonGen
		.writeEnd()
		.write("id", callId==null?null:callId)
		.writeEnd()
		.close();
	}

}
