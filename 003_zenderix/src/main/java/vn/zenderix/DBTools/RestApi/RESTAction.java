package vn.zenderix.DBTools.RestApi;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * A REST action. An action is to perform anything
 * associated with a (REST API) method on a resource.
 */
public interface RESTAction {

	public String getName ();

	public boolean isUpdate ();

	public boolean isReady ();

	public ESIWriterDescriptor getErrorWriterDescriptor ();

	/**
	 * Creates the executor that runs this action on the given entity, using the service instance
	 * and writer helper passed in.
	 */
	public RESTExec newRESTExec (RESTInstance servInst, RESTEntity entity,
			RESTWriterHelper writerHelper) throws ESIException;
}
