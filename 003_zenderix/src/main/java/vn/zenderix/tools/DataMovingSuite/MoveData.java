/*
 * Builds a table of named move scripts from the config. Each script pairs a source statement with
 * a destination statement, plus optional prepare and finish statements. The constructor reads
 * every "move.<script>.<key>[.<subkey>[.<param>]]" property, looks the statements up through
 * SourceData and DestData, and parses fixed parameter values, so config errors come out before any
 * database work. Each move call opens the source connection and, if set, runs from.prepare to get
 * the first parameters. It then runs the source query, opens the destination connection and hands
 * the rows to MoveDataScript.simpleCopy.
 */
package vn.zenderix.tools.DataMovingSuite;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtCallableExecutor;
import vn.zenderix.DBTools.ESIStmtExecutor;
import vn.zenderix.DBTools.ESIStmtParam;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

public class MoveData {
	public final String MOVE_PREFIX = "move.";
	/**
	 * The key constants begin with a dot because the parser cuts each piece starting at its
	 * separator.
	 */
	public final String MOVE_SOURCE = ".from";
	public final String MOVE_DEST = ".to";
	public final String MOVE_TRANSACTION = ".transaction";
	public final String USING_NAME = ".using_name";
	public final String MOVE_PREPARE = ".prepare";
	public final String MOVE_FINISH = ".finish";
	
	/**
	 * Maps a script name to its ready-built MoveDataScript; the map is filled once in the
	 * constructor and only read afterwards.
	 */
	private final Map<String, MoveDataScript> scripts;
	private final SourceData source;
	private final DestData dest;
	
