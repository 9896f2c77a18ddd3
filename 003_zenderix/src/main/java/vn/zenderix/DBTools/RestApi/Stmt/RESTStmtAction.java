/*
 * Wraps one SQL statement with its REST settings (update flag, multi-row mode, input and result
 * wrapping, redirector, roles, LOB content type and field) in an object whose fields are all
 * final. For a request, newRESTExec looks up a writer descriptor for the entity and statement,
 * then passes it, a header-name set and this action to a RESTStmtExec.
 */
package vn.zenderix.DBTools.RestApi.Stmt;

import java.util.HashSet;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTExec;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.RESTWriterHelper;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

public class RESTStmtAction implements RESTAction {

	/**
	 * isReady returns false when this is null, while getName and newRESTExec call methods on it
	 * directly.
	 */
	final ESIStmt stmt; // sqlstmt
	protected final boolean update; // do update SQLS (insert, update)
	protected final boolean multiRow;
	protected final String inputWrap;
	protected final String resultName;
	protected final String redirectOp;
	protected final String[] roles;
	protected final String lobContentType;
	protected final String lobContentField;
	
	public RESTStmtAction(ESIStmt stmt, boolean update, boolean multiRow, String inputWrap, String resultName, 
			String redirectOp, String[] roles, String lobContentType, String lobContentField) {
		this.stmt = stmt;
		this.update = update;
		this.multiRow = multiRow;
		this.inputWrap = inputWrap;
		this.resultName = resultName;
		this.redirectOp = redirectOp;
		this.roles = roles;
		this.lobContentType = lobContentType;
		this.lobContentField = lobContentField;
	}
	

	public String getResultName() {
		return resultName;
	}	

	public String[] getRoles() {
		return roles;
	}
	
	
	@Override
	public String toString() {
		return "RESTStmtAction [stmt=" + stmt + ", resultName=" + resultName + "]";
	}


	public ESIStmt getStmt() {
		return stmt;
	}

	@Override
	public boolean isUpdate() {
		return update;
	}


	@Override
	public boolean isReady() {
		return stmt != null;
	}

	public boolean isMultiRow() {
		return multiRow;
	}

	public String getInputWrap() {
		return inputWrap;
	}


	public String getRedirectOp() {
		return redirectOp;
	}


	public String getLobContentType() {
		return lobContentType;
	}

	public String getLobContentField() {
		return lobContentField;
	}
	
	

	@Override
	public ESIWriterDescriptor getErrorWriterDescriptor() {
		return null;
	}

	
	@Override
	public RESTExec newRESTExec(RESTInstance instance, RESTEntity entity, RESTWriterHelper helper) throws ESIException {
		// The same set goes to the helper's lookup and then to the exec, so both work on one
		// collection of header names; it starts with room for two.
		final Set<String> varyHeader = new HashSet<>(2);
		ESIWriterDescriptor desc = null;
		// The lookup is keyed by the entity DN, the statement ID, the entity name and the
		// "rest-data-writer" kind.
		desc = helper.findWriterDescriptor(varyHeader, entity.getEntityDN(), stmt.getStmtID(), entity.getName(), "rest-data-writer");
		// This is checked only when assertions are enabled; otherwise a null descriptor is passed
		// on to RESTStmtExec.
		assert desc != null : "ESIWriterDescriptor must have";
		return new RESTStmtExec(instance, entity, this, varyHeader, desc);
	}
	
	

	/**
	 * The action takes its statement's ID as its name, so actions built from the same statement
	 * share a name.
	 */
	@Override
	public String getName() {
		return stmt.getStmtID();
	}
	
	
}
