/*
 * Runs the single SQL statement configured for a REST action and picks the writer that renders the
 * response. setup fills baseURI and the shared stateData with request variables. parsePathData,
 * doAuthorization and one of the two doExecuteAndRead overloads then add path values, auth
 * variables, parameters or body fields to that same stateData, which the executors take as their
 * bind values. The body overload either streams a batch load, or moves the body into stateData and
 * then calls the parameter overload with empty maps. The outcome is stored in execWriter, and
 * getLastPhaseWriter returns it, or a 204 writer when nothing was set.
 */
package vn.zenderix.DBTools.RestApi.Stmt;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtBatchExecutor;
import vn.zenderix.DBTools.ESIStmtCallableExecutor;
import vn.zenderix.DBTools.ESIStmtExecutorFactory;
import vn.zenderix.DBTools.ESIStmtParam;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIStmtUpdateExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIVSetReader;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueLOB;
import vn.zenderix.DBTools.ESIValueNULL;
import vn.zenderix.DBTools.ESIValueParse;
import vn.zenderix.DBTools.Readers.ESIVSetJsonStreamBulkSource;
import vn.zenderix.DBTools.Readers.ESIVSetJsonStreamSource;
import vn.zenderix.DBTools.Readers.ESIVSetTextStreamReader;
import vn.zenderix.DBTools.Readers.ESIVSetXmlStreamSource;
import vn.zenderix.DBTools.RestApi.Default.DefaultExec;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTException;
import vn.zenderix.DBTools.RestApi.RESTExec;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.RESTWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

public class RESTStmtExec implements RESTExec {
	private final RESTInstance instance;
	private final RESTEntity entity;
	private final RESTStmtAction action;
	private final ESIStmt authCheck;
	/**
	 * Maps each declared parameter name to its parser, or is null when the action has no
	 * statement; usingParam and parseData treat null as "accepts no parameters".
	 */
	private final Map<String, ESIValueParse> parses;
	/**
	 * Vary header names joined by DefaultExec.stringJoin with ", " and passed to every
	 * RESTStmtWriter built here.
	 */
	private final String varyStr;
	private final ESIWriterDescriptor writerDesc;
	/**
	 * Set only by checkPermission when it rejects; otherwise it stays null.
	 */
	private String authorizationMessage = null;
	/**
	 * Stays null until an execute method picks a writer; getLastPhaseWriter maps null to 204.
	 */
	private RESTWriter execWriter = null;
	/**
	 * The variable store shared by every phase, created with capacity 32; later phases add to it
	 * and executors and writers read from it.
	 */
	private final ESIVSet stateData;
	private String baseURI;
	
	public RESTStmtExec(RESTInstance instance, RESTEntity entity, RESTStmtAction action, Set<String> varyHeader, ESIWriterDescriptor desc) throws ESIException {
		this.instance = instance;
		this.entity = entity;
		this.action = action;
		this.authCheck = instance.getAuthCheck();
		if(action.getStmt() != null)
			this.parses = action.getStmt().getParamsParser();
		else
			this.parses = null;
		this.stateData = new ESIVSet(32);
		this.writerDesc = desc;
		this.varyStr = DefaultExec.stringJoin(varyHeader, ", ");
	}

