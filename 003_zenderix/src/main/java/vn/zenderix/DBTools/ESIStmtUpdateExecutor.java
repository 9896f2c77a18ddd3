package vn.zenderix.DBTools;

/**
 * SQL executor, used for a preparable and an updatable SQL statement, and variable values associated, if needed.
 * 
 * @see vn.zenderix.DBTools.ESIStmtExecutorFactory
 * @see vn.zenderix.DBTools.ESIStmtExecutor
 */
public interface ESIStmtUpdateExecutor extends ESIStmtExecutor {
    /**
     * Execute update statement to change databases.
     *
     * @param paramSet
     *            application's current context parameters
     * @return updated rows count
     * @throws ESIException
     *             on execution errors
     */
    int doUpdate(ESIVSet paramSet) throws ESIException;

    /**
     * Execute update statement to change databases, using variables as application context's parameter set to bind
     * values.
     *
     * @param paramSet
     *            application's current context parameters
     * @param dbgInfo
     *            variable set to keep update additional information
     * @return updated rows count
     * @throws ESIException
     *             on execution errors
     * @see  ESIStmtUpdateExecutor#doUpdate(ESIVSet)
     */
    int doUpdate(ESIVSet paramSet, ESIVSet dbgInfo) throws ESIException;

    /**
     * Execute update statement to change databases, using variables as application context's parameter set to bind
     * values, and return the generated ID.
     * 
     * @param paramSet
     *            Application's context parameter used for binding
     * @param dbgInfo
     *            variable set to keep update additional information
     * @return the generated ID value
     * @throws ESIException
     *             on execution errors
     */
    ESIValue doUpdateReturnID(ESIVSet paramSet, ESIVSet dbgInfo) throws ESIException;

    /**
     * Execute update statement to change database with returning rows, using variables as application context's
     * parameter set to bind values.
     * 
     * @param paramSet
     *            Application's context parameter used for binding
     * @param dbgInfo
     *            variable set to keep update additional information
     * @return the returned row as a variable set
     * @throws ESIException
     *             on execution errors
     */
    ESIVSet doUpdateReturnRow(ESIVSet paramSet, ESIVSet dbgInfo) throws ESIException;
}
