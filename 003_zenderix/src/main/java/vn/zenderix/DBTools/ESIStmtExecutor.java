package vn.zenderix.DBTools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * SQL executor, used for a preparable SQL statement and variable values associated, if needed.
 *
 * @see ESIVSet
 * @see ESIValue
 */
public interface ESIStmtExecutor extends AutoCloseable {
    /** String JDBC data type for varchar */
    String SQL_VARCHAR = "varchar";
    /** String JDBC data type for nvarchar */
    String SQL_NVARCHAR = "nvarchar";
    /** String JDBC data type for bigint */
    String SQL_BIGINT = "bigint";
    /** String JDBC data type for number */
    String SQL_NUMBER = "number";
    /** String JDBC data type for date */
    String SQL_DATE = "date";
    /** String JDBC data type for time */
    String SQL_TIME = "time";
    /** String JDBC data type for timestamp */
    String SQL_TIMESTAMP = "timestamp";

    /**
     * Prepare executor using parameters.
     * 
     * @param paramSet
     *            application's current context parameters used as input for the SQL statement
     * @return prepared statement information
     * @throws SQLException
     *             on errors while setting SQL statement parameters
     * @throws ESIException
     *             on errors setting bind values
     */
    String[] prepare(ESIVSet paramSet) throws SQLException, ESIException;

    /**
     * Prepare executor using parameters, with additional information returned in a debug variable set.
     * 
     * @param paramSet
     *            application's current context parameters used as input for the SQL statement
     * @param dbgInfo
     *            variable set receiving additional debugging/trace information
     * @return prepared statement information
     * @throws SQLException
     *             on errors while setting SQL statement parameters
     * @throws ESIException
     *             on errors setting bind values
     */
    String[] prepare(ESIVSet paramSet, ESIVSet dbgInfo) throws SQLException, ESIException;

    /**
     * Prepare executor using parameters, with additional information returned in a debug variable set, and a row
     * offset and limit.
     * 
     * @param paramSet
     *            application's current context parameters used as input for the SQL statement
     * @param dbgInfo
     *            variable set receiving additional debugging/trace information
     * @param resultLimit
     *            row count limit
     * @param resultOffset
     *            row offset
     * @return prepared statement information
     * @throws SQLException
     *             on errors while setting SQL statement parameters
     * @throws ESIException
     *             on errors setting bind values
     */
    String[] prepare(ESIVSet paramSet, ESIVSet dbgInfo, int resultLimit, int resultOffset) throws SQLException, ESIException;

    /**
     * Execute this statement with bind parameter variables, and return statement's working rows.
     * 
     * @return statement's working rows
     * @throws SQLException
     *             on errors from underlying JDBC statement
     * @throws ESIException
     *             on client side errors
     */
    int execute() throws SQLException, ESIException;

    /**
     * Populate hidden parameter values after the SQL statement is executed.
     * 
     * @return hidden parameters
     * @throws SQLException
     *             on errors while reading values from the underlying statement
     */
    ESIVSet populateHiddenParameters() throws SQLException;

    /**
     * Get the underlying JDBC statement currently in use.
     * 
     * @return the underlying JDBC statement currently in use
     */
    Statement getStatement();

    /**
     * Get the cursor result set from SQL select query.
     * 
     * @return cursor result set
     */
    ResultSet getResultSet();

    /**
     * Get the last statement's working row count.
     * 
     * @return the last statement's working row count.
     */
    int getLastWorkingRows();

    /**
     * Close explicitly the result set from a SQL query. Should be called when no more data to retrieve.
     */
    void finish();

    String getProperty(String name);

    /**
     * Close all underlying JDBC statements.
     */
    @Override
    void close();
}
