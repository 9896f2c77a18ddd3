/*
 * Builds a RESTStmtAction from an XML action element. The constructor reads and normalises the
 * element's attributes once. build then looks up the statement ID in the inherited statement
 * dictionary for an owning entity. A missing ID, or one the dictionary lacks, yields a 503 default
 * action instead of a statement action.
 */
package vn.zenderix.DBTools.RestApi.Stmt;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.RestApi.Default.DefaultAction;
import vn.zenderix.DBTools.RestApi.Default.DefaultActionBuilder;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTActionBuilder;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.Writers.ESIWriterSimpleDescriptor;

public class RESTStmtActionBuilder extends RESTActionBuilder {

	protected final String stmtID;
	protected final boolean multiRow;
	protected final String inputWrap;
	protected final String resultName;
	protected final String redirectOp;
	protected final String lobContentType;
	protected final String lobContentField;

	public RESTStmtActionBuilder(Element elm) throws ESIException {
		super(elm);
		// "stmtID" wins, and "stmtId" is read only when "stmtID" is absent or empty. If both are
		// empty the ID is an empty string, which build treats as missing.
		stmtID = elm.getAttribute("stmtID").isEmpty() ? elm.getAttribute("stmtId")
				: elm.getAttribute("stmtID");
		// Either spelling enables multi-row, but matches checks the whole value, so only exactly
		// "true" or "yes" counts; "True" or "1" leaves it false.
		multiRow = (elm.hasAttribute("multi-rows") && elm.getAttribute("multi-rows").matches("(true|yes)"))
				|| (elm.hasAttribute("multi-row") && elm.getAttribute("multi-row").matches("(true|yes)"));
		// An absent or empty attribute becomes null, here and in the attributes read below.
		inputWrap = elm.getAttribute("input-wrap").isEmpty() ? null
				: elm.getAttribute("input-wrap");
		resultName = elm.getAttribute("result-wrap").isEmpty() ? null
				: elm.getAttribute("result-wrap");
		redirectOp = elm.getAttribute("redirector").isEmpty() ? null
				: elm.getAttribute("redirector");
		lobContentType = elm.getAttribute("lob-content-type").isEmpty() ? null
				: elm.getAttribute("lob-content-type");
		lobContentField = elm.getAttribute("lob-content-field").isEmpty() ? null
				: elm.getAttribute("lob-content-field");
	}

	public String getResultName() {
		return resultName;
	}	
	
	@Override 
	public RESTAction build(RESTEntity ownerEntity) {
		assert stmtDict != null : "No SQLStmt dictionary";
		// A missing ID returns the shared SERVICE_UNAVAILABLE action rather than a new one.
		if (stmtID == null || stmtID.isEmpty()) {
			return DefaultActionBuilder.SERVICE_UNAVAILABLE;
		} else if (!stmtDict.hasSQLStmt(stmtID)) {
			// An unknown ID gets a new 503 action carrying the ID and a message, written with a
			// simple descriptor.
			return new DefaultAction(HttpServletResponse.SC_SERVICE_UNAVAILABLE, stmtID, "stmtID is not defined", new ESIWriterSimpleDescriptor());
		} else {
			// Roles set on this builder take precedence; only null, not an empty array, falls back
			// to the owning entity's roles.
			String[] roles = this.roles; 
			if (roles == null) {
				roles = ownerEntity.getRoles();
			}
			return new RESTStmtAction(stmtDict.getSQLStmt(stmtID), update, multiRow, inputWrap, 
					resultName != null ? resultName : null, 
							redirectOp, roles, lobContentType, lobContentField);
		}
	}
	

	/**
	 * Every field here is final and set in the constructor, so there is nothing to clear.
	 */
	@Override
	public void reset() {
	}

}
