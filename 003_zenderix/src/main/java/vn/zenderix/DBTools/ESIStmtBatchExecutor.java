package vn.zenderix.DBTools;

import java.sql.SQLException;

/**
 * Statement executor, for running Batch Statement
 *
 */
public interface ESIStmtBatchExecutor extends ESIStmtExecutor {
    /**
     * Add Value of parameters to batch execution
     * @param params
     * @throws ESIException
     */
    void addValues(ESIVSet params) throws ESIException,SQLException;

    /**
     * Execute and return number of rows affected/
     * @return number of row affected
     * @throws ESIException
     */
    int finishBatch() throws ESIException,SQLException;
}
