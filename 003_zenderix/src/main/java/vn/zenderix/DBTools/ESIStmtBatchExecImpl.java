package vn.zenderix.DBTools;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * Base Impl of Statement executor for supporting Batch cases with support condCells
 *
 */
public class ESIStmtBatchExecImpl extends ESIStmtBaseExecImpl implements ESIStmtBatchExecutor {
    private final int executeEach;

    /**
     * Constructor with type of ESIStmt
     *
     * @param sql ESIStmt base on its ID or from direct SQL String
     * @param conn JDBC Connection, with proper prepare statement
     */
    public ESIStmtBatchExecImpl(ESIStmt sql, Connection conn) {
        super(sql,conn);
        // A zero or negative count from the statement falls back to 100, so executeEach is always
        // positive and the modulo checks below never divide by zero.
        if(sql.getExecuteEach()>0) executeEach = sql.getExecuteEach();
        else executeEach = 100;
        // Without an autoCommit attribute the connection's own commit mode is left alone.
        autoCommit = sql.isAutoCommit() || sql.getProperty(ESIStmt.PROPERTY_AUTO_COMMIT) == null;
    }

    /**
     * Number of rows added, before send to batch execution
     */
    private int addedRow = 0;

    /**
     * Number of rows actually to commit to DB
     */
    private int loadedRow = 0;

    /**
     * Whenever Batch will run executeEach or auto commit after each exec
     */
    private boolean autoCommit;
    private boolean saveAutoCommit = true;

    Set<String> flag = new HashSet<>();

    /**
     *
     * Prepare the Batch statement with basic constructor
     *
     * @param params  values of the first row to add, or null
     * @param dbgInfo debug info set, or null
     * @param resultLimit  not used here
     * @param resultOffset not used here
     * @return          Bind Param List
     * @throws ESIException Exception when building SQL
     * @throws SQLException Exception from SQL
     */
    @Override
    public String[] prepare(ESIVSet params, ESIVSet dbgInfo, int resultLimit, int resultOffset) throws ESIException, SQLException {
        finish();
        // The same "bulk" flag set is passed to getSQL and later to bindParamForStmt, so the SQL
        // text and the parameter binding are built for the same variant.
        flag.add("bulk");
        String sql = sqlStmt.getSQL(flag, null, -1, -1);

        if(dbgInfo!=null) {
            dbgInfo.putValue("stmtID",sqlStmt.getStmtID());
            dbgInfo.putValue("sqlString",sql);
            dbgInfo.putValue("executeEach",String.valueOf(executeEach));
            dbgInfo.putValue("autoCommit",String.valueOf(autoCommit));
        }

        if(!autoCommit) { //need to disable autoCommit first
            // The connection's own setting is kept so that finishBatch can restore it after the
            // last commit.
            saveAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
        }

        stmt = conn.prepareStatement(sql);
        prepared = true; /* set prepared = true here so that the check on super methods and addValues will be work */

        if(params!=null) {
            addValues(params);
        }

        return sqlStmt.getBindParamNames();
    }

    @Override
    public void addValues(ESIVSet params) throws ESIException,SQLException {
        if(!prepared) throw new IllegalStateException("Batch addValue but not prepared yet!");
        // Values from the previous row are cleared before binding the next one; the first row has
        // nothing to clear.
        if(addedRow>0) this.stmt.clearParameters();
        bindParamForStmt(flag, params, null);
        stmt.addBatch();
        addedRow++;
        // With executeEach 100, rows 100 and 200 send the batch at once, while rows 201 to 250
        // wait for finishBatch.
        if(addedRow%executeEach==0) _finishEach();
    }

    private void _finishEach() throws ESIException  {
        if(!prepared) throw new IllegalStateException("Batch finishEach but not prepared yet!");
        try {
            int[] loaded = stmt.executeBatch();
            //         Number of rows affected (-2 no count, also -3 fail)
            for (int i : loaded) {
                // Per JDBC, -2 means the row ran with an unknown count and is counted as one; -3
                // means it failed and adds nothing. For example, [1, -2, -3, 4] adds 6.
                if (i >= 0) loadedRow += i;
                else if (i == Statement.SUCCESS_NO_INFO) loadedRow++;
            }
            // Each chunk is committed on its own, so chunks sent earlier stay committed if a later
            // executeBatch fails.
            if(!autoCommit) stmt.getConnection().commit();
        } catch (SQLException e) {
            throw new ESIException(sqlStmt.getStmtID(),"SQL bulk executeBatch or commit error.", e);
        }
    }

    /**
     * Call when batch operation finish and want to see how much row executed
     * @return Number of row executed
     * @throws ESIException
     */
    @Override
    public int finishBatch() throws ESIException,SQLException {
        // Returns 0 without running anything if no statement was ever prepared.
        if(this.stmt==null) return 0;
        // Sends only the remainder. For example, 250 rows with executeEach 100 leaves 50 to send
        // here; 200 rows leaves nothing.
        if(addedRow%executeEach!=0) _finishEach();
        if(autoCommit==false && stmt.getConnection()!=null)
            stmt.getConnection().setAutoCommit(saveAutoCommit);//set auto commit back
        finish();
        return loadedRow;
    }
}
