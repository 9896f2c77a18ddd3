/*
 * Runs a stored procedure in one call and returns its OUT values by name.
 */
package vn.zenderix.DBTools;

public interface ESIStmtCallableExecutor extends ESIStmtExecutor {
    ESIVSet callProc(ESIVSet callParam) throws ESIException;
    ESIVSet callProc(ESIVSet callParam,ESIVSet dbgInfo) throws ESIException;
}