	/**
	 * Used by doAuthorization and the 204 writer; the execute overloads use their own dbgList
	 * argument instead.
	 */
	private List<ESIVSet> dbgList = null;
	@Override
	public void setup(HttpServletRequest request) {
		try {
			baseURI = request.getScheme() + "://" +
		             request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + (instance.isResolveServletPath() ? "" : request.getServletPath());
			DefaultExec.setupVariables(stateData, instance, getEntity(), getAction(), request);
		} catch (ESIException e) {
			// Wrapped unchecked because setup declares no checked exception.
			throw new RuntimeException(e);
		}
	}
	/**
	 * The header, session and attribute hooks below do nothing, and their is/need queries return
	 * false, so the caller passes none of that data to this exec.
	 */
	@Override
	public void inputHeader(String header, String ... values) throws ESIException {	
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
	/**
	 * Precondition: when parses is non-null, key must be one of its keys, because p is used
	 * without a null check. A key already in stateData is not parsed again and null is returned,
	 * so the first stored value wins: a path value is not replaced by a query parameter of the
	 * same name.
	 */
	private ESIValue parseData(String key, String ... values) throws ESIException {
		assert key != null;
		if(parses != null && !this.stateData.contains(key)) {
			ESIValueParse p = parses.get(key);
			ESIValue v;
			// Several values are passed together only to an array parser; {"1","2"} sent to a
			// scalar parser yields just "1", and no values at all calls the no-argument
			// parseValue.
			if(values.length > 1 && p.isArray())
				v = p.parseValue(values);
			else if(values.length > 0)
				v = p.parseValue(values[0]);
			else
				v = p.parseValue();
			this.stateData.putValue(key, v);
			return v;
		}
		return null;
	}
	/**
	 * The new item's URL: the entity's own key takes id, the parent keys their values from the
	 * request path, so "/owner/{oid}/pet/{pid}" with oid 2 and id 4 gives baseURI + "/owner/2/pet/4".
	 */
	private String itemLocation(ESIValue id) {
		// The id placeholder is replaced before the loop, so a stateData entry that shares the id
		// key's name cannot fill it.
		String location = this.entity.getEntityDN().replace('{' + this.entity.getEntityIdKey() + '}', id.toString());
		for(String n : this.stateData.getNames())
			location = location.replace('{' + n + '}', String.valueOf(this.stateData.get(n)));
		return this.baseURI + location;
	}
	@Override
	public void parsePathData(String key, String data) throws ESIException {
		ESIStmt stmt = this.action.getStmt();
		assert stmt != null : "Statement is null";
		// Path segments whose key the statement does not declare are dropped without error.
		if(this.parses != null && this.parses.containsKey(key))
			parseData(key, data);
	}
	@Override
	public String[] getRoles() {
		// Roles set on the action take precedence over the entity's roles; null means neither
		// level declares any.
		if(action.getRoles() != null) 
			return action.getRoles();
		if(entity.getRoles() != null)
			return entity.getRoles();
		return null;
	}
	/**
	 * Returns true when no auth check is configured. For a call, it returns true when any OUT
	 * parameter value is true. For a query, it checks column 1 of the first row. Any other
	 * outcome, including a statement that is neither a call nor a query, sets authorizationMessage
	 * and returns false.
	 */
	private boolean checkPermission(Connection jdbcConn, List<ESIVSet> dbgList) throws ESIException {
		if(this.authCheck == null)
			return true;
		ESIVSet dbgInfo = null;
		// The debug entry is appended before the check runs, so it is in the list even if the
		// check throws.
		if(dbgList != null) {
			dbgInfo = new ESIVSet();
			dbgList.add(dbgInfo);
		}
		if(this.authCheck.isCall()) {
			try (ESIStmtCallableExecutor callExec = ESIStmtExecutorFactory.createCallableExecutor(this.authCheck, jdbcConn)){
				ESIVSet v = callExec.callProc(this.stateData, dbgInfo);
				for(String n : this.authCheck.getParamOutNames()) {
					ESIValue c = v.get(n);
					if(c != null && c.isTrue())
						return true;
				}
			}
		} else if(this.authCheck.isQuery()) {
			try (ESIStmtQueryExecutor queryExec = ESIStmtExecutorFactory.createQueryExecutor(this.authCheck, jdbcConn)){
				ESIVSet v = queryExec.doQueryFetchOne(this.stateData, dbgInfo);
				if(v != null && v.get(1) != null && v.get(1).isTrue())
					return true;
			}
		}
		authorizationMessage = "authorization is failed because SQLStmt \"" 
									+ (this.authCheck.getDescription() != null ? this.authCheck.getDescription() : this.authCheck.getStmtID())
									+ "\"";
		return false;
	}
	@Override
	public boolean doAuthorization(Connection jdbcConn, String authScheme, String username, String ... userRoles) throws RESTException {
		// Auth variables are stored before the null check, so statements can bind them even when
		// no auth check is configured.
		DefaultExec.setupAuthVariables(this.stateData, authScheme, username, userRoles);
		if(this.authCheck == null)
			return true;
		try {
			return checkPermission(jdbcConn, this.dbgList);
		} catch (ESIException e) {
			throw new RESTException(entity, e);
		}
	}

	/** An auth variable, which only doAuthorization sets; client data neither sets nor replaces it. */
	private boolean isAuthVariable(String name) {
		return VAR_REST_API_AUTH_SCHEME.equals(name)
				|| VAR_REST_API_REMOTE_USER.equals(name) || VAR_REST_API_USER_ROLES.equals(name);
	}

	@Override
	public String getFailAuthorizationMessage() {
		return authorizationMessage;
	}

	@Override
	public boolean usingParam(String param) {
		// True only for names the statement declares; any other request parameter is ignored.
		return parses != null && parses.containsKey(param);
	}

	@Override
	public void doExecuteAndRead(Connection jdbcConn, Map<String, String[]> paramMap, Map<String, ESIValue> nonParsingMap, 
	                             List<ESIValue> freeResourceList, List<ESIVSet> dbgList) throws RESTException {
		assert(jdbcConn!=null);
		ESIStmt stmt = this.action.getStmt();
		assert stmt != null : "Statement is null";
		try {
			if(parses != null) {
		        // Only keys the statement declares, and no auth variable, are read from paramMap or
		        // nonParsingMap; any other request parameters are ignored. Parsed LOB values go to
		        // freeResourceList so the caller can release them after the response.
		        for(String k : parses.keySet()) {
		            if(isAuthVariable(k))
		                continue;
		            // paramMap is checked before nonParsingMap, and values from nonParsingMap are
		            // stored without parsing.
		            if(paramMap != null && paramMap.containsKey(k)) {
		                ESIValue v = parseData(k, paramMap.get(k));
	                    if(v != null && v.isLOB())
	                        freeResourceList.add(v);
		            } else if(nonParsingMap != null && nonParsingMap.containsKey(k)) {
	                    ESIValue v = nonParsingMap.get(k);
	                    if(v != null)
	                    	this.stateData.putValue(k, v);
		            }
		        }
			}
		} catch (ESIException e1) {
			// Any parse failure of client input is reported as 400.
			throw new RESTException(this.entity, HttpServletResponse.SC_BAD_REQUEST, e1);
		}
		ESIVSet dbgInfo = null;
		if(dbgList != null) {
			dbgInfo = new ESIVSet();
			// Tags this debug entry so the execution step can be told apart from the authorization
			// entries in the same list.
			dbgInfo.putValue("execute", "single-stmt");
			dbgList.add(dbgInfo);
		}
		ESIVSet outData = null;
		// Call branch: when the entity is addressed by id and the action's redirectOp is
		// "see-other", a non-empty OUT id becomes a SEE_OTHER redirect to itemLocation. Otherwise
		// the OUT values are returned, and an empty result leaves outData null, which produces a
		// 204.
		if(stmt.isCall()) {
			try {
				try (ESIStmtCallableExecutor callExec = ESIStmtExecutorFactory.createCallableExecutor(stmt, jdbcConn)){
					ESIVSet vs = callExec.callProc(this.stateData, dbgInfo);
					if(this.entity.isAccessById() && "see-other".equals(this.action.redirectOp)) {
						ESIValue id = vs.get(this.entity.getEntityIdKey());
						if(id != null && !id.isEmpty()) {
							String location = itemLocation(id);
							this.execWriter = RESTStmtWriter.newRedirect(RESTStmtWriter.REDIRECT_MODE.SEE_OTHER, location, dbgList);
							return;
						}
					} 
					if(vs.size() > 0)
						outData = vs;
				}
			} catch (ESIException e) {
				throw new RESTException(this.entity, 0, e);
			}
		} else if(stmt.isUpdate()) {
			try {
				try (ESIStmtUpdateExecutor updateExec = ESIStmtExecutorFactory.createUpdateExecutor(stmt, jdbcConn)) {
					int rows = 0;
					outData = null;
					if(this.entity.isAccessById() && "see-other".equals(this.action.redirectOp)) {
						ESIValue id = updateExec.doUpdateReturnID(this.stateData, dbgInfo);
						if(id != null && !id.isEmpty()) {
							String location = itemLocation(id);
							this.execWriter = RESTStmtWriter.newRedirect(RESTStmtWriter.REDIRECT_MODE.SEE_OTHER, location, dbgList);		
							return;
						}
					} else if(stmt.getResultType().equals(ESIStmt.RESULT_TYPE.GENERATED_ID)) {
						ESIValue id = updateExec.doUpdateReturnID(this.stateData, dbgInfo);
						outData = new ESIVSet();
						if(id != null && !id.isEmpty()) {
							outData.putValue("generated_id", id);
							rows = 1;
						}
					} else if(stmt.getResultType().equals(ESIStmt.RESULT_TYPE.RECORD_SET)) {
						outData = updateExec.doUpdateReturnRow(this.stateData, dbgInfo);
					} else {
						rows = updateExec.doUpdate(this.stateData, dbgInfo);
					}
					if(outData == null)
						outData = new ESIVSet();
					ESIValue rowCount = ESIValue.buildValue("int", rows);
					outData.putValue("updated", rowCount);
				}
			} catch (ESIException e) {
				throw new RESTException(this.entity, 0, e);
			}
		} else {
			// For multi-row or LOB-content actions the writer receives the statement and stateData
			// rather than a result, so the query runs when the response is written.
			if(action.isMultiRow() || action.getLobContentField() != null) {
				this.execWriter = new RESTStmtWriter(varyStr, writerDesc, this.entity.getDocumentName(), action, stateData, stmt, dbgList);
				return;
			}
			// Single-row query: a missing row is reported as 404, not as an empty body.
			try(ESIStmtQueryExecutor exec = (ESIStmtQueryExecutor) stmt.createExecutor(jdbcConn)) {
				outData = exec.doQueryFetchOne(this.stateData, dbgInfo);
				if(outData == null) {
					throw new RESTException(this.entity, HttpServletResponse.SC_NOT_FOUND, "data return nothing from \"" + stmt.getStmtID() + "\".");
				}
			} catch (ESIException e) {
				throw new RESTException(this.entity, 0, e);
			}
		}
		// Reached with null only from a call that returned no values; execWriter then stays null.
		if(outData != null) {
			this.execWriter = new RESTStmtWriter(varyStr, writerDesc, this.entity.getDocumentName(), action, outData, dbgList);
		}
	}
	
	@Override
	public void doExecuteAndRead(Connection jdbcConn, String contentType, String contentEncoding,	InputStream dataInput, long dataLength, 
	                             List<ESIValue> freeResourceList, List<ESIVSet> dbgList) throws RESTException, IOException {
        assert(jdbcConn!=null);
        assert(dataInput!=null);
        ESIStmt stmt = this.action.getStmt();
        assert stmt != null : "Statement is null";
        // Batch statements take the whole body as rows and answer with a load summary instead of
        // running the statement once.
        if(stmt.isBatch()) {
            long startTime = System.currentTimeMillis();
            ESIVSet outInfo = new ESIVSet();
            int line = 0;
            int total = 0;
            int loaded = 0;
            try (ESIStmtBatchExecutor execBatch = ESIStmtExecutorFactory.createBatchExecutor(stmt, jdbcConn)) {
                // The batch is prepared once with no values before any row is added.
                execBatch.prepare(null);
                if(contentType != null && (contentType.startsWith("text/plain") || 
                							contentType.startsWith("text/csv") ||
                							contentType.startsWith("text/tab-separated-values")) ) {
                    // Text columns are bound by position to the statement's parameter names, using
                    // the parser of parameter i+1, since getParam and row values are 1-based here.
                    String[] names= stmt.getParamNames();
                    if(names == null) {
                        throw new RESTException(this.entity, HttpServletResponse.SC_BAD_REQUEST,
                                "Statement " + stmt.getStmtID() + " do not accept param!");
                    }
                    ESIValueParse[] parses = new ESIValueParse[names.length];
                    for(int i = 0; i < names.length; i++) {
                        parses[i] = stmt.getParam(i + 1).getParser();
                    }
                    ESIVSetReader dataParse = new ESIVSetTextStreamReader();
                    if(contentType.startsWith("text/tab-separated-values"))
                        dataParse.setProperty("feild_separator", "\t");
                    // The loop ends only when the reader returns null at end of input.
                    while(dataInput != null) {
                        ESIVSet row = dataParse.getValueSet(dataInput);
                        if(row == null) // end of input data
                            break;
                        // line counts every row read, including empty ones, for error messages;
                        // total counts only the non-empty rows sent to the batch.
                        line++;
                        if(row.size() == 0) // empty row
                             continue;
                        ESIVSet params = new ESIVSet(parses.length + stateData.size());
                        total++;
                        for(int i = 0; i < parses.length; i++) {
                            // Missing trailing columns become typed NULLs: with parameters
                            // (a,b,c), the row "1,2" binds a=1, b=2 and c=NULL. When a name
                            // repeats, only its first column is used.
                            if(i >= row.size()) {
                                params.putValue(names[i], ESIValueNULL.buildNULLValue(parses[i].getType(), parses[i].isArray()));
                            } else if(!params.contains(names[i])){
                               if(row.get(i+1) == null)
                                   params.putValue(names[i], ESIValueNULL.buildNULLValue(parses[i].getType(), parses[i].isArray()));
                               else {
                                   ESIValue v = null;
                                   try {
                                       v = parses[i].parseValue(row.get(i+1).toString());
                                   } catch(ESIException e) {
                                       throw new RESTException(this.entity, HttpServletResponse.SC_BAD_REQUEST, "parsing at line: " + line, e);
                                   }
                                   params.putValue(names[i], v);
                               }
                            }
                        }
                        // stateData is added after the column values, so request variables are
                        // available to every row.
                        params.putAll(stateData);
                        execBatch.addValues(params);
                    }
                    // loaded is what the batch reports as loaded and can differ from total.
                    loaded = execBatch.finishBatch();
                    outInfo.putValue("dataType", "csv");
                } else if(contentType != null && (contentType.startsWith("text/json") || contentType.startsWith("application/json")) ) {
                    Map<String, ESIValueParse> parses = stmt.getParamsParser();
                    if(parses == null) {
                        throw new RESTException(this.entity, HttpServletResponse.SC_BAD_REQUEST,
                                "Statement " + stmt.getStmtID() + " do not accept param!");
                    }
                    // JSON rows are parsed by the statement's own parsers; the action's input wrap
                    // is passed as the "bulk-key" property.
                    ESIVSetReader dataParse = ESIVSetJsonStreamBulkSource.newInstance(parses);
                    if(this.action.getInputWrap() != null)
                        dataParse.setProperty("bulk-key", this.action.getInputWrap());
                    while(dataInput != null) {
                        ESIVSet row = null;
                        try {
                            row = dataParse.getValueSet(dataInput);
                        } catch(ESIException e) {
                            throw new RESTException(this.entity, HttpServletResponse.SC_BAD_REQUEST, "parsing at line: " + line, e);
                        }
                        if(row == null) // end of input data
                            break;
                        total++;
                        row.putAll(this.stateData);
                        execBatch.addValues(row);
                    }
                    loaded = execBatch.finishBatch();
                    outInfo.putValue("dataType", "json");
                } else {
                    throw new RESTException(this.entity, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "Content type is not supported for batch action");
                }
            } catch (SQLException e) {
                // SQL errors are reported as 500 together with their SQLState.
                throw new RESTException(this.entity, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "SQL Exception[" + e.getSQLState() + "]: " + e.getMessage());
            } catch (ESIException e) {
                throw new RESTException(this.entity, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
            }
            try {
                // For example, the summary is
                // {"dataType":"csv","rowLoaded":n,"rowTotal":m,"elapsedMilisecond":t}, with t
                // measured from before the executor was created.
                outInfo.putValue("rowLoaded", ESIValue.buildValue("long", loaded));
                outInfo.putValue("rowTotal", ESIValue.buildValue("long", total));
                long endTime = System.currentTimeMillis();
                outInfo.putValue("elapsedMilisecond", ESIValue.buildValue("long", endTime - startTime));
            } catch (ESIException e) {
                throw new RESTException(this.entity, 0, e);
            }
            this.execWriter = new RESTStmtWriter(varyStr, writerDesc, this.entity.getDocumentName(), action, outInfo, dbgList);
            return;
        } 
		// Outside batch mode the content type decides how the body is read, so it is required.
		if(contentType == null || contentType.isEmpty()) {
			throw new RESTException(this.entity, HttpServletResponse.SC_BAD_REQUEST, "Content-type must be providing.");
		}
		// A single JSON object becomes stateData entries. An input wrap such as "data" becomes the
		// path "$.data", and a value that already starts with "$" is used as given.
		if(contentType.startsWith("text/json") || contentType.startsWith("application/json")) {
			try {
				Map<String, ESIValueParse> parses = stmt.getParamsParser();
				if(parses == null) {
					throw new RESTException(this.entity, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
											"Statement " + stmt.getStmtID() + " do not accept param!");
				}
				ESIVSetJsonStreamSource dataParse = ESIVSetJsonStreamSource.newInstance(parses);
				if(this.action.inputWrap != null)
					dataParse.setProperty(ESIVSetJsonStreamSource.PROP_WRAPPED_KEY, this.action.inputWrap.startsWith("$") ? this.action.inputWrap : "$." + this.action.inputWrap);
				// A body with no data leaves stateData unchanged; a body field never sets an auth variable.
				ESIVSet row = dataParse.getValueSet(dataInput);
				if(row != null)
					for(String n : row.getNames())
						if(!isAuthVariable(n))
							this.stateData.putValue(n, row.get(n));
			} catch (ESIException e) {
				throw new RESTException(this.entity, HttpServletResponse.SC_BAD_REQUEST, e);
			}
		} else if(contentType.startsWith("text/xml") || contentType.startsWith("application/xml")) {
			try {
				Map<String, ESIValueParse> parses = stmt.getParamsParser();
				if(parses == null) {
					throw new RESTException(this.entity, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
											"Statement " + stmt.getStmtID() + " do not accept param!");
				}
				ESIVSetXmlStreamSource dataParse = ESIVSetXmlStreamSource.newInstance(parses);
				if(this.action.inputWrap != null)
					dataParse.setProperty("data_key", this.action.inputWrap);
				ESIVSet row = dataParse.getValueSet(dataInput);
				if(row != null)
					for(String n : row.getNames())
						if(!isAuthVariable(n))
							this.stateData.putValue(n, row.get(n));
			} catch (ESIException e) {
				throw new RESTException(this.entity, HttpServletResponse.SC_BAD_REQUEST, e);
			}
		} else {
			// Any other content type is taken as raw content for the first LOB IN parameter only,
			// loaded with the clob flag when that parameter's type is "clob". The LOB is added to
			// freeResourceList so the caller can release it.
			boolean isLob = false;
			for(String n : stmt.getParamInNames()) {
				ESIStmtParam p = stmt.getParam(n);
				if(p.isLOB()) {
					ESIValueLOB lob = null;
					try {
						lob = ESIValueLOB.loadLOB(jdbcConn, dataInput, "clob".equals(p.getType()));
						freeResourceList.add(lob);
					} catch (SQLException e) {
						throw new RESTException(this.entity, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
					} catch (ESIException e) {
						throw new RESTException(this.entity, HttpServletResponse.SC_BAD_REQUEST, e);
					}
					this.stateData.putValue(p.getName(), lob);
					isLob = true;
					break;
				}
			}
			// A statement with no LOB IN parameter cannot take a body of this type, so the result
			// is 415.
			if(!isLob)
				throw new RESTException(this.entity, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
					"Content type " + contentType + " is not supported for parsing, if not application/json, application/xml, other type is only for LOB parameter");
		}
		// The body values are already in stateData, so the statement runs through the parameter
		// overload with empty maps, which parse nothing more.
		doExecuteAndRead(jdbcConn, Collections.<String, String[]>emptyMap(), Collections.<String, ESIValue>emptyMap(), freeResourceList, dbgList);
	}
	@Override
	public ESIVSet getStateData() {
		return stateData;
	}

	@Override
	public RESTEntity getEntity() {
		return this.entity;
	}
	@Override
	public RESTAction getAction() {
		return this.action;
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
		// No writer was chosen, for example after a call with no OUT values, so the response is
		// 204 with no content.
		if(this.execWriter == null)
			return RESTStmtWriter.newStatusEmpty(HttpServletResponse.SC_NO_CONTENT, dbgList);
		return this.execWriter;
	}
	@Override
	public boolean doExecutePreparsing(Connection jdbcConn, String queryString, List<ESIVSet> dbgList) throws RESTException {
		// No pre-parsing is done; the query string is ignored and the request always continues.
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
}
