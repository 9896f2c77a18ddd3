/*
 * Abstract builder that holds what an action is made from: the XML element it was created with,
 * the statement dictionary, method, update flag, roles and base directory. Setters fill these in,
 * and then a subclass's build turns them into a RESTAction.
 */
package vn.zenderix.DBTools.RestApi;

import java.io.File;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmtDict;

public abstract class RESTActionBuilder {

	protected final Element	configElement;
	protected ESIStmtDict stmtDict;
	protected String	method;
	protected boolean	update;
	protected String[] roles = null;
	protected File baseDir;

	public File getBaseDir() {
		return baseDir;
	}

	public RESTActionBuilder (Element elm) throws ESIException {
		this.configElement = elm;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public String[] getRoles() {
		return roles;
	}

	public void setRoles (String[] roles) {
		this.roles = roles;
	}

	public final void setStmtDict (ESIStmtDict map) {
		stmtDict = map;
	}

	/**
	 * RESTEntity.newAction calls this with the entity that the new action is attached to.
	 */
	public abstract RESTAction build (RESTEntity entity);

	public abstract void reset ();

	public void setBaseDir (File baseDir) {
		this.baseDir = baseDir;
	}
}
