/*
 * Executes a stored-procedure call on Oracle and gathers its output parameters. callProc prepares
 * the statement, executes it, then reads back each out parameter either by bind name or by
 * position. The statement's bindAsName setting decides this. It also decides whether prepare and
 * bindParamOut use Oracle named binding or the shared positional helpers of
 * ESIStmtCallableExecImpl.
 */
package vn.zenderix.DBTools.Oracle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIFlag;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtCallableExecImpl;
import vn.zenderix.DBTools.ESIStmtCallableExecutor;
import vn.zenderix.DBTools.ESIStmtParam;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

public class ESIStmtOracleCallExecImpl extends ESIStmtOracleExecImpl
		implements ESIStmtCallableExecutor {
	public ESIStmtOracleCallExecImpl(ESIStmt sqlStmt, Connection conn) {
		super(sqlStmt, conn);
	}
	@Override
	public String[] prepare(ESIVSet params, ESIVSet dbgInfo, int resultLimit,
			int resultOffset) throws ESIException, SQLException {
		finish();
		// The named path runs only for call statements with bindAsName. It builds flags like the
		// batch executor does, but without "bulk", renders SQL with getSQLByName and a zero limit
		// and offset, and binds parameters right after prepareCall.
		if (((ESIStmtOracle) sqlStmt).isBindAsName() && sqlStmt.isCall()) {
			Set<String> flag = new HashSet<String>();
			flag.add(ESIStmtOracle.CONF_BIND_AS_NAME);
			ESIFlag[] stmtFlags = sqlStmt.getFlags();
			if (stmtFlags != null && stmtFlags.length > 0) {
				ESIVSet hiddenParams = populateHiddenParameters();
				hiddenParams.putValue("esi_stmt_implementation", "oracle");
				hiddenParams.putAll(params);
				for (ESIFlag f : stmtFlags)
					f.process(hiddenParams, flag, conn);
			}
			String sql = ((ESIStmtOracle) sqlStmt).getSQLByName(flag, params,
					0, 0);
			if (dbgInfo != null)
				setDebugInfo(sql, dbgInfo);

			stmt = ((OracleConnection) conn).prepareCall(sql);
			String[] bindNames = bindParamForStmt(flag, params, dbgInfo);
			prepared = true;
			return bindNames;
		} else
			return super.prepare(params, dbgInfo, resultLimit, resultOffset);
	}

	@Override
	public int bindParamOut(int bindPos, ESIStmtParam p) throws ESIException,
			SQLException {
		if (((ESIStmtOracle) sqlStmt).isBindAsName()) {
			try {
				// When the connection reports that it wraps an OracleConnection, both the
				// connection and the statement are unwrapped. Otherwise both are cast directly.
				if (stmt.getConnection().isWrapperFor(OracleConnection.class)) {
					return oraBindOutForCall(
							stmt.getConnection().unwrap(
									OracleConnection.class), stmt
									.unwrap(OracleCallableStatement.class), p);
				}
			} catch (SQLException e) {
				throw new ESIException(sqlStmt.getStmtID(),
						"Oracle bindOutForCall uwrap error.", e);
			}
			return oraBindOutForCall((OracleConnection) stmt.getConnection(),
					(OracleCallableStatement) stmt, p);
		} else
			return ESIStmtCallableExecImpl._bindParamOut(sqlStmt,
					((CallableStatement) stmt), bindPos, p);
	}

	private int oraBindOutForCall(OracleConnection conn,
			OracleCallableStatement orastmt, ESIStmtParam p)
			throws ESIException {
		// Array parameters cannot be registered as outputs under named binding, so they are
		// rejected before any registration.
		if (p.isArray()) {

			throw new ESIException("Param "
					+ p.getName()
					+ " mode InOut Direction can not be isArray = true or bindList=true!");
		}
		try {
			// Maps the configured type name to a JDBC type and registers the out parameter under
			// its bind name. decimal and number share DECIMAL, and datetime and timestamp share
			// TIMESTAMP. LOB and unknown types throw.
			switch (p.getType()) {
			case "string":
				orastmt.registerOutParameter(p.getBindName(), Types.VARCHAR);
				break;
			case "nstring":
				orastmt.registerOutParameter(p.getBindName(), Types.NVARCHAR);
				break;
			case "byte":
				orastmt.registerOutParameter(p.getBindName(), Types.TINYINT);
				break;
			case "short":
				orastmt.registerOutParameter(p.getBindName(), Types.SMALLINT);
				break;
			case "int":
				orastmt.registerOutParameter(p.getBindName(), Types.INTEGER);
				break;
			case "long":
				orastmt.registerOutParameter(p.getBindName(), Types.BIGINT);
				break;
			case "decimal":
			case "number":
				orastmt.registerOutParameter(p.getBindName(), Types.DECIMAL);
				break;
			case "float":
				orastmt.registerOutParameter(p.getBindName(), Types.FLOAT);
				break;
			case "double":
				orastmt.registerOutParameter(p.getBindName(), Types.DOUBLE);
				break;
			case "date":
				orastmt.registerOutParameter(p.getBindName(), Types.DATE);
				break;
			case "time":
				orastmt.registerOutParameter(p.getBindName(), Types.TIME);
				break;
			case "datetime":
			case "timestamp":
				orastmt.registerOutParameter(p.getBindName(), Types.TIMESTAMP);
				break;
			case "boolean":
				orastmt.registerOutParameter(p.getBindName(), Types.BOOLEAN);
				break;
			case "clob":
			case "blob":
				throw new ESIException("CLOB or BLOB is not supported yet");
			default:
				throw new ESIException("Un-supported data type " + p.getType());
			}
			return 1;
		} catch (SQLException e) {
			throw new ESIException(sqlStmt.getStmtID(),
					"Oracle registerOut error.", e);
		}
	}

	ESIValue oraGetParamOut(String name, String type) throws ESIException {
		return ESIStmtCallableExecImpl._getParamOut(sqlStmt,
				(OracleCallableStatement) stmt, name, type);
	}

	@Override
	public ESIVSet callProc(ESIVSet callParam) throws ESIException {
		return callProc(callParam, null);
	}

	@Override
	public ESIVSet callProc(ESIVSet callParam, ESIVSet dbgInfo)
			throws ESIException {
		// callProc prepares the statement itself, so it refuses to run on an executor that is
		// already prepared.
		if (prepared)
			throw new IllegalStateException("Prepared already");
		String[] bindList = null;
		try {
			bindList = prepare(callParam, dbgInfo);
			((CallableStatement) stmt).execute();
			ESIVSet vs = new ESIVSet();
			// i is the 1-based bind position. It is advanced for every name, repeated ones
			// included, so positional reads stay aligned with the statement's placeholders.
			int i = 0;
			if (bindList != null && bindList.length > 0) {
				for (String name : bindList) {
					i++;
					// For an out parameter bound more than once, only its first position is read.
					// With bindList {a, b, a}, a comes from position 1 and position 3 is skipped.
					if (!vs.contains(name)) {
						ESIStmtParam param = sqlStmt.getParam(name);
						/* Chi lay nhung Param thuoc dien Output. Nhung thang InOut thi lay o Call Param se hay hon */
						if (param.isParamOut()) {

							if (((ESIStmtOracle) sqlStmt).isBindAsName())
								vs.putValue(name, oraGetParamOut(
										param.getBindName(), param.getType()));
							else
								vs.putValue(name, ESIStmtCallableExecImpl
										._getParamOut(sqlStmt,
												(OracleCallableStatement) stmt,
												i, param.getType()));
						}
					}
				}
			}
			return vs;
		} catch (SQLException e) {
			throw new ESIException(sqlStmt.getStmtID(),
					"Oracle callProc error.", e);
		}
	}
}
