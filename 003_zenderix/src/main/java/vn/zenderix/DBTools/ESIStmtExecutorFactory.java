package vn.zenderix.DBTools;

import java.sql.Connection;

/**
 * A factory to create specific SQL executors, based on SQL statement type.
 * 
 * @see vn.zenderix.DBTools.ESIStmtExecutor
 */
public class ESIStmtExecutorFactory {
    /**
     * Create SQL statement executor for preparable, queriable statements.
     * 
     * @param sqlStmt
     *            the SQL statement
     * @param conn
     *            JDBC connection used by returned executor
     * @return SQL statement executor for preparable, queriable statements.
     * @throws ESIException
     *             if the statement is not a query, or the executor cannot be created
     */
    public static ESIStmtQueryExecutor createQueryExecutor(ESIStmt sqlStmt, Connection conn) throws ESIException {
        // The kind is checked before createExecutor. A mismatched statement then fails with an
        // ESIException carrying its statement ID, not with a ClassCastException.
        if (!sqlStmt.isQuery()) {
            throw new ESIException(sqlStmt.getStmtID(), "Not a queriable statement!");
        }
        // The executor returned by the statement must be an ESIStmtBaseExecImpl that also
        // implements the requested executor interface. Otherwise one of these casts throws
        // ClassCastException.
        ESIStmtExecutor exec = (ESIStmtBaseExecImpl) sqlStmt.createExecutor(conn);
        return (ESIStmtQueryExecutor) exec;
    }

    /**
     * Create SQL statement executor for updatable statements; called as <i>update executor</i>.
     * 
     * @param sqlStmt
     *            the SQL statement
     * @param conn
     *            JDBC connection used by returned executor
     * @return SQL statement executor for preparable and updatable statements.
     * @throws ESIException
     *             if the statement is not an update, or the executor cannot be created
     */
    public static ESIStmtUpdateExecutor createUpdateExecutor(ESIStmt sqlStmt, Connection conn) throws ESIException {
        // Same rule as the query executor. isUpdate must hold before any executor is requested.
        if (!sqlStmt.isUpdate()) {
            throw new ESIException(sqlStmt.getStmtID(), "Not an updatable statement!");
        }
        ESIStmtExecutor exec = (ESIStmtBaseExecImpl) sqlStmt.createExecutor(conn);
        return (ESIStmtUpdateExecutor) exec;
    }

    /**
     * Create SQL statement executor for callable statements.
     * 
     * @param sqlStmt
     *            the SQL statement
     * @param conn
     *            JDBC connection used by returned executor
     * @return SQL statement executor for callable statements.
     * @throws ESIException
     *             if the statement is not a call, or the executor cannot be created
     */
    public static ESIStmtCallableExecutor createCallableExecutor(ESIStmt sqlStmt, Connection conn) throws ESIException {
        // Same rule as the query executor. isCall must hold before any executor is requested.
        if (!sqlStmt.isCall()) {
            throw new ESIException(sqlStmt.getStmtID(), "Not a callable statement!");
        }
        ESIStmtExecutor exec = (ESIStmtBaseExecImpl) sqlStmt.createExecutor(conn);
        return (ESIStmtCallableExecutor) exec;
    }

    /**
     * Create SQL statement executor for batch statements.
     * 
     * @param sqlStmt
     *            the SQL statement
     * @param conn
     *            JDBC connection used by returned executor
     * @return SQL statement executor for batch statements.
     * @throws ESIException
     *             if the statement is not a batch, or the executor cannot be created
     */
    public static ESIStmtBatchExecutor createBatchExecutor(ESIStmt sqlStmt, Connection conn) throws ESIException {
        // Same rule as the query executor. isBatch must hold before any executor is requested.
        if (!sqlStmt.isBatch()) {
            throw new ESIException(sqlStmt.getStmtID(), "Not a batch statement!");
        }
        ESIStmtExecutor exec = (ESIStmtBaseExecImpl) sqlStmt.createExecutor(conn);
        return (ESIStmtBatchExecutor) exec;
    }
}
