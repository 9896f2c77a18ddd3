/*
 * Contract for one execution of an action on an entity, created through RESTAction.newRESTExec.
 * The constants name the variables that describe a request: URL parts, local and remote addresses,
 * locale, content type and length, and the caller's auth scheme, user and roles. The methods take
 * in request attributes, typed headers, session properties and data, and path data. Further
 * methods run authorization and a pre-parsing step that exposes an early redirection and status.
 * Execution reads its input from either a parameter map or a body stream, and the writer for the
 * last phase can then be fetched.
 */
package vn.zenderix.DBTools.RestApi;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

public interface RESTExec {

	static final String VAR_REST_API_REQUEST_URL = "rest-request-url";
	static final String VAR_REST_API_REQUEST_PATH = "rest-request-path";
	static final String VAR_REST_API_REQUEST_METHOD = "rest-request-method";
	static final String VAR_REST_API_PROTOCOL = "rest-protocol";
	static final String VAR_REST_API_SCHEME = "rest-scheme";
	static final String VAR_REST_API_HOST = "rest-host";
	static final String VAR_REST_API_PORT = "rest-port";
	static final String VAR_REST_API_CONTEXT_PATH = "rest-context-path";
	static final String VAR_REST_API_SERVLET_PATH = "rest-servlet-path";
	static final String VAR_REST_API_BASE_PATH = "rest-base-path";
	static final String VAR_REST_API_ENTITY_NAME = "rest-entity-name";
	static final String VAR_REST_API_ENTITY_DN = "rest-entity-dn";
	static final String VAR_REST_API_ACTION_NAME = "rest-action-name";
	static final String VAR_REST_API_LOCAL_ADDR = "local-addr";
	static final String VAR_REST_API_LOCAL_PORT = "local-port";
	static final String VAR_REST_API_REMOTE_ADDR = "remote-addr";
	static final String VAR_REST_API_REMOTE_PORT = "remote-port";
	static final String VAR_REST_API_REQ_LOCALE = "request-locale";
	static final String VAR_REST_REQ_CONTENT_TYPE = "request-content-type";
	static final String VAR_REST_REQ_CONTENT_LENGTH = "request-content-length";

	static final String VAR_REST_API_AUTH_SCHEME = "rest-auth-scheme";
	static final String VAR_REST_API_REMOTE_USER = "remote-user";
	static final String VAR_REST_API_USER_ROLES = "rest-roles";
	

	/**
	 * Name of the header whose value has the form built by RESTEntity.getMethods and returned by
	 * RESTException.getAllowHeader.
	 */
	public static final String HEADER_ALLOW = "Allow";

	public RESTEntity getEntity();

	public RESTAction getAction();

	public void setup(HttpServletRequest request);

	public boolean needAttributeData();

	public String[] getAttributeNames();

	public void inputAttribute(String name, Object value) throws ESIException;

	public void inputHeader(String name, String... values) throws ESIException;

	public boolean isIntHeader(String name);

	public void inputIntHeader(String name, int value);

	public boolean isDateHeader(String name);

	public void inputDateHeader(String name, long value);

	public boolean needSessionData();

	public void inputSessionProp(String id, boolean isNew, long createTime,
			long lastTouch);

	public void inputSessionData(String name, Object value) throws ESIException;

	/**
	 * Takes one key and value pair, the same shape as the entries of the map that
	 * RESTEntity.resolve fills.
	 */
	public void parsePathData(String key, String value) throws ESIException;

	public String[] getRoles();

	public ESIVSet getStateData();

	public boolean doAuthorization(Connection conn, String authScheme,
			String username, String... roles) throws RESTException;

	public String getFailAuthorizationMessage();

	public boolean doExecutePreparsing(Connection conn, String queryString,
			List<ESIVSet> dbgList) throws RESTException;

	public String getEarlyRedirection();

	public int getEarlyStatus();

	public boolean usingParam(String key);

	/**
	 * Variant that takes request parameters as arrays of values per name; it shares the
	 * free-resource and debug lists with the stream variant.
	 */
	public void doExecuteAndRead(Connection conn, Map<String, String[]> params,
			Map<String, ESIValue> nonParsingMap, List<ESIValue> freeResourceList,
			List<ESIVSet> dbgList) throws RESTException, IOException;

	/**
	 * Variant for requests whose input is a body stream. Content type, content encoding and length
	 * describe that stream.
	 */
	public void doExecuteAndRead(Connection conn, String contentType,
			String contentEncoding, InputStream inputStream,
			long contentLength, List<ESIValue> freeResourceList, List<ESIVSet> dbgList)
			throws RESTException, IOException;

	public RESTWriter getLastPhaseWriter();

}
