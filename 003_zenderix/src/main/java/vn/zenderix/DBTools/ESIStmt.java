package vn.zenderix.DBTools;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A class to hold and execute a sql statement.
 * This can be a Statement, PreparedStatement ... 
 * 
 */
public class ESIStmt {
	public static enum RESULT_TYPE {
		NONE, GENERATED_ID, ROW_COUNT, RECORD_SET
	};
	
	@Override
	public String toString() {
		// Shows at most the first 20 characters of the SQL, so short statements are not padded.
		return "ESIStmt [" + stmtID + "]: " + (isCall?"<call>" : (isUpdate?"<update>":"<select>")) + sSQLStatement.substring(0, Math.min(20, sSQLStatement.length()))+"..."; 
	}

	// The stmt name of sqlelement.
	protected final String stmtID;
	/**
	 * Holds the element's non-empty attributes other than the handful filtered out in the
	 * constructor, keyed by attribute name.
	 */
	protected final Map<String,String> stmtProperties;
	protected final String stmtDescription;
	protected final boolean isBatch;
	protected final boolean isUpdate;
	protected final boolean isCall;
	protected final boolean paging;
	protected final boolean bindAsName;

	// The parameter names of this stmt and the List of the ones will be bound.
	private String[] paramList = null;
	/**
	 * Bind order: noBind params are left out, and each alias repeats its target's name at the
	 * alias's position.
	 */
	private String[] paramBindList = null;
	// The map of param objects.
	private Map<String,ESIStmtParam> paramMap = new HashMap<String,ESIStmtParam>();
	// The statement and getters 
	protected final String sSQLStatement;
	protected final ESIStmtAppend[] sqlAppends;	
	protected final ESIFlag[] flags;
	// Control the result ...
	protected final RESULT_TYPE resultType;
	protected final String returnNames;
	protected final int fetchSize;
	protected final int executeEach;
	protected final boolean autoCommit;
	
	public static final String PROPERTY_RESULT = "result";
	public static final String PROPERTY_RETURN = "return";
	public static final String PROPERTY_FETCH_SIZE = "fetchSize";
	public static final String PROPERTY_EXECUTE_EACH = "executeEach";
	public static final String PROPERTY_AUTO_COMMIT = "autoCommit";