	MoveData (Properties config, SourceData source, DestData dest) throws ESIException {
		this.source = source;
		this.dest = dest;
		
		// read config data
		Set<String> names = new LinkedHashSet<>();
		Map<String, String> srcMap = new HashMap<>();
		Map<String, String> dstMap = new HashMap<>();
		
		Map<String, String> prepareSrcMap = new HashMap<>();
		Map<String, Map<String, String>> prepareSrcParamValues = new HashMap<>();
		
		Map<String, String> prepareMap = new HashMap<>();
		Map<String, Map<String, String>> prepareParamValues = new HashMap<>();
		
		Map<String, String> finishMap = new HashMap<>();
		Map<String, Map<String, String>> finishParamValues = new HashMap<>();
		
		Map<String, Boolean> transaction = new HashMap<>();
		
		Map<String, Boolean> using_name = new HashMap<>();
		
		for (String k: config.stringPropertyNames()) {
			if (! k.startsWith(MOVE_PREFIX)) {
				continue;
			}
			
			// For "move.users.to.prepare.size", i is the dot after "users", so script is "users",
			// key is ".to", subkey is ".prepare" and paramName is "size". Anything after the
			// fourth dot stays in paramName, so "a.b" remains one name. "move.users" has no second
			// dot and is rejected.
			int i = k.indexOf('.', MOVE_PREFIX.length());
			int j = -1;
			String script = null;
			String key = null;
			String subkey = null;
			String paramName = null;
			
			if (i > 0) { 
				script = k.substring(MOVE_PREFIX.length(), i);
				
				j = k.indexOf('.', i+1);
				if (j > 0) {
					key = k.substring(i, j);
					
					int pj = k.indexOf('.', j+1);
					if (pj > 0) {
						subkey = k.substring(j, pj);
						paramName = k.substring(pj+1);
					} else {
						subkey = k.substring(j);
					}
				} else {
					key = k.substring(i);
				}
			} else {
				throw new ESIException(k, "not valid param name format \"move.scriptName.(from|to|transaction)=StmtID\" or scriptName.to.subkey[.param]=value");
			}
			
			// load data
			switch (key) {
			case MOVE_SOURCE:
				if (subkey == null) {
					srcMap.put(script, config.getProperty(k));
					break;
				}
				switch (subkey) {
				case MOVE_PREPARE:
					// param query execution before main query
					if (paramName != null) {
						prepareSrcParamValues.computeIfAbsent(script, x -> new LinkedHashMap<>()).put(paramName, config.getProperty(k));
					} else {
						prepareSrcMap.put(script, config.getProperty(k));
					}
					break;
					
				case MOVE_FINISH:
					// A finish statement on the source side is an error, whether or not it names a
					// parameter.
					throw new ESIException(k, "source does not support finish statement at " + k);

				// Unknown subkeys under from or to are ignored, but the script name is still
				// recorded below.
				default:
					break;
				}
				break;
				
			case MOVE_DEST:
				if (subkey == null) {
					dstMap.put(script, config.getProperty(k));
					break;
				}
				switch (subkey) {
				case MOVE_PREPARE:
					// param query execution before main query
					if (paramName != null) {
						prepareParamValues.computeIfAbsent(script, x -> new LinkedHashMap<>()).put(paramName, config.getProperty(k));
					} else {
						prepareMap.put(script, config.getProperty(k));
					}
					break;

				case MOVE_FINISH:
					// param query execution after main query
					if (paramName != null) {
						finishParamValues.computeIfAbsent(script, x -> new LinkedHashMap<>()).put(paramName, config.getProperty(k));
					} else {
						finishMap.put(script, config.getProperty(k));
					}
					break;

				default:
					break;
				}
				break;
				
			case MOVE_TRANSACTION:
				// Only "true", ignoring case, gives true; any other value, for example "yes",
				// gives false.
				transaction.put(script, Boolean.parseBoolean(config.getProperty(k, "true")));
				break;
				
			case USING_NAME:
				using_name.put(script, Boolean.parseBoolean(config.getProperty(k, "true")));
				break;
				
			default:
				// An unknown key such as ".tx" makes the whole constructor fail.
				throw new ESIException(k, "unknown key " + key);
			}
			
			// A script is recorded for any accepted key, so one defined only by, for example,
			// transaction is rejected by the check that follows.
			names.add(script);
		}
		
		scripts = new HashMap<>();
		
		for (String script: names) {
			// Every recorded script needs both a from and a to statement ID.
			if (! srcMap.containsKey(script) || ! dstMap.containsKey(script)) {
				throw new ESIException(script, "lack if source or destination definition");
			}

			ESIStmt srcStmt = source.getSourceStmt(srcMap.get(script));
			ESIVSet srcParam = source.getDefaultParam(srcMap.get(script));

			ESIStmt dstStmt = dest.getDestStmt(dstMap.get(script));
			ESIVSet dstParam = dest.getDefaultParam(dstMap.get(script));
			
			if (srcStmt == null) {
				throw new ESIException(script, "no source stmt");
			}
			
			if (dstStmt == null) {
				throw new ESIException(script, "no dest stmt");
			}
			
			// optional prepare and finish statements with their params
			
			ESIStmt prepareSrcStmt = null;
			ESIVSet prepareSrcParam = null;
			
			if (prepareSrcMap.get(script) != null) {
				prepareSrcStmt = source.getSourceStmt(prepareSrcMap.get(script));
				
				if (prepareSrcStmt == null) {
					throw new ESIException(script, "not found from.prepare stmtID=" + prepareSrcMap.get(script));
				}
				
				// When the prepare statement exists, its parameter set is created even if no
				// values are configured, so it is empty rather than null.
				prepareSrcParam = new ESIVSet();
				
				// Each value is parsed by the statement parameter's own parser.
				for (String p: prepareSrcParamValues.getOrDefault(script, Map.of()).keySet()) {
					ESIStmtParam param = prepareSrcStmt.getParam(p);
					
					if (param == null) {
						throw new ESIException(script, "Param name \"" + p + "\" does not exists at from.prepare stmt \"" + prepareSrcMap.get(script) + "\"");
					}
					
					ESIValue v = param.getParser().parseValue(prepareSrcParamValues.get(script).get(p));
					prepareSrcParam.putValue(p, v);
				}
			}
			
			ESIStmt prepareStmt = null;
			ESIVSet prepareParam = null;
			
			// Parameter values under to.prepare are used only when a to.prepare statement ID is
			// also set; otherwise they are dropped without an error.
			if (prepareMap.get(script) != null) {
				prepareStmt = dest.getDestStmt(prepareMap.get(script));
				if (prepareStmt == null) {
					throw new ESIException(script, "not found to.prepare stmtID=" + prepareMap.get(script));
				}
				
				prepareParam = new ESIVSet();
				for (String p: prepareParamValues.getOrDefault(script, Map.of()).keySet()) {
					ESIStmtParam param = prepareStmt.getParam(p);
					
					if (param == null) {
						throw new ESIException(script, "Param name \"" + p + "\" does not exists at to.prepare stmt \"" + prepareMap.get(script) + "\"");
					}
					
					ESIValue v = param.getParser().parseValue(prepareParamValues.get(script).get(p));
					prepareParam.putValue(p, v);
				}
			}
			
			ESIStmt finishStmt = null;
			ESIVSet finishParam = null;
			
			if (finishMap.get(script) != null) {
				finishStmt = dest.getDestStmt(finishMap.get(script));
				if (finishStmt == null) {
					throw new ESIException(script, "not found to.finish stmtID=" + finishMap.get(script));
				}

				finishParam = new ESIVSet();
				for (String p: finishParamValues.getOrDefault(script, Map.of()).keySet()) {
					ESIStmtParam param = finishStmt.getParam(p);
					
					if (param == null) {
						throw new ESIException(script, "Param name \"" + p + "\" does not exists at finish stmt \"" + finishMap.get(script) + "\"");
					}
					
					ESIValue v = param.getParser().parseValue(finishParamValues.get(script).get(p));
					finishParam.putValue(p, v);
				}

			}
			
			// If not configured, transaction defaults to false and using_name to true. Prepare and
			// finish statements and their parameter sets stay null when absent.
			MoveDataScript s = new MoveDataScript(srcStmt, srcParam, prepareSrcStmt, prepareSrcParam, dstStmt, dstParam, prepareStmt, prepareParam, finishStmt, finishParam, transaction.getOrDefault(script, false), using_name.getOrDefault(script, true));
			scripts.put(script, s);
		}
	}

