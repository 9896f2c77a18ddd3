/*
 * Runs an ESIStmt against Oracle and adds Oracle-only binding on top of the base executor: named
 * placeholders and native ARRAY values. When the statement binds by name, prepare lets each
 * statement flag add names to a flag set, using the hidden parameters plus the caller's params. It
 * then asks ESIStmtOracle for the SQL, picks the JDBC statement kind from the result type and
 * binds the values. bindParamIn sends named binding to a callable or prepared-statement path, each
 * of which expands list params into numbered placeholders, builds an ARRAY, or maps a scalar
 * through a type switch. Positional binding uses the base class except for non-list arrays.
 */
package vn.zenderix.DBTools.Oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIFlag;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtBaseExecImpl;
import vn.zenderix.DBTools.ESIStmtParam;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;

/**
 * Full implementation of the execution of ESIStmt
 * in Oracle environment.
 * It implement some more features which are more Oracle-specific. 
 */
public class ESIStmtOracleExecImpl extends ESIStmtBaseExecImpl {

	public ESIStmtOracleExecImpl(ESIStmt sqlStmt, Connection conn) {
		super(sqlStmt, conn);
	}

	@Override
	protected void setDebugInfo(String sql, ESIVSet dbgInfo) {
		// Returns before the base call, so a null dbgInfo records nothing at either level.
		if (dbgInfo==null) return;
		dbgInfo.putValue("implementation", "oracle");
		super.setDebugInfo(sql, dbgInfo);
	}
	
	@Override
	public String[] prepare(ESIVSet params, ESIVSet dbgInfo, int resultLimit, int resultOffset) throws ESIException, SQLException {
		// finish() runs before stmt is reassigned on either branch below.
		finish();
		String[] bindNames;
		if (sqlStmt.isBindAsName()) {
			// The set starts with "bindAsName"; flags may add names to it, and the same set then
			// selects the SQL text and drives parameter binding.
			Set<String> flag = new HashSet<>();
			flag.add("bindAsName");
			
			ESIFlag[] stmtFlags = sqlStmt.getFlags();
			// Flags run only when the statement has at least one. They see the hidden parameters,
			// an implementation marker and the caller's params in one set.
			if (stmtFlags!=null && stmtFlags.length>0) {
				ESIVSet hiddenParams = populateHiddenParameters();
				hiddenParams.putValue("esi_stmt_implementation", "oracle");
				hiddenParams.putAll(params);
				for(ESIFlag f: stmtFlags) {
					f.process(hiddenParams, flag, conn);
				}
			}
			// The cast requires sqlStmt to be an ESIStmtOracle; any other ESIStmt fails here with
			// ClassCastException.
			String sql = ((ESIStmtOracle)sqlStmt).getSQLByName(flag,params, resultLimit, resultOffset);

			if (dbgInfo != null) {
				setDebugInfo(sql, dbgInfo);
				// Paging is recorded only when a limit is set; for example, limit 20 and offset 40
				// store "20" and "40" as strings.
				if(resultLimit > 0) {
					dbgInfo.putValue("resultLimit", String.valueOf(resultLimit));
					dbgInfo.putValue("resultOffset", String.valueOf(resultOffset));
				}
			}
			
			// Result type is checked before isCall, so a call whose result type is GENERATED_ID or
			// RECORD_SET is prepared with prepareStatement, not prepareCall.
			if (sqlStmt.getResultType().equals(ESIStmt.RESULT_TYPE.GENERATED_ID)) { // when inserting, need return keys
				stmt = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
			} else if (sqlStmt.getResultType().equals(ESIStmt.RESULT_TYPE.RECORD_SET)) {
				stmt = conn.prepareStatement(sql, stmtReturn);
			} else if(sqlStmt.isCall()) {
				stmt = conn.prepareCall(sql); 
			} else {
				// Other statements use the inherited result-set type, concurrency and fetch
				// direction.
				stmt = conn.prepareStatement(sql, jdbcQueryResultType, jdbcQueryConcurencyType);
				stmt.setFetchDirection(jdbcQueryFetchType);
			}
			
			bindNames = bindParamForStmt(flag,params,dbgInfo);
			// Set only after binding returns, so an exception while binding leaves prepared
			// unchanged.
			prepared = true;
		} else {
			bindNames = super.prepare(params, dbgInfo, resultLimit, resultOffset);
		}
		return bindNames;
	}
	
