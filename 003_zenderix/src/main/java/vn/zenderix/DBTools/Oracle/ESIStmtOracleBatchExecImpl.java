/*
 * Runs one update or call statement repeatedly, one row of parameters at a time, and commits every
 * executeEach rows. prepare must come first: it derives flags, builds the SQL, turns off
 * auto-commit and adds the first row when params are given. addValues binds and executes each
 * later row. finishBatch commits any partial group, restores auto-commit and returns the counted
 * rows.
 */
package vn.zenderix.DBTools.Oracle;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIFlag;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtBatchExecutor;
import vn.zenderix.DBTools.ESIVSet;

public class ESIStmtOracleBatchExecImpl extends ESIStmtOracleExecImpl implements
		ESIStmtBatchExecutor {
	private final int executeEach;
	private int addedRow = 0;
	private int loadedRow = 0;
	private boolean saveAutoCommit = true;
	Set<String> flag;

	public ESIStmtOracleBatchExecImpl(ESIStmt sqlStmt, Connection conn)
			throws ESIException {
		super(sqlStmt, conn);
		this.flag = new HashSet<String>();
		// A configured value of zero or less falls back to 30 rows per commit.
		if (sqlStmt.getExecuteEach() > 0)
			executeEach = sqlStmt.getExecuteEach();
		else
			executeEach = 30;
	}

	@Override
	public String[] prepare(ESIVSet params, ESIVSet dbgInfo, int resultLimit,
			int resultOffset) throws ESIException, SQLException {
		finish();
		if (sqlStmt.isBindAsName())
			flag.add(ESIStmtOracle.CONF_BIND_AS_NAME);
		flag.add("bulk");
		ESIFlag[] stmtFlags = sqlStmt.getFlags();
		if (stmtFlags != null && stmtFlags.length > 0) {
			ESIVSet hiddenParams = populateHiddenParameters();
			hiddenParams.putValue("esi_stmt_implementation", "oracle");
			hiddenParams.putAll(params);
			for (ESIFlag f : stmtFlags)
				f.process(hiddenParams, flag, conn);
		}
		// SQL is built with null parameters and no limit or offset, so its text doesn't depend on
		// any one row and a single prepared statement serves every row.
		String sql = sqlStmt.getSQL(flag, null, -1, -1);
		if (dbgInfo != null)
			setDebugInfo(sql, dbgInfo);

		// The caller's auto-commit setting is kept so finishBatch can restore it; while it is off,
		// commits happen only in _finishEach.
		saveAutoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		if (sqlStmt.isCall())
			stmt = ((OracleConnection) conn).prepareCall(sql);
		else
			stmt = conn.prepareStatement(sql);

		((OraclePreparedStatement) stmt).setExecuteBatch(executeEach);
		if (dbgInfo != null)
			dbgInfo.putValue("executeEach",
					String.valueOf(((OraclePreparedStatement) stmt)
							.getExecuteBatch()));
		prepared = true;
		if (params != null)
			addValues(params);

		return sqlStmt.getBindParamNames();
	}

	@Override
	public void addValues(ESIVSet params) throws ESIException, SQLException {
		if (!prepared)
			throw new IllegalStateException("Batch addValue but not prepared yet!");
		if (addedRow > 0)
			stmt.clearParameters();
		bindParamForStmt(flag, params, null);

		int rows = 0;
		if (sqlStmt.isCall())
			((OracleCallableStatement) stmt).execute();
		else
			rows = stmt.executeUpdate();
		// Non-negative counts are summed, and SUCCESS_NO_INFO counts as one row. Calls leave rows
		// at 0, so they add nothing.
		if (rows >= 0)
			loadedRow += rows;
		else if (rows == Statement.SUCCESS_NO_INFO)
			loadedRow += 1;
		addedRow++;
		if (addedRow % executeEach == 0)
			_finishEach();
	}

	private void _finishEach() throws SQLException {
		if (!prepared)
			throw new IllegalStateException("Batch finishEach but not prepared yet!");
		stmt.getConnection().commit();
	}

	@Override
	public int finishBatch() throws ESIException, SQLException {
		// Commits only a partial group. With executeEach 30 and 65 rows, commits already ran at
		// rows 30 and 60, and this one covers the last 5; at exactly 60 rows nothing is left, and
		// nothing is committed here.
		if (addedRow % executeEach != 0) {
			_finishEach();
			int rows = 0;
			rows = stmt.getUpdateCount();
			if (rows >= 0)
				loadedRow += rows;
		}
		stmt.getConnection().setAutoCommit(saveAutoCommit);
		finish();
		return loadedRow;
	}
}
