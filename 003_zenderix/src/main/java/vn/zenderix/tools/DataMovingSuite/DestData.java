/*
 * Holds the destination side: a statement dictionary loaded from an XML file, default parameters,
 * and connection settings read from "dest."-prefixed config keys. MoveData asks it for writing
 * statements by ID and for a new JDBC connection. The URL, username and password may hold ${NAME}
 * placeholders, which are filled from the process environment each time they are used.
 */
package vn.zenderix.tools.DataMovingSuite;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.ESIVSet;

public class DestData {
	public static final String RIGHT_PREFIX = "dest.";

	private final ESIStmtDict rightDict;
	private final Map<String, ESIVSet> rightParams;
	private final String db_url;
	private final String db_username;
	private final String db_password;
	
	DestData (Properties config, File rightDictFile) throws ESIException {
		ESIStmtDict dict;

		// The optional dest.stmtClass value is handed to ESIStmtDict as the statement class name;
		// without it the dictionary's default is used.
		if (config.containsKey(RIGHT_PREFIX + "stmtClass")) {
			dict = new ESIStmtDict(config.getProperty(RIGHT_PREFIX + "stmtClass"));
		} else {
			dict = new ESIStmtDict();
		}

		try {
			dict.loadSQLStmtDict(rightDictFile);
		} catch (ParserConfigurationException e) {
			// Wrapping the parser exception means callers only have to handle ESIException.
			throw new ESIException(e);
		}

		rightDict = dict;
		// The shared SourceData builder is reused here with the destination prefix.
		rightParams = SourceData.buildParams(dict, config, RIGHT_PREFIX);

		db_url = config.getProperty(RIGHT_PREFIX + "db_url");
		db_username = config.getProperty(RIGHT_PREFIX + "db_username");
		db_password = config.getProperty(RIGHT_PREFIX + "db_password");
	}

	
	/**
	 * An unknown ID returns null, so MoveData can say which role of which script is missing. A
	 * known statement that is not batch, update or call is an error.
	 */
	public ESIStmt getDestStmt (String stmtID) throws ESIException {
		if (!rightDict.hasSQLStmt(stmtID)) {
			return null;
		}

		ESIStmt stmt = rightDict.getSQLStmt(stmtID);
		if (!stmt.isBatch() && !stmt.isUpdate() && !stmt.isCall()) {
			throw new ESIException(stmtID, "Stmt is not insert/update/batch/call stmt for destination");
		}
		
		return stmt;
	}

	public ESIVSet getDefaultParam (String stmtID) {
		return rightParams.get(stmtID);
	}
	
	public String getDBUrl() {
		return getDBUrl(System.getenv());
	}

	/**
	 * The URL is expanded on every call and never cached. Unknown variables become empty, and an
	 * escaped \${X} stays as literal text.
	 */
	private String getDBUrl(Map<String, String> env) {
		return ConfigFormatByEnv.configFormat(env, db_url);
	}

	public Connection getConnection() throws SQLException {
		Connection jdbc;
		Map<String, String> env = System.getenv();
		// The emptiness test looks at the raw config values before expansion, so a username of
		// "${USER}" with no such variable still takes the three-argument path, with an empty
		// string as the user.
		if (db_username == null || db_username.isEmpty() || db_password == null || db_password.isEmpty()) {
			jdbc = DriverManager.getConnection(getDBUrl(env));
		} else {
			jdbc = DriverManager.getConnection(getDBUrl(env), ConfigFormatByEnv.configFormat(env, db_username), ConfigFormatByEnv.configFormat(env, db_password));
		}
		return jdbc;
	}
}
