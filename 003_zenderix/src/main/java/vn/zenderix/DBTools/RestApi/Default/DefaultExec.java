/*
 * Produces a fixed error response without running any query. setup fills stateData with request
 * variables, doAuthorization adds auth variables and accepts, and the parse, read and execute
 * hooks do nothing. doExecuteAndWrite then sets Content-Type, plus Allow or Vary where needed, and
 * writes a document whose error text depends on the status. The object is its own last-phase
 * writer, so status, encoding and output all come from the same instance. The static helpers
 * setupVariables and setupAuthVariables keep no state and write only into the ESIVSet they are
 * given.
 */
package vn.zenderix.DBTools.RestApi.Default;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTException;
import vn.zenderix.DBTools.RestApi.RESTExec;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.RESTWriter;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

public class DefaultExec implements RESTExec, RESTWriter {

	// input
	private final RESTInstance instance;
	private final RESTEntity entity;
	private final ESIWriterDescriptor desc;
	private final String documentName;
	private final int status;
	/**
	 * Vary header value joined from the helper's header names, or null when none were added, in
	 * which case no Vary header is sent.
	 */
	private final String varyStr;
	/**
	 * Text shown after "only support" and in the Allow header for status 405; DefaultAction fills
	 * it from its data string, which may be null.
	 */
	private final String allowMethods;
	/**
	 * Request and auth variables collected by setup and doAuthorization, exposed through
	 * getStateData.
	 */
	private final ESIVSet stateData;

	public DefaultExec(RESTInstance instance, RESTEntity entity, int status, Set<String> varyHeader, String documentName, String allowMethod, ESIWriterDescriptor desc) {
		this.instance = instance;
		this.entity = entity;
		this.status = status;
		this.documentName = documentName;
		this.allowMethods = allowMethod;
		this.desc = desc;
		this.stateData = new ESIVSet(32);
		this.varyStr = stringJoin(varyHeader, ", ");
	}

	/**
	 * Joins items in iteration order with sep between them, and returns null, not an empty string,
	 * for an empty collection. With {"Accept"} the result is "Accept" and no StringBuilder is
	 * made; with {"a", "b"} and ", " it is "a, b". A HashSet gives no fixed order.
	 */
	public static final String stringJoin(Collection<String> list, String sep) {
		String str = null;

		if (list.size() > 0) {
			Iterator<String> iti = list.iterator();
			StringBuilder sb = null;
			while (iti.hasNext()) {
				if (str != null) {
					if (sb == null) {
						sb = new StringBuilder(str);
					}
					sb.append(sep).append(iti.next());
				} else {
					str = iti.next();
				}
			}
			if (sb != null) {
				str = sb.toString();
			}
		}
		return str;
	}

