package vn.zenderix.DBTools;

import java.sql.ResultSet;

/**
 * SQL executor, used for a preparable and query-able SQL statement, and variable values associated, if needed.
 * 
 * @see vn.zenderix.DBTools.ESIStmtExecutorFactory
 * @see vn.zenderix.DBTools.ESIStmtExecutor
 */
public interface ESIStmtQueryExecutor extends ESIStmtExecutor {
    /** Default fetch size. */
    int DEFAULT_FETCHSIZE = 50;

    /**
     * Execute this statement with bind parameter variables, and return query results.
     * 
     * @param paramSet
     *            application's current context parameters
     * @return The cursor result-set
     * @throws ESIException
     *             on execution errors
     */
    public ResultSet doQuery(ESIVSet paramSet) throws ESIException;

    /**
     * Execute this statement with bind parameter variables, and return query results. Puts extra run information into
     * dbgInfo variable set.
     * 
     * @param paramSet
     *            application's current context parameters
     * @param dbgInfo
     *            containing extra debugging/trace information
     * @return The cursor result-set
     * @throws ESIException
     *             on execution errors
     */
    public ResultSet doQuery(ESIVSet paramSet, ESIVSet dbgInfo) throws ESIException;

    /**
     * Execute this statement with bind parameter variables, and return the first query result as a variable set. Puts
     * extra run information into dbgInfo variable set.
     * 
     * @param params
     *            application's current context parameters
     * @param dbgInfo
     *            containing extra debugging/trace information
     * @return The first result row
     * @throws ESIException
     *             on execution errors
     */
    public ESIVSet doQueryFetchOne(ESIVSet params, ESIVSet dbgInfo) throws ESIException;
}