	/**
	 * Returns how many placeholders were filled: 1 for a scalar, a null or an ARRAY, and the item
	 * count for a list. The named-binding paths ignore bindPos.
	 */
	@Override
	protected int bindParamIn(int bindPos, ESIStmtParam p, ESIValue bindVal) throws ESIException, SQLException {
		Connection oraconn = stmt.getConnection();
		if (sqlStmt.isBindAsName()) {
			// If the connection wraps an OracleConnection, both connection and statement are
			// unwrapped. Otherwise they are cast directly, which works only if they are Oracle
			// driver objects themselves.
			if (oraconn.isWrapperFor(OracleConnection.class)) {
				if (sqlStmt.isCall()) { // CallableStatement
					return oraBindForCall(oraconn.unwrap(OracleConnection.class),
							stmt.unwrap(OracleCallableStatement.class),p,bindVal);
				} else {
					return oraBindAsName(oraconn.unwrap(OracleConnection.class),
							stmt.unwrap(OraclePreparedStatement.class),p,bindVal);
				}
			} else {
				if (sqlStmt.isCall()) { // CallableStatement
					return oraBindForCall((OracleConnection)oraconn,(OracleCallableStatement)stmt,p,bindVal);
				} else {
					return oraBindAsName((OracleConnection)oraconn,(OraclePreparedStatement)stmt,p,bindVal);
				}
			}
		} else {
			if (p.isArray()) {
				if (p.isBindList()) { // each item of the list bind as part of the SQL
					return super.bindParamIn(bindPos, p, bindVal);
				}
				else {
					// A missing value binds SQL NULL of type ARRAY and still counts as one
					// placeholder.
					if (bindVal == null) {
						stmt.setNull(bindPos, java.sql.Types.ARRAY);
						return 1;
					}
					
					// The param's own arrayType takes precedence; the statement-level arrayType is
					// the fallback.
					String bindType = p.getArrayType();
					if (bindType == null) {
						bindType = ((ESIStmtOracle)sqlStmt).arrayType;
					}
					if (bindType == null) {
						throw new ESIException("Oracle binding as array of param "+p.getName()
								+ "(bind as "+p.getBindName()+")"
								+ " need defining arrayType attribute in the Stmt");
					}
					// The array check comes after type resolution, so a missing arrayType is
					// reported before a non-array value.
					if (!bindVal.isArray()) {
						throw new ESIException("Value for param "+p.getName()+" must be array.");
					}
					if (oraconn.isWrapperFor(OracleConnection.class)) {
						// The element objects from ESIValueArray become an Oracle ARRAY of the
						// collection type named by bindType.
						ARRAY ar = oraconn.unwrap(OracleConnection.class).createARRAY(bindType, ESIValueArray.fromValue(bindVal).toObjectArray());
						stmt.unwrap(OraclePreparedStatement.class).setARRAY(bindPos, ar);
					} else {
						ARRAY ar = ((OracleConnection)oraconn).createARRAY(bindType, ESIValueArray.fromValue(bindVal).toObjectArray());
						((OraclePreparedStatement)stmt).setARRAY(bindPos, ar);
					}
					return 1;
				}
			} else {
				return super.bindParamIn(bindPos, p, bindVal);
			}
		}
	}
	