	/**
	 * Load a SQL Statement with all the elements behind.
	 */
	public ESIStmt(Element elm) throws ESIException {
		String tagName;
		int cutpos,i;
		
		// Length of the namespace prefix to cut from child tag names
		cutpos = elm.getPrefix()!=null?elm.getPrefix().length()+1:0;
		
		// STMT ID ... 
		if (elm.hasAttribute("id"))
			this.stmtID = elm.getAttribute("id");
		else
			this.stmtID = "";	// anonymous sql statement
		
		// STMT BULK ?
		if (elm.hasAttribute("bulk") && (elm.getAttribute("bulk").equals("yes") || elm.getAttribute("bulk").equals("true")))
			this.isBatch = true;
		else
			this.isBatch = false;
		
		// STMT Description
		if (elm.hasAttribute("description"))
			this.stmtDescription = elm.getAttribute("description");
		else
			this.stmtDescription = null;
		
		// STMT bindAsName
		this.bindAsName = (elm.hasAttribute("bindAsName") && (elm.getAttribute("bindAsName").equals("yes") || elm.getAttribute("bindAsName").equals("true")));
		
		// STMT exec return type . default is NONE
		switch (elm.getAttribute("result")) {
		case "id":
			resultType = RESULT_TYPE.GENERATED_ID;
			break;
		case "row-count":
			resultType = RESULT_TYPE.ROW_COUNT;
			break;
		case "record-set":
			resultType = RESULT_TYPE.RECORD_SET;
			break;
		case "none":
		default:
			resultType = RESULT_TYPE.NONE;
			break;
		}
		
		// STMT exec return names . can be empty
		returnNames = elm.getAttribute("return");
		// STMT exec JDBC fetchSize . can be 0 
		try {
		if (elm.getAttribute("fetchSize").isEmpty())
			fetchSize = 0;
		else
			fetchSize = Integer.parseInt(elm.getAttribute("fetchSize"));
		} catch (NumberFormatException e) {
			throw new ESIException(stmtID, "fetchSize must be a number",e);
		}
		// STMT exec executeEach . can be 0 
		try {
		if (elm.getAttribute("executeEach").isEmpty())
			executeEach = 0;
		else
			executeEach = Integer.parseInt(elm.getAttribute("executeEach"));
		} catch (NumberFormatException e) {
			throw new ESIException(stmtID, "executeEach must be a number",e);
		}
		// STMT exec autoCommit
		this.autoCommit = (elm.hasAttribute("autoCommit") && (elm.getAttribute("autoCommit").equals("yes") || elm.getAttribute("autoCommit").equals("true")));

		// STMT USER PROPERTIES
		if (elm.hasAttributes() && elm.getAttributes().getLength()>1) {
			NamedNodeMap pnames = elm.getAttributes();
			stmtProperties = new HashMap<String,String>(pnames.getLength()-1);
			// The bound is one past the last index, and the null check skips that extra item.
			for(i=0;i<=pnames.getLength();i++) {
				if (pnames.item(i)!=null && !pnames.item(i).getNodeValue().isEmpty()) {
					String attrName = pnames.item(i).getNodeName();
					// Only these names are kept out. Other attributes, including bindAsName,
					// executeEach and autoCommit, also land in stmtProperties.
					if (!attrName.matches("^(id|bulk|result|return|fetchSize|paging|description)$"))
					stmtProperties.put(attrName, pnames.item(i).getNodeValue());
				}
			}
		} else {
			stmtProperties = Collections.emptyMap();
		}
				
		// Element have childs. Can be the biggest one.
		if (elm.hasChildNodes()) {
			Node child;
			String sql = null;
			
			ArrayList<String> paramBinds,paramNames;
			ArrayList<ESIStmtAppend> appends;
			ESIFlagBuilder fb;
			ArrayList<ESIFlagBuilder> flagBuilders;
			ESIStmtParam param;
			ESIStmtAppend sqlAppend;
			boolean update = false, call = false;
			
			paramBinds = new ArrayList<String>();
			paramNames = new ArrayList<String>();
			appends = new ArrayList<ESIStmtAppend>();
			flagBuilders = new ArrayList<ESIFlagBuilder>();
						

			// Get the sql statement, get the param def, etc ....
			for (child = elm.getFirstChild(); child != null; child = child.getNextSibling()) {
				// Text, comments and other non-element children are ignored.
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					tagName = child.getNodeName().substring(cutpos);
					switch (tagName) {
					case "update": 
					case "insert":
					case "delete":
					case "exec":
						// A later statement tag overwrites sql, but update and call stay set once
						// any tag set them.
						update = true;
						sql = child.getTextContent();
						break;
					case "call":
						call = true;
						sql = child.getTextContent();
						break;
					case "select":
						sql = child.getTextContent();
						break;
					case "flag":
						fb = new ESIFlagBuilder(paramMap.keySet());
						fb.setupByXML((Element) child);
						flagBuilders.add(fb);
						break;
					case "param":
					case "paramAlias":
						if ("paramAlias".equals(tagName) || ((Element) child).hasAttribute("aliasOf")) {
							// append something to paramList ...
							if ( ((Element) child).hasAttribute("noBind") ) {
								throw new ESIException(stmtID, "aliasOf conflict with noBind");
							}
							String aliasName = "paramAlias".equals(tagName) ? ((Element) child).getAttribute("of") : ((Element) child).getAttribute("aliasOf");
							if (aliasName==null || aliasName.isEmpty()) {
								throw new ESIException(stmtID, "must define 'aliasOf' or 'of' attribute.");
							} else {
								// The alias adds another slot for an existing param, so the same
								// value is bound at more than one position.
								paramNames.add(aliasName);
								// The target must already be declared above the alias in the XML,
								// because paramMap only holds params seen so far.
								if (paramMap.containsKey(aliasName)) {
									if ( paramMap.get(aliasName).isParamOut() ) {
										throw new ESIException(stmtID, "Alias param '" + aliasName + "' paramMode can not be out/inout");
									} else if (!paramMap.get(aliasName).isNoBind()){
										paramBinds.add(aliasName);
									}
								} else {
									throw new ESIException(stmtID, "aliasOf unknown parameter name "+aliasName);
								}
							}
						} else {
							try {
								param = this.loadSQLStmtParam((Element) child, this.isBatch);
							} catch (ESIException e) {
								throw new ESIException(stmtID, e);
							}
							if (paramMap.containsKey(param.getName())) {
								throw new ESIException(stmtID, "Duplicate parameter name '"+param.getName()+"' definition!");
							}
							paramMap.put(param.getName(), param);
							paramNames.add(param.getName());
							if (!param.isNoBind()) {
								paramBinds.add(param.getName());
							} else if (isBatch && param.isIgnoreBindOnEmpty()) {
								throw new ESIException(stmtID, "Batch do not support allowEmpty param and it will turn bindNull=yes by default");
							}
							// Params whose binding depends on their value get an implicit flag
							// named after the param itself. ifFlag/notFlag can then test it by the
							// param name.
							if (param.isIgnoreBindOnEmpty() || param.isBindNull() || param.isBindList() || param.isNoBind()) {
								// AutoNullEmptyBind parameter ... insert an AutoFlagBuilder to perform ifFlag condition
								ESIFlagBuilder afb = new ESIFlagBuilder(paramMap.keySet());
								afb.setName(param.getName());
								if (param.isBindNull())
									afb.addCheck(param.getName(), ESIRule.RULE_NOT_NULL);
								else
									// NOTEMPTY is meant ISNULL or EMPTY when use with table list type  
									afb.addCheck(param.getName(), ESIRule.RULE_NOT_EMPTY);
									
								flagBuilders.add(afb);
							}
						}
						break;
					case "append":
						try {
							sqlAppend = this.loadSQLStmtAppend((Element) child);
						} catch (ESIException e) {
							throw new ESIException(stmtID, e);
						}
						appends.add(sqlAppend);
						break;
					default:
						throw new ESIException(stmtID, "Ops, invalid element tag '"+child.getNodeName()+"'");
					}
				}
			}
			
			this.sSQLStatement = sql;
			this.isUpdate = update;
			this.isCall = call;
			// Do flags chk ...
			if (flagBuilders.size() == 0) { 
				this.flags = null;
			} else {
				// 1. CHK NAME DUPLICATES AND REFERENCES ...
				Set<String> flagSet = new HashSet<String>(flagBuilders.size());
				for (ESIFlagBuilder b : flagBuilders)
					flagSet.add(b.getName());
				for (ESIFlagBuilder b : flagBuilders)
					b.checkFlagSet(flagSet);
				for (ESIStmtParam p : paramMap.values()) {
					if (p.getIfFlag()!=null  && !flagSet.contains(p.getIfFlag())) {
						throw new ESIException(p.getName(), "param refers to undefined \"" + p.getIfFlag() + "\" flag!");
					}
					if (p.getNotFlag()!=null  && !flagSet.contains(p.getNotFlag())) {
						throw new ESIException(p.getName(), "param refers to undefined \"" + p.getNotFlag() + "\" flag!");
					}
				}
				// 2. CHK IFFLAG OF THE APPEND ...
				i=1;
				// After each check that passes, clonedSet is empty again, so one set can be reused
				// for every append.
				HashSet<String> clonedSet = new HashSet<String>(30);
				for (ESIStmtAppend a : appends) {
					if (!a.getIfFlagSet().isEmpty()) {
						clonedSet.addAll( a.getIfFlagSet() );
						// Throws if none of the names are defined flags, or if any remain
						// undefined. The leftovers are the names reported.
						if (!clonedSet.removeAll(flagSet) || !clonedSet.isEmpty())
							throw new ESIException("append["+i+"]", "ifFlag refers to undefined "+String.join(",", clonedSet)+" flag(s)!");
					}
					// 3. CHK NOTFLAG OF THE APPEND ...
					if (!a.getNotFlagSet().isEmpty()) {
						clonedSet.addAll( a.getNotFlagSet() );
						if (!clonedSet.removeAll(flagSet) || !clonedSet.isEmpty())
							throw new ESIException("append["+i+"]", "notFlag refers to undefined "+String.join(",", clonedSet)+" flag(s)!");
					}
					i++;
				}
				// 4. BUILD FLAGS .. IF ANY
				this.flags = ESIFlagBuilder.buildFlags(flagBuilders);
			}
					
			// With no params at all, both arrays stay null rather than empty.
			if (paramNames.size()>0) {
				this.paramList = new String[paramNames.size()];
				paramNames.toArray(this.paramList);
				this.paramBindList = new String[paramBinds.size()];
				paramBinds.toArray(this.paramBindList);
			}
			//When init a statement and its sqlappends then check...
			if (appends.size()>0) {
				sqlAppends = new ESIStmtAppend[appends.size()];
				appends.toArray(this.sqlAppends);
				boolean hasPaging = false;
				for (ESIStmtAppend a : appends) {					
					if (a.isPaging()) {
						//Just chk the pagging flag here ...
						hasPaging = true;
						break;
					}
				}
				this.paging = hasPaging;
			} else {
				sqlAppends = null;
				paging = false;
			}
			
			if (this.sSQLStatement == null) {
				throw new ESIException(stmtID, "Ops, you did not define any select/update/insert/call element?");
			}
			
			// Batch statements must be update or call.
			if (this.isBatch && this.isQuery()) {
				throw new ESIException(stmtID, "Batch do not support query statement");
			}
		} else {
			throw new ESIException(stmtID, "Ops, you did not define anything nested?");
		}
	}
	
	/**
	 * 
	 * Very simple statement used as query mode without any parameters ...
	 * 
	 * @param sqlStatement
	 * @param isUpdate
	 */
	public ESIStmt(String sqlStatement, boolean isUpdate) {
		// This form has no params: paramList and paramBindList stay null, paramMap is empty.
		this.sSQLStatement = sqlStatement;
		this.isUpdate = isUpdate;
		stmtID = "";
		this.isBatch = false;
		this.isCall = false;
		paging = false;
		
		this.stmtDescription = null;
		
		resultType = RESULT_TYPE.NONE;
		returnNames = null;
		fetchSize = 0;
		executeEach = 0;
		autoCommit = false;
		bindAsName = false;
		stmtProperties = Collections.emptyMap();
		flags = null;
		
		this.paramList = null;
		this.paramBindList = null;
		this.paramMap = Collections.emptyMap();
		
		sqlAppends = null;
	}
	
	protected ESIStmtParam loadSQLStmtParam(Element p, boolean isBatch) throws ESIException {
		return new ESIStmtParam(p, isBatch);
	}
	
	protected ESIStmtAppend loadSQLStmtAppend(Element ap) throws ESIException {
		return new ESIStmtAppend(ap);
	}
	
	/**
	 * @return the stmtID
	 */
	public String getStmtID() {
		return stmtID;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return stmtDescription;
	}
	public RESULT_TYPE getResultType() {
		return resultType;
	}

	public String getReturnNames() {
		return returnNames;
	}

	public int getFetchSize() {
		return fetchSize;
	}
	
	
	public boolean isBindAsName() {
		return bindAsName;
	}

	public int getExecuteEach() {
		return executeEach;
	}
	
	public boolean isAutoCommit() {
		return autoCommit;
	}

	public ESIStmtParam getParam(String name) {
		return paramMap.get(name);
	}
	
	/**
	 * pos is 1-based, like JDBC parameter indexes, and counts every declared param and alias,
	 * including noBind ones.
	 */
	public ESIStmtParam getParam(int pos) throws ESIException {
		if ((paramList==null) || (paramList.length<pos) || (pos<1)) {
			throw new ESIException(stmtID, "You get StmtParam " +pos+" is over size of params");
		}
		return paramMap.get(paramList[pos-1]);
	}
	
	/**
	 * @return the param names as an array ordered same binding orders. 
	 * The user can use this to know what is parameter name on index n of binding..
	 */
	public String[] getParamNames() {
		return paramList;
	}
	public ESIStmtParam getBindParam(String name) {
		if (paramMap.containsKey(name) && !paramMap.get(name).isNoBind()) {
			return paramMap.get(name);
		} else {
			return null;
		}
	}
	
	/**
	 * pos is 1-based and indexes the bind list, which skips noBind params.
	 */
	public ESIStmtParam getBindParam(int pos) throws ESIException {
		if ((paramBindList==null) || (paramBindList.length<pos) || (pos<1)) {
			throw new ESIException(stmtID, "You get bind StmtParam " +pos+" is over size of params");
		}
		return paramMap.get(paramBindList[pos-1]);
	}
	
	public boolean hasParamName(String name) {
		return paramMap.containsKey(name);
	}
	
	/**
	 * Get a list of bound param names which take values FROM OUTSIDE, map as IN direction.
	 * @return
	 */
	public String[] getParamInNames() {
		// Returns null, not an empty array, when nothing is bound. The LinkedHashSet keeps bind
		// order and lists an aliased name once.
		if (paramBindList==null || paramBindList.length==0) return null;
		Set<String> inSet = new LinkedHashSet<String>();
		for(String name : paramBindList) {
			if (paramMap.get(name).isParamIn()) inSet.add(name);
		}
		String[] names = new String[inSet.size()]; 
		return inSet.toArray(names);
	}
	
	/**
	 * Get a list of bound param names which will set OUTSIDE VALUES, map as OUT/INOUT direction.
	 * @return
	 */
	public String[] getParamOutNames() {
		if (paramBindList==null || paramBindList.length==0) return null;
		Set<String> outset = new LinkedHashSet<String>();
		for(String name : paramBindList) {
			if (paramMap.get(name).isParamOut()) outset.add(name);
		}
		String[] names = new String[outset.size()]; 
		return outset.toArray(names);
	}
	
	/**
	 * Get list of param names which will be bound use with getBindParam
	 * @return
	 */
	public String[] getBindParamNames() {
		return paramBindList;
	}

	/**
	 * Returns the present parser of each parameter; to change parser settings at runtime (example discard parameter l18en setting by calling setL10n setting to UNNECESSARY) just get the parser and update settings. 
	 * @return
	 * @throws ESIException
	 */
	public Map<String,ESIValueParse> getParamsParser() throws ESIException
	{
		// paramMap is a HashMap, so the order here is not declaration order.
		Map<String,ESIValueParse> sources = new LinkedHashMap<String,ESIValueParse>();
		for (String name : paramMap.keySet())
			sources.put(name, paramMap.get(name).getParser());
		return sources;
	}
	
	/**
	 * @return the isSelect
	 */
	public boolean isQuery() {
		return !isUpdate && !isCall;
	}
	
	/**
	 * @return the isUpdate
	 */
	public boolean isUpdate() {
		return isUpdate;
	}
	

	/**
	 * @return the isCall
	 */
	public boolean isCall() {
		return isCall;
	}
	

	/**
	 * @return the isBatch
	 */
	public boolean isBatch() {
		return isBatch;
	}

	/**
	 * @return the paging
	 */
	public boolean isPaging() {
		return paging;
	}
	
	public Map<String, String> getStmtProperties() {
		return stmtProperties;
	}

	/**
	 * Get a statement property: result as its dictionary word, return as the names (null when none),
	 * other names from the user properties
	 * @param name
	 * @return
	 */
	public String getProperty(String name) {
		switch (name) {
		case PROPERTY_RESULT:
			switch (resultType) {
			case GENERATED_ID: return "id";
			case ROW_COUNT: return "row-count";
			case RECORD_SET: return "record-set";
			default: return "none";
			}
		case PROPERTY_RETURN:
			return (returnNames == null || returnNames.isEmpty()) ? null : returnNames;
		default:
			return stmtProperties.get(name);
		}
	}

	/**
	 * @return the flags
	 */
	public ESIFlag[] getFlags() {
		return flags;
	}


	/**
	 * get the query string, use when creating statement from Connection...
	 * @throws ESIException
	 */
	public String getSQL(Set<String> flag, ESIVSet params) throws ESIException {
		// Limit and offset of -1 make paging appends return null, so they are left out.
		return getSQL(flag, params, -1, -1);
	}
	
	/**
	 * get the query string, use when creating statement from Connection with provided flag.
	 * @throws ESIException
	 */
	public String getSQL(Set<String> flag, ESIVSet params, int resultLimit, int resultOffset) throws ESIException {
		StringBuilder sb;
		String chunk;
		sb = new StringBuilder(sSQLStatement);
		if (sqlAppends!=null) {
			for (ESIStmtAppend append : sqlAppends) {
				// An empty ifFlag set always matches. A notFlag set excludes the append only when
				// every one of its flags is present.
				if (flag.containsAll(append.getIfFlagSet())
						&& (append.getNotFlagSet().isEmpty()||!flag.containsAll(append.getNotFlagSet()))) {
					chunk = append.getString(params, resultLimit, resultOffset);
					// Null chunks are skipped. A join with no values returns "", which still adds
					// a space.
					if (chunk!=null)
						sb.append(' ').append(chunk);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * get a statement executor for this sql
	 * @throws ESIException
	 */
	public ESIStmtExecutor createExecutor(Connection conn) throws ESIException {
		ESIStmtExecutor exec;
		// Batch takes precedence. A batch call statement gets the batch executor.
		if (this.isBatch()) {
			//BATCH
			exec = new ESIStmtBatchExecImpl(this, conn);
		} else {
			//UPDATE QUERY CALL
			if (this.isCall()) {
				exec = new ESIStmtCallableExecImpl(this, conn);
			} else {
				exec = new ESIStmtBaseExecImpl(this, conn);
			}
		}
		return exec;
	}
	
	public boolean hasBindingParams() {
		return paramBindList != null && paramBindList.length>0;
	}
}