	/** Move data from source to destination database.
	 * @param scriptName script name to move
	 * @param paramStr parameter strings
	 * @param nocommit do not commit transaction at the end of script
	 * @param verbose true to write out status to stdout  
	 * @param debug true to write out debug info to stdout
	 * @return number of data rows affected, or a negative error code
	 */
	public int move(String scriptName, Map<String, String> paramStr, boolean nocommit, boolean verbose, boolean debug) {
		// Returns the row count, or a negative code: -1 from.prepare parameters, -2 unknown script
		// or from.prepare execution, -3 SQL error on a connection, -4 source query parameters, -5
		// failed source query.
		MoveDataScript script = scripts.get(scriptName);
		// An unknown script name returns -2 before any connection is opened.
		if (script == null) {
			return -2;
		}
		
		int rows = 0;
		long startTime = System.currentTimeMillis();
		
		if (debug) {
			System.out.println("DEBUG: Connecting to source URL " + source.getDBUrl());
		}

		// The source connection is closed by try-with-resources even on the early returns below. A
		// failure to connect or to close falls through to the outer catch and gives -3.
		try (Connection srcConn = source.getConnection()) {
			if (debug) {
				System.out.println("DEBUG: Connected to source database, creating query on stmt.");
			}

			// prepare params to query
			ESIVSet initialParams = null;
			// Without from.prepare the starting parameters are an empty set. With a prepare
			// statement that is neither call nor query, they stay null.
			if (script.prepareSrcStmt == null) {
				initialParams = new ESIVSet();
			} else {
				ESIVSet prepare_params;
				try {
					prepare_params = MoveDataScript.prepareParams(null, script.prepareSrcStmt, script.prepareSrcParam, paramStr);
				} catch (ESIException e) {
					e.printStackTrace();
					return -1;
				}
				
				ESIVSet dbgInfo = null;
				// The debug collector exists only in debug mode; otherwise null is passed to the
				// executor.
				if (debug) {
					dbgInfo = new ESIVSet();
				}

				try (ESIStmtExecutor prepareExec = script.prepareSrcStmt.createExecutor(srcConn)) {
					// A call statement supplies its returned values, and a query supplies only its
					// first row. Any other statement is just executed.
					if (script.prepareSrcStmt.isCall()) {
						initialParams = ((ESIStmtCallableExecutor) prepareExec).callProc(prepare_params, dbgInfo);
					} else if (script.prepareSrcStmt.isQuery()) {
						initialParams = ((ESIStmtQueryExecutor) prepareExec).doQueryFetchOne(prepare_params, dbgInfo);
					} else {
						prepareExec.prepare(prepare_params, dbgInfo);
						prepareExec.execute();
					}

					if (debug) {
						System.out.println("DEBUG: \"from.prepare\" executed, debug info:\n" + dbgInfo);
					}
				} catch (ESIException | SQLException e) {
					e.printStackTrace();
					return -2;
				}
			}
			
			// prepare source query params
			ESIVSet params = null;
			try {
				params = MoveDataScript.prepareParams(initialParams, script.srcStmt, script.srcParam, paramStr);
			} catch (ESIException e) {
				e.printStackTrace();
				return -4;
			}
			
			// The source executor stays open until the copy finishes, because simpleCopy reads its
			// result set while writing to the destination.
			try (ESIStmtQueryExecutor srcQuery = script.doQuerySource(srcConn, params, debug)) {
				long queryEndTime = System.currentTimeMillis();
				
				if (verbose) {
					System.out.println("Source query executed in " + NumberFormat.getIntegerInstance().format(queryEndTime-startTime) + "-miliseconds");
				}

				if (debug) {
					System.out.println("DEBUG: Connecting to destination URL " + dest.getDBUrl());
				}

				// The destination connection is opened only after the source query succeeds, and
				// both stay open during the copy.
				try (Connection dstConn = dest.getConnection()) {
					if (debug) {
						System.out.println("DEBUG: Connected to destination database.");
					}
					
					String stmtResult = srcQuery.getProperty("result");
					String stmtReturn = srcQuery.getProperty("return");
					
					// The "return" property is passed on only when the statement's result is
					// "record-set".
					if (stmtResult.equals("record-set") && stmtReturn != null) {
						rows = script.simpleCopy(initialParams, srcQuery.getResultSet(), stmtReturn, dstConn, paramStr, nocommit, verbose, debug);
					} else {
						rows = script.simpleCopy(initialParams, srcQuery.getResultSet(), null, dstConn, paramStr, nocommit, verbose, debug);
					}
				}
			} catch (ESIException e) {
				e.printStackTrace();
				return -5;
			}
			
			long endTime = System.currentTimeMillis();
			
			if (verbose) {
				System.out.println("Moved " + String.valueOf(rows) + " rows in " + NumberFormat.getIntegerInstance().format(endTime-startTime) + "-miliseconds");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			rows = -3;
		}
		
		return rows;
	}
}
