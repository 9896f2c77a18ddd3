/*
 * Builds DefaultAction instances that always report 503 Service Unavailable, and reuses one shared
 * action when no document name was given.
 */
package vn.zenderix.DBTools.RestApi.Default;

import javax.servlet.http.HttpServletResponse;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTActionBuilder;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.Writers.ESIWriterSimpleDescriptor;

public class DefaultActionBuilder extends RESTActionBuilder {
	/**
	 * Shared action returned whenever documentName is null; its document is named "undefined" and
	 * it carries no data.
	 */
	public static final DefaultAction SERVICE_UNAVAILABLE = new DefaultAction(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "undefined", new ESIWriterSimpleDescriptor());

	final String documentName;
	final String data;

	private DefaultActionBuilder(String documentName, String data) throws ESIException {
		super(null);
		this.documentName = documentName;
		this.data = data;
	}

	@Override
	public RESTAction build(RESTEntity ownerEntity) {
		// Each build with a document name creates a new action, still with status 503, carrying
		// this builder's name and data.
		if (documentName == null) {
			return SERVICE_UNAVAILABLE;
		}
		return new DefaultAction(HttpServletResponse.SC_SERVICE_UNAVAILABLE, documentName, data, new ESIWriterSimpleDescriptor());
	}

	@Override
	public void reset() {

	}

	public static RESTActionBuilder getInstance(final String documentName, final String data) throws ESIException {
		return new DefaultActionBuilder(documentName, data);
	}
}