	/**
	 * Maps the declared type name to the matching named setter on a callable statement. Only the
	 * string types use format; clob, blob and unknown names throw, and a null type throws
	 * NullPointerException from the switch.
	 */
	protected void oraBindInForCall(OracleConnection oraconn, OracleCallableStatement orastmt, 
			String bindName, String type, String format, ESIValue bindVal) throws ESIException, SQLException {
		switch(type) {
		case "string":
			// String types test isNull, so a non-null but empty value is still passed to
			// setString. The other types test isEmpty and bind NULL for an empty value; for
			// example, an empty "int" binds NULL INTEGER.
			if (bindVal==null || bindVal.isNull()) {
				orastmt.setNull(bindName, Types.VARCHAR);
			} else {
				orastmt.setString(bindName, bindVal.toString(format));
			}
			break;
		case "nstring":
			if (bindVal==null || bindVal.isNull()) {
				orastmt.setNull(bindName, Types.NVARCHAR);
			} else {
				orastmt.setNString(bindName, bindVal.toString(format));
			}
			break;
		case "byte":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNull(bindName, Types.TINYINT);
			} else {
				orastmt.setByte(bindName, bindVal.getByte());
			}
			break;
		case "short":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNull(bindName, Types.SMALLINT);
			} else {
				orastmt.setShort(bindName, bindVal.getShort());
			}
			break;
		case "int":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNull(bindName, Types.INTEGER);
			} else {
				orastmt.setInt(bindName, bindVal.getInt());
			}
			break;
		case "long":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNull(bindName, Types.BIGINT);
			} else {
				orastmt.setLong(bindName, bindVal.getLong());
			}
			break;
		case "decimal":
		case "number":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNull(bindName, Types.DECIMAL);
			} else {
				orastmt.setBigDecimal(bindName, bindVal.getDecimal());
			}
			break;
		case "float":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNull(bindName, Types.FLOAT);
			} else {
				orastmt.setFloat(bindName, bindVal.getFloat());
			}
			break;
		case "double":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNull(bindName, Types.DOUBLE);
			} else {
				orastmt.setDouble(bindName, bindVal.getDouble());
			}
			break;
		case "date":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNull(bindName, Types.DATE);
			} else {
				orastmt.setDate(bindName, bindVal.getDate());
			}
			break;

		case "time":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNull(bindName, Types.TIME);
			} else {
				orastmt.setTime(bindName, bindVal.getTime());
			}
			break;

		case "datetime":
		case "timestamp":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNull(bindName, Types.TIMESTAMP);
			} else {
				orastmt.setTimestamp(bindName, bindVal.getTimestamp());
			}
			break;
		
		case "boolean":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNull(bindName, Types.BOOLEAN);
			} else {
				orastmt.setBoolean(bindName, bindVal.getBoolean());
			}
			break;
		case "clob":
		case "blob":
			throw new ESIException("CLOB or BLOB is not supported yet");
		default:
			throw new ESIException("Un-supported data type "+type);
		}
	}
	/**
	 * Binds one param on an Oracle callable statement by name and returns the number of
	 * placeholders used, matching the count bindParamIn passes back.
	 */
	protected int oraBindForCall(OracleConnection oraconn, OracleCallableStatement orastmt, ESIStmtParam p, ESIValue bindVal)
			throws ESIException, SQLException {
		if (p.isArray()) {
			if (p.isBindList()) { // bind as list of data item
				// Each item gets its own placeholder named bindName plus a 1-based index. For
				// example, bindName "ids" with 3 items binds ids1, ids2 and ids3. Each item is
				// bound with its own type but the param's output format. An absent list binds none.
				if (bindVal == null)
					return 0;
				for(int i=0; i<bindVal.arraySize();i++) {
					ESIValue v = bindVal.getArrayItem(i);
					oraBindInForCall(oraconn, orastmt, 
							p.getBindName()+String.valueOf(i+1), // index will be start from 1 instead of 0 in Oracle 
							v.getType(), p.getOutputFormat(), v);
				}
				// The count equals the number of numbered placeholders bound above, for example 3
				// for ids1 to ids3.
				return bindVal.arraySize();
			} else {
				if (bindVal == null) {
					orastmt.setNull(p.getBindName(), java.sql.Types.ARRAY);
					return 1;
				}

				// This path reads only the statement-level arrayType; the param's own arrayType is
				// not consulted here.
				if (((ESIStmtOracle)sqlStmt).arrayType == null) {
					throw new ESIException("Oracle binding as array of param "+p.getName()
							+ "need defining arrayType attribute in the Stmt");
				}
				if (!bindVal.isArray()) {
					throw new ESIException("Value for param "+p.getName()+" must be array type.");
				}
				// The collection type name comes from the statement, and the element objects come
				// from the value's array items.
				ARRAY ar = oraconn.createARRAY(((ESIStmtOracle)sqlStmt).arrayType, 
											ESIValueArray.fromValue(bindVal).toObjectArray());
				orastmt.setARRAY(p.getBindName(),ar);
				return 1;
			}
		} else {
			// A scalar uses the param's declared type, whereas list items above each use their own
			// value type.
			oraBindInForCall(oraconn, orastmt, p.getBindName(), p.getType(), p.getOutputFormat(), bindVal);
			return 1;
		}
	}

	/**
	 * Uses the same type-to-setter mapping and the same null rules as oraBindInForCall, but
	 * through the AtName setters of a plain Oracle prepared statement.
	 */
	protected void oraBindInAsName(OracleConnection oraconn, OraclePreparedStatement orastmt, 
			String bindName, String type, String format, ESIValue bindVal) throws ESIException, SQLException {
		switch(type) {
		case "string":
			if (bindVal==null || bindVal.isNull()) {
				orastmt.setNullAtName(bindName, Types.VARCHAR);
			} else {
				orastmt.setStringAtName(bindName, bindVal.toString(format));
			}
			break;
		case "nstring":
			if (bindVal==null || bindVal.isNull()) {
				orastmt.setNullAtName(bindName, Types.NVARCHAR);
			} else {
				orastmt.setNStringAtName(bindName, bindVal.toString(format));
			}
			break;
		case "byte":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNullAtName(bindName, Types.TINYINT);
			} else {
				orastmt.setByteAtName(bindName, bindVal.getByte());
			}
			break;
		case "short":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNullAtName(bindName, Types.SMALLINT);
			} else {
				orastmt.setShortAtName(bindName, bindVal.getShort());
			}
			break;
		case "int":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNullAtName(bindName, Types.INTEGER);
			} else {
				orastmt.setIntAtName(bindName, bindVal.getInt());
			}
			break;

		case "long":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNullAtName(bindName, Types.BIGINT);
			} else {
				orastmt.setLongAtName(bindName, bindVal.getLong());
			}
			break;
		case "decimal":
		case "number":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNullAtName(bindName, Types.DECIMAL);
			} else {
				orastmt.setBigDecimalAtName(bindName, bindVal.getDecimal());
			}
			break;
		case "float":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNullAtName(bindName, Types.FLOAT);
			} else {
				orastmt.setFloatAtName(bindName, bindVal.getFloat());
			}
			break;
		case "double":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNullAtName(bindName, Types.DOUBLE);
			} else {
				orastmt.setDoubleAtName(bindName, bindVal.getDouble());
			}
			break;

		case "date":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNullAtName(bindName, Types.DATE);
			} else {
				orastmt.setDateAtName(bindName, bindVal.getDate());
			}
			break;
		case "time":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNullAtName(bindName, Types.TIME);
			} else {
				orastmt.setTimeAtName(bindName, bindVal.getTime());
			}
			break;
		case "datetime":
		case "timestamp":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNullAtName(bindName, Types.TIMESTAMP);
			} else {
				orastmt.setTimestampAtName(bindName, bindVal.getTimestamp());
			}
			break;
		case "boolean":
			if (bindVal==null || bindVal.isEmpty()) {
				orastmt.setNullAtName(bindName, Types.BOOLEAN);
			} else {
				orastmt.setBooleanAtName(bindName, bindVal.getBoolean());
			}
			break;
		case "clob":
		case "blob":
			throw new ESIException("CLOB or BLOB is not supported yet");
		default:
			throw new ESIException("Un-supported data type "+type);
		}
	}
	/**
	 * Mirrors oraBindForCall for prepared statements with named placeholders. The difference is
	 * that the array type comes from the param first and the statement second.
	 */
	protected int oraBindAsName(OracleConnection oraconn, OraclePreparedStatement orastmt, 
					ESIStmtParam p, ESIValue bindVal)
			throws ESIException, SQLException {
		if (p.isArray()) {
			if (p.isBindList()) { // bind as list of data item
				// Placeholders follow the same 1-based naming as in oraBindForCall. For example,
				// "ids" with 2 items binds ids1 and ids2; an absent list binds none.
				if (bindVal == null)
					return 0;
				for(int i=0; i<bindVal.arraySize();i++) {
					ESIValue v = bindVal.getArrayItem(i);
					oraBindInAsName(oraconn, orastmt, 
							p.getBindName()+String.valueOf(i+1), // index will be start from 1 instead of 0 in Oracle 
							v.getType(), p.getOutputFormat(), v);
				}
				// Returns the item count, so an empty non-null list binds nothing and returns 0.
				return bindVal.arraySize();
			} else {
				if (bindVal == null) {
					// A missing array value binds a typed NULL at the param's name and counts as
					// one placeholder.
					orastmt.setNullAtName(p.getBindName(), java.sql.Types.ARRAY);
					return 1;
				}
				
				String bindType = p.getArrayType();
				if (bindType == null) {
					bindType = ((ESIStmtOracle)sqlStmt).arrayType;
				}
				// Fails only when neither the param nor the statement names a collection type.
				if (bindType == null) {
					throw new ESIException("Oracle binding as array of param "+p.getName()
							+ " need defining 'arrayType' attribute in the Stmt or Param");
				}
				if (!bindVal.isArray()) {
					throw new ESIException("Value for param "+p.getName()+" must be array type.");
				}
				
				ARRAY ar = oraconn.createARRAY(bindType, ESIValueArray.fromValue(bindVal).toObjectArray());
				// The whole collection fills the single placeholder named by the param's bind
				// name.
				orastmt.setARRAYAtName(p.getBindName(),ar);
				return 1;
			}
		} else {
			oraBindInAsName(oraconn, orastmt, p.getBindName(), p.getType(), p.getOutputFormat(), bindVal);
			return 1;
		}
	}

}
