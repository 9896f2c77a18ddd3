/*
 * Loads a statement dictionary from a file, collects default statement parameters from properties
 * under the "source." prefix, and opens JDBC connections from the configured URL and credentials.
 * The constructor picks the dictionary class from "source.stmtClass" when present, loads the file,
 * then has buildParams check and parse every prefixed property against that dictionary.
 * getSourceStmt and getDefaultParam serve the loaded statements and their defaults. The connection
 * settings are passed through ConfigFormatByEnv with the process environment each time a URL or
 * connection is requested.
 */
package vn.zenderix.tools.DataMovingSuite;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.ESIStmtParam;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

public class SourceData {

	//Stmt and Default Params
	public static final String LEFT_PREFIX = "source.";
	private final ESIStmtDict leftDict;
	private final Map<String, ESIVSet> leftParams;

	//Connections
	private final String db_url;
	private final String db_username;
	private final String db_password;
	
	
	SourceData(Properties config, File leftDictFile) throws ESIException {
		super();
		
		ESIStmtDict dict;
		if (config.containsKey(LEFT_PREFIX+"stmtClass"))
			dict = new ESIStmtDict(config.getProperty(LEFT_PREFIX+"stmtClass"));
		else dict = new ESIStmtDict();
		try {
			dict.loadSQLStmtDict(leftDictFile);
		} catch (ParserConfigurationException e) {
			throw new ESIException(e);
		}
		this.leftDict = dict;
		this.leftParams = buildParams(dict, config, LEFT_PREFIX);
		
		//connections
		db_url = config.getProperty(LEFT_PREFIX+"db_url");
		db_username = config.getProperty(LEFT_PREFIX+"db_username");
		db_password = config.getProperty(LEFT_PREFIX+"db_password");
	}
	
	/**
	 * build param from mapping of XXX.stmtName.paramName=paramValue
	 * 
	 * @param config
	 * @param prefix Prefix to identify stmtID param
	 * @return map of stmtID to its params
	 */
	public static Map<String, ESIVSet> buildParams(ESIStmtDict dict, Properties config, String prefix) throws ESIException {
		Map<String, ESIVSet> paramMap = new HashMap<String, ESIVSet>();
		String stmtID, paramName;
		for (String k : config.stringPropertyNames()) {
			if (k.startsWith(prefix)) {
				// The first dot after the prefix splits the key. For example, "source.q1.from"
				// gives stmtID "q1" and paramName "from", and "source.q1.a.b" gives paramName
				// "a.b". A found dot always lies at or past the prefix length, so i > 0 only means
				// a dot was found.
				int i = k.indexOf('.', prefix.length());
				stmtID = null;
				if (i > 0) {
					stmtID = k.substring(prefix.length(), i);
					paramName = k.substring(i + 1);
					
					// An unknown statement id fails the whole load rather than being skipped.
					if (!dict.hasSQLStmt(stmtID))
						throw new ESIException(k, "Stmt "+stmtID+" is not found in dictionary");
					
					ESIVSet params;
					if (paramMap.containsKey(stmtID))
						params = paramMap.get(stmtID);
					else {
						params = new ESIVSet();
						paramMap.put(stmtID, params);
					}
					
					ESIStmtParam param = dict.getSQLStmt(stmtID).getParam(paramName);
					if (param == null) 
						throw new ESIException(k, "Param name \""+paramName+"\" does not exists at stmt \""+stmtID+"\"");
					
					
					// Each value is parsed by the statement parameter's own parser, so the stored
					// value has the type that parameter declares.
					ESIValue v = param.getParser().parseValue(config.getProperty(k));
					params.putValue(paramName, v);
				} else { // Invalid format...but can be prefix + param name
					// A key with no second dot is accepted only for the four settings named here.
					// "source.db_url" passes, but "source.foo" throws.
					if (!k.substring(prefix.length()).matches("^(db_url|db_username|db_password|stmtClass)$"))
						throw new ESIException(k, 
								" not valid param name format ("+prefix+"StmtID.ParamName=value)");
				}
					
			}
		}
		return paramMap;
	}
	
	public ESIStmt getSourceStmt(String stmtID) throws ESIException {
		// An unknown id gives null, while a known statement that is not a query throws.
		if (!leftDict.hasSQLStmt(stmtID)) return null;
		ESIStmt stmt= leftDict.getSQLStmt(stmtID);
		if (!stmt.isQuery()) throw new ESIException(stmtID, "Stmt is not select/query stmt for source");
		return stmt;
	}
	
	public ESIVSet getDefaultParam(String stmtID) {
		// Returns null for a statement that had no "source.<id>.<param>" properties.
		return leftParams.get(stmtID);
	}
	
	public String getDBUrl() {
		return getDBUrl(System.getenv());
	}
	
	private String getDBUrl(Map<String, String> env) {
		return ConfigFormatByEnv.configFormat(env, db_url);
	}
	
	
	public Connection getConnection() throws SQLException {
		Map<String, String> env = System.getenv();
		Connection jdbc;
		// Credentials are sent only when both the username and the password are non-empty;
		// otherwise the URL alone is used.
		if (db_username == null || db_username.isEmpty() || db_password == null || db_password.isEmpty()) {
			jdbc=DriverManager.getConnection(getDBUrl(env));
		} else jdbc = DriverManager.getConnection(getDBUrl(env), 
				ConfigFormatByEnv.configFormat(env, db_username), 
				ConfigFormatByEnv.configFormat(env, db_password));
		return jdbc;
	}

	
}