	@Override
	public void setup(HttpServletRequest request) {
		// setup declares no checked exception, so an ESIException from storing a variable is
		// wrapped unchecked.
		try {
			// getAction returns null here, so the action variables are never set.
			setupVariables(stateData, instance, getEntity(), getAction(), request);
		} catch (ESIException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void inputHeader(String header, String... values) throws ESIException {

	}

	@Override
	public boolean isIntHeader(String header) {
		return false;
	}

	@Override
	public void inputIntHeader(String header, int value) {

	}

	@Override
	public boolean isDateHeader(String header) {
		return false;
	}

	@Override
	public void inputDateHeader(String header, long value) {

	}

	@Override
	public boolean needSessionData() {
		return false;
	}

	@Override
	public void inputSessionProp(String id, boolean isNew, long createTime, long lastTouch) {

	}

	@Override
	public void inputSessionData(String key, Object value) throws ESIException {

	}

	@Override
	public void parsePathData(String groupName, String pathData) throws ESIException {

	}

	@Override
	public String[] getRoles() {
		return null;
	}

	@Override
	public ESIVSet getStateData() {
		return stateData;
	}

	@Override
	public boolean doAuthorization(Connection jdbcConn, String authScheme, String username, String... userRoles) throws RESTException {
		// Records the scheme, user and roles, then accepts every caller.
		setupAuthVariables(stateData, authScheme, username, userRoles);
		return true;
	}

	@Override
	public String getFailAuthorizationMessage() {
		return null;
	}

	@Override
	public boolean usingParam(String name) {
		return false;
	}

	@Override
	public boolean doExecutePreparsing(Connection jdbcConn, String queryString, List<ESIVSet> dbgList) throws RESTException {
		return true;
	}

	@Override
	public String getEarlyRedirection() {
		return null;
	}

	@Override
	public int getEarlyStatus() {
		return 0;
	}

	@Override
	public void doExecuteAndRead(Connection jdbcConn, Map<String, String[]> paramMap, Map<String, ESIValue> nonParsingMap, List<ESIValue> freeResourceList, List<ESIVSet> dbgList) throws RESTException, IOException {

	}

	@Override
	public void doExecuteAndRead(Connection jdbcConn, String contentType, String contentEncoding, InputStream dataInput, long dataLength, List<ESIValue> freeResourceList, List<ESIVSet> dbgList) throws RESTException, IOException {
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public boolean needWritingOut() {
		// True whenever a descriptor exists; DefaultAction asserts the helper returned one.
		return (desc != null);
	}

	@Override
	public String[] getTrailerHeaders() {
		return EMPTY_TRAILER;
	}

	@Override
	public Charset getEncoding() {
		// Relies on desc being non-null, the same condition needWritingOut reports.
		return desc.getEncoding();
	}

	@Override
	public Map<String, Object> getSessionData() {
		return Collections.emptyMap();
	}

	@Override
	public boolean invalidateSessionData() {
		return false;
	}

	@Override
	public boolean isRedirection() {
		return false;
	}

	@Override
	public String getRedirectLocation() {
		return null;
	}

	@Override
	public void doExecuteAndWrite(Connection jdbcConn, BiConsumer<String, ESIValue> headerSetter, BiConsumer<String, ESIValue> trailerSetter, Supplier<OutputStream> getDataOutput, int limit, int offset, List<ESIValue> freeResourceList, List<ESIVSet> dbgList) throws IOException {
		try {
			// Headers are set before the output stream is requested. Content-Type joins the
			// descriptor's type with its charset name, so a type of text/plain with UTF-8 gives
			// "text/plain; charset=UTF-8".
			headerSetter.accept(HEADER_CONTENT_TYPE, ESIValue.buildValue("string", desc.getContentType() + "; charset=" + desc.getEncoding().displayName()));
			// Allow is only sent with 405, the one status whose message lists the allowed methods.
			if (status == HttpServletResponse.SC_METHOD_NOT_ALLOWED) {
				headerSetter.accept("Allow", ESIValue.buildValue("string", allowMethods));
			}
			if (varyStr != null) {
				headerSetter.accept(HEADER_VARY, ESIValue.buildValue("string", varyStr));
			}
		} catch (ESIException e) {
			// Building a string value can throw ESIException, which this method cannot declare, so
			// it is wrapped unchecked.
			throw new RuntimeException(e);
		}

		// Both resources close in reverse order, writer first and then the stream, even when
		// writing fails.
		try (OutputStream dataOutput = getDataOutput.get()) {
			try (ESIWriter writer = desc.newWriter(dataOutput)) {
				// Debug entries from the writer go into the caller's dbgList.
				writer.attachDebugList(dbgList);

				writer.beginDocument(documentName);

				// The status picks the message: 405 lists allowMethods, 503 says the action is
				// unavailable, and any other code gets a generic text.
				switch (status) {
				case HttpServletResponse.SC_METHOD_NOT_ALLOWED:
					writer.printError(documentName, "the requested method is not allowed, only support " + allowMethods);
					break;

				case HttpServletResponse.SC_SERVICE_UNAVAILABLE:
					writer.printError(documentName, "this action is not available");
					break;

				default:
					writer.printError(documentName, "status not defined.");
					break;
				}

				writer.endDocument();
			} catch (ESIException e) {
				// If the writer fails, the message is appended as plain UTF-8 text to the same
				// stream, after whatever was already written, instead of propagating.
				dataOutput.write(("\nError: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	@Override
	public RESTEntity getEntity() {
		return entity;
	}

	@Override
	public RESTAction getAction() {
		return null;
	}

	@Override
	public boolean needAttributeData() {
		return false;
	}

	@Override
	public String[] getAttributeNames() {
		return null;
	}

	@Override
	public void inputAttribute(String name, Object obj) throws ESIException {
	}

	@Override
	public RESTWriter getLastPhaseWriter() {
		// The exec writes the response itself, so the last phase uses this same object.
		return this;
	}

	/**
	 * Copies request details into stateData under fixed names, storing ports and content length as
	 * int values and the rest as strings. Locale and content type are skipped when null, and
	 * entity and action values are stored only when those are given.
	 */
	public static void setupVariables(ESIVSet stateData, RESTInstance restInstance, RESTEntity entity, RESTAction action, HttpServletRequest request) throws ESIException {
		stateData.putValue("rest-request-url", request.getRequestURL().toString());
		stateData.putValue("rest-request-path", request.getRequestURI());
		stateData.putValue("rest-protocol", request.getProtocol());
		stateData.putValue("rest-scheme", request.getScheme());
		stateData.putValue("rest-request-method", request.getMethod());
		stateData.putValue("rest-host", request.getServerName());
		stateData.putValue("rest-port", ESIValue.buildValue("int", request.getServerPort()));
		stateData.putValue("rest-context-path", request.getContextPath());
		stateData.putValue("rest-servlet-path", request.getServletPath());
		// With path resolving on, context "/app" and servlet path "/api" give "/app/api";
		// otherwise, or with no instance, just "/app".
		stateData.putValue("rest-base-path", (restInstance != null && restInstance.isResolveServletPath()) ? request.getContextPath() + request.getServletPath() : request.getContextPath());

		stateData.putValue("local-addr", request.getLocalAddr());
		stateData.putValue("local-port", ESIValue.buildValue("int", request.getLocalPort()));

		stateData.putValue("remote-addr", request.getRemoteAddr());
		stateData.putValue("remote-port", ESIValue.buildValue("int", request.getRemotePort()));

		if (request.getLocale() != null) {
			stateData.putValue("request-locale", request.getLocale().toString());
		}
		if (request.getContentType() != null) {
			stateData.putValue("request-content-type", request.getContentType());
		}
		// Stored even when unknown, in which case the servlet API reports -1.
		stateData.putValue("request-content-length", ESIValue.buildValue("int", request.getContentLength()));

		if (entity != null) {
			stateData.putValue("rest-entity-name", entity.getName());
			stateData.putValue("rest-entity-dn", entity.getEntityDN());
		}

		if (action != null) {
			stateData.putValue("rest-action-name", action.getName());
		}
	}

	/**
	 * Does nothing without an auth scheme. Otherwise it stores the scheme and user, plus a string
	 * array of roles only if at least one role is given. A role whose value cannot be built is
	 * skipped.
	 */
	public static void setupAuthVariables(ESIVSet stateData, String authScheme, String username, String... userRoles) {
		if (authScheme != null) {
			stateData.putValue("rest-auth-scheme", authScheme);
			stateData.putValue("remote-user", username);
			ESIValueArray inroles = null;
			for (String r : userRoles) {
				if (inroles == null) {
					inroles = new ESIValueArray("string");
				}
				try {
					inroles.addArrayValue(ESIValue.buildValue("string", r));
				} catch (ESIException toBeIgnored) {
				}
			}
			if (inroles != null) {
				stateData.putValue("rest-roles", inroles.toValue());
			}
		}
	}

}
