/*
 * Reads named values by running SQL statements that it looks up by id in a statement dictionary.
 * newSource records each named value's stmtID, appends the name to that statement's name list, and
 * sets the statement's run counter to the length of that list. getValueSet then runs each
 * statement whose counter is above zero on the given JDBC connection and maps its results to names
 * through each name's ESIValueParseResultSet. setStmtDict must be called before any read, or
 * getValueSet throws.
 */
package vn.zenderix.DBTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class ESIVSetDBStmtReader extends ESIVSetReader {
	
	/**
	 * Volatile, so a dictionary set on one thread is seen by reads on other threads.
	 */
	private volatile ESIStmtDict stmtDict = null;
	/** Map of stmtID to the names of its variables */
	private Map<String, String[]> stmtNameArray = new HashMap<>();
	/**
	 * Counts, per statement, the names still read from the database; at zero getValueSet skips the
	 * statement.
	 */
	private Map<String, Integer> stmtRunCounter = new ConcurrentHashMap<>();
	/**
	 * Each value name maps to a single stmtID, so registering a name again repoints it to the
	 * newer statement.
	 */
	private Map<String, String> nameStmt = new HashMap<>();
	
	/**
	 * Set the SQLStmtDict to be used by the reader
	 * @param dict SQLStmtDict to be used as the dictionary for this reader
	 */
	public void setStmtDict(ESIStmtDict dict){
		stmtDict = dict;
	}
	
	/**
	 * Initialize the reader with all commands and SQL
	 * @param jdbc JDBC connection
	 * @throws ESIException throw exception if the initializing data failed
	 */
	public void initWithJDBC(Connection jdbc) throws ESIException{
		// Runs every statement once. Each cachable name then stores its result and lowers its
		// statement's counter, so a statement with two names that are both cached drops from 2 to
		// 0 and is not run again.
		ESIVSet res = getValueSet(jdbc, null);
		if(cachedNames != null)
		for (String name : nameStmt.keySet()) {
			String stmtID = nameStmt.get(name);
			if(stmtRunCounter.get(stmtID) > 0 && cachedNames.contains(name) ) {
				stmtRunCounter.put(stmtID, stmtRunCounter.get(stmtID) - 1);
				setCacheValue(name, res.get(name));
			}
		}
	}
	
	public String getStmtID(String name){
		return nameStmt.get(name);
	}
	
	@Override
	public String getSourceType() {
		return "stmt";
	}

	@Override
	public ESIValueParse newSource(String name, Element elm) throws ESIException {
		if(elm.hasAttribute("source") && !elm.getAttribute("source").equals("stmt"))
			return null;
		// Reads "stmtID" first and falls back to the "stmtId" spelling when the first is empty.
		String stmtID = elm.getAttribute("stmtID").isEmpty()? elm.getAttribute("stmtId") : elm.getAttribute("stmtID");
		if(stmtID.isEmpty()) 
			throw new ESIException("Statement ValueSource must define stmtID attribute");
		// The id is checked only if a dictionary is already set; otherwise an unknown id shows up
		// later as a per-read parse exception.
		if(stmtDict != null && stmtDict.getSQLStmt(stmtID) == null) {
			throw new ESIException("SQLStmt id='"+stmtID+"' of ValueSource '" + name + "' is not defined!");
		}
		ESIValueParseResultSet source = new ESIValueParseResultSet(elm);

		nameStmt.put(name, stmtID);
		if(stmtNameArray.containsKey(stmtID)){
			// Copies the old list and appends the new name, so names keep their registration
			// order.
			String[] nameList = new String[stmtNameArray.get(stmtID).length + 1];
			for(int i = 0; i < stmtNameArray.get(stmtID).length; i ++) {
				nameList[i] = stmtNameArray.get(stmtID)[i];
			}
			nameList[stmtNameArray.get(stmtID).length] = name;
			stmtNameArray.put(stmtID, nameList);
		}else{
			String[] nameList = {name};
			stmtNameArray.put(stmtID, nameList);
		}
		// Registering a name resets the counter to the full name count.
		stmtRunCounter.put(stmtID, stmtNameArray.get(stmtID).length);
		return source;
	}

	@Override
	public ESIVSet getValueSet(Object source, Map<String, ESIException> parseExceptions) throws ESIException {
		if(stmtDict == null)
			throw new ESIException("No SQLStmtDict.");
		ESIVSet res = new ESIVSet();
		Connection jdbc = (Connection)source;
		for(String stmtID: stmtNameArray.keySet()){
			if(stmtRunCounter.get(stmtID) <= 0) continue;
			@SuppressWarnings("resource")
			ESIStmt stmt = stmtDict.getSQLStmt(stmtID);
			if(stmt == null){
				if(parseExceptions != null)
				parseExceptions.put(stmtID, new ESIException("SQLStmt not found for getValueSet"));
				continue;
			}
			try{
				if(stmt.isCall()){
					try(ESIStmtCallableExecutor callExec = ESIStmtExecutorFactory.createCallableExecutor(stmt, jdbc);){
						// A call gives one value set, and each name's parser picks its value out
						// of it; null results are left out.
						ESIVSet vs = callExec.callProc(null);
						for(String name: stmtNameArray.get(stmtID)){
							ESIValueParseResultSet rsget = (ESIValueParseResultSet)nameSource.get(name);
							@SuppressWarnings("resource")
							ESIValue v = rsget.getValue(vs);
							if(v != null){
								res.putValue(name, v);
							}
						}
					}
				}else if(stmt.isQuery()){
					try(ESIStmtQueryExecutor queryExec = ESIStmtExecutorFactory.createQueryExecutor(stmt, jdbc);
							ResultSet rs = queryExec.doQuery(null)){
						// For each name, only the first row's value is kept, because later rows
						// skip names that res already holds.
						while(rs.next()){
							for(String name: stmtNameArray.get(stmtID)){
								ESIValueParseResultSet rsget = (ESIValueParseResultSet)nameSource.get(name);
								@SuppressWarnings("resource")
								ESIValue v = null;
								if(!res.contains(name)){
									v = rsget.getValue(rs);
									res.putValue(name, v);
								}
							}
						}
					}
				}
			}catch(SQLException e){
				// An SQL failure aborts the whole read instead of being recorded per statement.
				throw new ESIException(stmt.getStmtID(), e.getErrorCode(), e.getMessage());
			}catch(ESIException e){
				// Any other failure is recorded (or printed) under the statement id, and reading
				// goes on with the next statement.
				if(parseExceptions != null)
				parseExceptions.put(stmtID, e);
				else
				e.printStackTrace();
			}

		}
		// Cached values only fill names that the statements did not produce, so fresh results take
		// precedence.
		if(cachedNames != null) {
			for (String name : cachedNames){
				if(!res.contains(name) && cachedValues.contains(name)){
					res.putValue(name, cachedValues.get(name));
				}
			}
		}
		return res;
	}

}
