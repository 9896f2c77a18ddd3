/*
 * A fixed REST action that reports no update, is always ready, and answers with a preset status
 * and error document. newRESTExec asks the writer helper for a descriptor, trying the entity DN,
 * then the entity name, then the default data writer. It hands that descriptor and the collected
 * Vary names to a DefaultExec, passing the data string on as the exec's allowed-methods text.
 */
package vn.zenderix.DBTools.RestApi.Default;

import java.util.HashSet;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTExec;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.RESTWriterHelper;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

public class DefaultAction implements RESTAction {
	private final int status;
	private final String documentName;
	private final String data;
	private final ESIWriterDescriptor desc;

	public DefaultAction(int status, String documentName, String data, ESIWriterDescriptor desc) {
		this.status = status;
		this.documentName = documentName;
		this.data = data;
		this.desc = desc;
	}

	public DefaultAction(int status, String documentName, ESIWriterDescriptor desc) {
		//@formatter:off
		this(status, documentName, null, desc);
		//@formatter:on
	}

	@Override
	public boolean isUpdate() {
		return false;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public ESIWriterDescriptor getErrorWriterDescriptor() {
		return desc;
	}

	@Override
	public RESTExec newRESTExec(RESTInstance instance, RESTEntity entity, RESTWriterHelper helper) throws ESIException {
		Set<String> varyHeader = new HashSet<>(2);
		ESIWriterDescriptor desc = null;
		// The helper may add header names such as Accept to varyHeader while choosing. This local
		// descriptor, not the field returned by getErrorWriterDescriptor, is the one the exec
		// writes with.
		desc = helper.findWriterDescriptor(varyHeader, entity.getEntityDN(), entity.getName(), RESTWriterHelper.DEFAULT_DATA_WRITER);
		assert (desc != null) : "ESIWriterDescriptor must have";
		return new DefaultExec(instance, entity, status, varyHeader, documentName, data, desc);
	}

	@Override
	public String getName() {
		return "default";
	}
}
