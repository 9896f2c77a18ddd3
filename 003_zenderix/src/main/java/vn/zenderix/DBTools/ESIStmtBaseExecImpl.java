/*
 * Runs one ESIStmt against a JDBC connection. prepare() builds the SQL text from the statement,
 * its flags and the caller's parameters, creates the matching PreparedStatement or prepared call,
 * and binds values by position; execute() or the doUpdate/doQuery helpers then run it. The
 * statement, its open result set and any driver arrays made while binding stay in fields until
 * finish() or close() releases them. The one-shot helpers refuse an executor that is still
 * prepared, so finish() or close() must run between two of them. Flags see the caller's parameters
 * laid over connection and driver details from populateHiddenParameters, and may add flag names
 * that change both the SQL text and which parameters get bound.
 */
package vn.zenderix.DBTools;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ESIStmtBaseExecImpl implements ESIStmtExecutor, ESIStmtQueryExecutor, ESIStmtUpdateExecutor
{
    /**
     * Each switch reads a system property and falls back to the environment variable when the
     * property is unset. Boolean.parseBoolean yields true only for "true" in any letter case, so
     * an unset or other value means false. The values are read once when the class loads, so
     * changing them later has no effect on a running process.
     */
    protected static final boolean DONT_GET_HIDDEN_PARAMETERS = Boolean.parseBoolean(System.getProperty("esi.dbtools.dont_get_hidden_parameters", System.getenv("ESI_DBTOOLS_DONT_GET_HIDDEN_PARAMETERS")));
    protected static final boolean DONT_GET_DATABASE_METADATA = Boolean.parseBoolean(System.getProperty("esi.dbtools.dont_get_database_metadata", System.getenv("ESI_DBTOOLS_DONT_GET_DATABASE_METADATA")));
    protected static final boolean GET_DATABASE_CAPABILITIES   = Boolean.parseBoolean(System.getProperty("esi.dbtools.get_database_capabilities", System.getenv("ESI_DBTOOLS_GET_DATABASE_CAPABILITIES")));
    protected static final boolean GET_DATABASE_FUNCTIONS_KEYWORDS = Boolean.parseBoolean(System.getProperty("esi.dbtools.get_database_functions_keywords", System.getenv("ESI_DBTOOLS_GET_DATABASE_FUNCTIONS_KEYWORDS")));
    protected static final boolean GET_DATABASE_LIMITATIONS = Boolean.parseBoolean(System.getProperty("esi.dbtools.get_database_limitations", System.getenv("ESI_DBTOOLS_GET_DATABASE_LIMITATIONS")));
    
    /**
     * The connection is supplied by the caller and is never closed here; only the statements and
     * result sets made from it are.
     */
    protected final Connection conn;
    protected final ESIStmt sqlStmt;
    /**
     * Holds the statement made by the latest prepare(); finish() closes it and sets it back to
     * null.
     */
    protected PreparedStatement stmt = null;
    /**
     * Set only by execute() for queries, doQuery and the generated-key helpers; finish() closes it
     * before the statement.
     */
    protected ResultSet rs = null;
    /**
     * Driver arrays created while binding array parameters, kept so finish() can free them once
     * the statement is done. The list is created lazily on the first array that is kept.
     */
    protected List<Array> bindedArrays = null;
    /**
     * Set at the end of a successful prepare() and cleared first thing in finish(); getStatement,
     * execute and the one-shot helpers all check it.
     */
    protected boolean prepared = false;
    
    /**
     * These three settings only apply to the last branch of prepare(), the plain statement that is
     * neither a generated-id, record-set nor call statement.
     */
    public int jdbcQueryFetchType = ResultSet.FETCH_FORWARD;
    public int jdbcQueryResultType = ResultSet.TYPE_FORWARD_ONLY;
    public int jdbcQueryConcurencyType = ResultSet.CONCUR_READ_ONLY;
    /**
     * Column names to return, split from the statement's return names; null when the statement
     * names none.
     */
    public String[] stmtReturn = null;
    /**
     * Replaced in the constructor when the statement gives a positive fetch size; zero or negative
     * keeps the default.
     */
    public int fetchSize = DEFAULT_FETCHSIZE;
    /**
     * Stays -1 until an update records its count or doQueryFetchOne records how many rows the
     * query produced.
     */
    public int lastWorkingRows = -1;    
    
    public ESIStmtBaseExecImpl(ESIStmt sqlStmt, Connection conn)
    {
        this.conn = conn;
        this.sqlStmt = sqlStmt;
        if (sqlStmt.getFetchSize() > 0) 
        {
            fetchSize = sqlStmt.getFetchSize();
        }
        // Splits on commas and trims the spaces around them, so "id , name" gives ["id", "name"];
        // an empty string leaves stmtReturn null.
        if ((sqlStmt.getReturnNames() != null) && (!sqlStmt.getReturnNames().isEmpty()))
        {
            stmtReturn = sqlStmt.getReturnNames().split("\\s*,\\s*");
        }
    }
    
    public ESIStmt getESIStmt()
    {
        return sqlStmt;
    }

    @Override
    public String getProperty(String name)
    {
        return sqlStmt.getProperty(name);
    }
    
    @Override
    public Statement getStatement()
    {
        // The statement exists only between a prepare() and the next finish(), so it is refused
        // outside that window.
        if (!prepared)
        {
            throw new IllegalStateException("Not prepared yet");
        }
        return stmt;
    }

    @Override
    public ResultSet getResultSet()
    {
        // The first check tells a caller who never prepared apart from one whose statement
        // produced no result set, such as an update.
        if (stmt == null)
        {
            throw new IllegalStateException("Must prepared and executed first");
        }
        if (rs == null)
        {
            throw new IllegalStateException("Not a SELECT statement.");
        }
        return rs;
    }
    
    protected void setDebugInfo(String sql, ESIVSet dbgInfo)
    {
        // Debug info is optional; callers pass null when they do not want the statement id and
        // final SQL recorded.
        if (dbgInfo == null) 
        {
            return;
        }
        dbgInfo.putValue("stmtID", sqlStmt.getStmtID());
        dbgInfo.putValue("sqlString", sql);
    }
    
    @Override
    public String[] prepare(ESIVSet params)	throws ESIException, SQLException
    {
        return prepare(params, null, 0, 0);
    }

    @Override
    public String[] prepare(ESIVSet params, ESIVSet dbgInfo)
        throws ESIException, SQLException
    {
        return prepare(params, dbgInfo, 0, 0);
    }
    
    /**
     * Prepares the statement with optional paging and returns the parameter name bound at each
     * placeholder, one entry per position, or null when nothing was bound or params is null.
     */
    @Override
    public String[] prepare(ESIVSet params, ESIVSet dbgInfo, 
                            int resultLimit, int resultOffset)
        throws ESIException, SQLException
    {
        // Releases any earlier statement, result set and bound arrays first, so calling prepare()
        // twice does not leave the first statement open.
        finish();
        Set<String> flag = new HashSet<>();
        // A positive limit adds the "paging" flag, which the flags below and the bind conditions
        // can test; zero or a negative limit means no paging.
        if (resultLimit > 0) 
        {
            flag.add("paging");
        }
        ESIFlag stmtFlags[] = sqlStmt.getFlags();
        if (stmtFlags != null && stmtFlags.length > 0)
        {
            // Flags see the hidden connection details with the caller's parameters copied over
            // them, so a caller value wins when both use the same name. Hidden details are
            // gathered only when the statement has at least one flag.
            ESIVSet hiddenParams = populateHiddenParameters();
            hiddenParams.putAll(params);
            for (ESIFlag f: stmtFlags)
            {
                // Flags may add names to the flag set; that set then picks the SQL text and, in
                // bindParamForStmt, which parameters are bound.
                f.process(hiddenParams, flag, conn);
            }
        }
        String sql;
        // The paging variant of getSQL receives the limit and offset; without a positive limit the
        // offset is ignored.
        if (resultLimit > 0)
        {
            sql = sqlStmt.getSQL(flag, params, resultLimit, resultOffset);
        }
        else
        {
            sql = sqlStmt.getSQL(flag, params);
        }
        if (dbgInfo != null)
        {
            setDebugInfo(sql, dbgInfo);
            if (resultLimit > 0)
            {
                dbgInfo.putValue("resultLimit", String.valueOf(resultLimit));
                dbgInfo.putValue("resultOffset", String.valueOf(resultOffset));
            }
        }
        // The order of the checks matters: a generated-id or record-set result type gets a plain
        // prepared statement even when the statement is also a call, and only the remaining calls
        // use prepareCall.
        if (sqlStmt.getResultType().equals(ESIStmt.RESULT_TYPE.GENERATED_ID))
        {
            stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            // Only the generated key row is read back, so a fetch size of one is enough.
            stmt.setFetchSize(1);
        }
        else if (sqlStmt.getResultType().equals(ESIStmt.RESULT_TYPE.RECORD_SET))
        {
            // Passing the return column names asks the driver to send those columns back as
            // generated keys, which doUpdateReturnRow reads.
            stmt = conn.prepareStatement(sql, stmtReturn);
            stmt.setFetchSize(fetchSize);
        }
        else if (sqlStmt.isCall())
        {
            stmt = conn.prepareCall(sql);
        }
        else
        {
            // Only this branch applies the scroll type, concurrency and fetch direction held in
            // the public fields.
            stmt = conn.prepareStatement(sql, jdbcQueryResultType, jdbcQueryConcurencyType);
            stmt.setFetchSize(fetchSize);
            stmt.setFetchDirection(jdbcQueryFetchType);
        }
        String[] bindNames = null;
        // With no parameters nothing is bound, so even required parameters go unchecked.
        if (params != null) 
        {
            bindNames = bindParamForStmt(flag, params, dbgInfo);
        }
        // Marked prepared only after every bind succeeded; an exception above leaves the executor
        // unprepared with the statement still held until the next finish().
        prepared = true;
        return bindNames;
    }

    /**
     * Collects connection and driver details in layers: connection values always, unless hidden
     * parameters are switched off; driver metadata unless that switch is set; and capabilities,
     * functions and keywords, and limits only when each is switched on.
     */
    @Override
    public ESIVSet populateHiddenParameters() throws SQLException
    {
        if (DONT_GET_HIDDEN_PARAMETERS)
        {
            // An empty set still lets the flags run, with only the caller's parameters visible.
            return new ESIVSet();
        }
        ESIVSet hiddenParams = new ESIVSet();
        hiddenParams.putValue("database_client_info", conn.getClientInfo().toString());
        hiddenParams.putValue("database_schema", conn.getSchema());
        hiddenParams.putValue("database_catalog", conn.getCatalog());
        hiddenParams.putValue("database_autocommit", conn.getAutoCommit());
        hiddenParams.putValue("database_is_read_only", conn.isReadOnly());
        // Maps the JDBC isolation constant to its name; any other value, including
        // TRANSACTION_NONE, is reported as "NONE".
        hiddenParams.putValue("database_transaction_isolation", 
                            conn.getTransactionIsolation() == Connection.TRANSACTION_READ_UNCOMMITTED?"READ_UNCOMMITTED":
                            conn.getTransactionIsolation() == Connection.TRANSACTION_READ_COMMITTED?"READ_COMMITTED":
                            conn.getTransactionIsolation() == Connection.TRANSACTION_REPEATABLE_READ?"REPEATABLE_READ":
                            conn.getTransactionIsolation() == Connection.TRANSACTION_SERIALIZABLE?"SERIALIZABLE":"NONE");
        // Stops after the connection-level values and skips the DatabaseMetaData calls.
        if (DONT_GET_DATABASE_METADATA)
        {
            return hiddenParams;
        }
        DatabaseMetaData databaseMetaData = conn.getMetaData();
        hiddenParams.putValue("database_username", databaseMetaData.getUserName());
        hiddenParams.putValue("database_product_name", databaseMetaData.getDatabaseProductName());
        hiddenParams.putValue("database_product_version", databaseMetaData.getDatabaseProductVersion());
        hiddenParams.putValue("database_major_version", databaseMetaData.getDatabaseMajorVersion());
        hiddenParams.putValue("database_minor_version", databaseMetaData.getDatabaseMinorVersion());
        hiddenParams.putValue("database_driver_name", databaseMetaData.getDriverName());
        hiddenParams.putValue("database_driver_version", databaseMetaData.getDriverVersion());
        hiddenParams.putValue("database_driver_major_version", databaseMetaData.getDriverMajorVersion());
        hiddenParams.putValue("database_driver_minor_version", databaseMetaData.getDriverMinorVersion());
        hiddenParams.putValue("database_jdbc_major_version", databaseMetaData.getJDBCMajorVersion());
        hiddenParams.putValue("database_jdbc_minor_version", databaseMetaData.getJDBCMinorVersion());
        if (GET_DATABASE_CAPABILITIES)
        {
            hiddenParams.putValue("database_identifier_quote_string", databaseMetaData.getIdentifierQuoteString());
            hiddenParams.putValue("database_search_string_escape", databaseMetaData.getSearchStringEscape());
            hiddenParams.putValue("database_supports_full_outer_joins", databaseMetaData.supportsFullOuterJoins());
            hiddenParams.putValue("database_supports_stored_procedures", databaseMetaData.supportsStoredProcedures());
            hiddenParams.putValue("database_supports_transactions", databaseMetaData.supportsTransactions());
            hiddenParams.putValue("database_supports_batch_updates", databaseMetaData.supportsBatchUpdates());
            hiddenParams.putValue("database_supports_stored_functions_using_call_syntax", databaseMetaData.supportsStoredFunctionsUsingCallSyntax());
            hiddenParams.putValue("database_supports_union", databaseMetaData.supportsUnion());
            hiddenParams.putValue("database_supports_union_all", databaseMetaData.supportsUnionAll());
            hiddenParams.putValue("database_supports_alter_table_with_add_column", databaseMetaData.supportsAlterTableWithAddColumn());
            hiddenParams.putValue("database_supports_alter_table_with_drop_column", databaseMetaData.supportsAlterTableWithDropColumn());
            hiddenParams.putValue("database_supports_get_generated_keys", databaseMetaData.supportsGetGeneratedKeys());
            hiddenParams.putValue("database_supports_ansi92_full_sql", databaseMetaData.supportsANSI92FullSQL());
            hiddenParams.putValue("database_supports_ansi92_intermediate_sql", databaseMetaData.supportsANSI92IntermediateSQL());
            hiddenParams.putValue("database_supports_ansi92_entry_level_sql", databaseMetaData.supportsANSI92EntryLevelSQL());
        }
        if (GET_DATABASE_FUNCTIONS_KEYWORDS)
        {
            hiddenParams.putValue("database_sql_keywords", databaseMetaData.getSQLKeywords());
            hiddenParams.putValue("database_string_functions", databaseMetaData.getStringFunctions());
            hiddenParams.putValue("database_system_functions", databaseMetaData.getSystemFunctions());
            hiddenParams.putValue("database_time_date_functions", databaseMetaData.getTimeDateFunctions());
            hiddenParams.putValue("database_numeric_functions", databaseMetaData.getNumericFunctions());
            hiddenParams.putValue("database_extra_name_characters", databaseMetaData.getExtraNameCharacters());
        }
        if (GET_DATABASE_LIMITATIONS)
        {
            hiddenParams.putValue("database_max_connections", databaseMetaData.getMaxConnections());
            hiddenParams.putValue("database_max_columns_in_table", databaseMetaData.getMaxColumnsInTable());
            hiddenParams.putValue("database_max_columns_in_index", databaseMetaData.getMaxColumnsInIndex());
            hiddenParams.putValue("database_max_columns_in_group_by", databaseMetaData.getMaxColumnsInGroupBy());
            hiddenParams.putValue("database_max_columns_in_order_by", databaseMetaData.getMaxColumnsInOrderBy());
            hiddenParams.putValue("database_max_columns_in_select", databaseMetaData.getMaxColumnsInSelect());
            hiddenParams.putValue("database_max_binary_literal_length", databaseMetaData.getMaxBinaryLiteralLength());
            hiddenParams.putValue("database_max_char_literal_length", databaseMetaData.getMaxCharLiteralLength());
            hiddenParams.putValue("database_max_column_name_length", databaseMetaData.getMaxColumnNameLength());
            hiddenParams.putValue("database_max_cursor_name_length", databaseMetaData.getMaxCursorNameLength());
            hiddenParams.putValue("database_max_index_length", databaseMetaData.getMaxIndexLength());
            hiddenParams.putValue("database_max_schema_name_length", databaseMetaData.getMaxSchemaNameLength());
            hiddenParams.putValue("database_max_table_name_length", databaseMetaData.getMaxTableNameLength());
            hiddenParams.putValue("database_max_user_name_length", databaseMetaData.getMaxUserNameLength());
            hiddenParams.putValue("database_max_row_size", databaseMetaData.getMaxRowSize());
            hiddenParams.putValue("database_max_logical_lob_size", databaseMetaData.getMaxLogicalLobSize());
            hiddenParams.putValue("database_max_statement_length", databaseMetaData.getMaxStatementLength());
        }
        return hiddenParams;
    }

    /**
     * Runs a prepared statement. For updates it returns the affected row count; for everything
     * else, and for an update that reports a negative count, it returns 0.
     */
    @Override
    public int execute()	throws ESIException, SQLException
    {
        if (!prepared)
        {
            throw new IllegalStateException("Not prepared");
        }
        if (sqlStmt.isUpdate())
        {
            int rows = stmt.executeUpdate();
            // The raw count is kept before the range check, so a negative driver count is still
            // visible through getLastWorkingRows while the return value falls through to 0.
            lastWorkingRows = rows;
            if (rows >= 0)
            {
                return rows;
            }
        }
        else
        {
            // A non-query may still produce a result set, but it is only captured for query
            // statements, so getResultSet reports "Not a SELECT statement." otherwise.
            stmt.execute();
            if (sqlStmt.isQuery())
            {
                rs = stmt.getResultSet();
            }
        }
        return 0;
    }

    /**
     * Binds one input value at a 1-based position by the parameter's type name. A null reference
     * binds SQL NULL of the matching JDBC type; strings and LOBs bind NULL only for a null value,
     * while every other type also binds NULL for an empty value. The format is applied only to
     * string and nstring.
     */
    static void _bindParamIn(ESIStmt sqlStmt, PreparedStatement stmt, int bindPos, String type, String format, ESIValue bindVal)
        throws ESIException, SQLException
    {
        switch (type)
        {
            case "string":
                // An empty but non-null string value is bound as text, not as NULL, unlike the
                // numeric and date types below.
                if (bindVal == null || bindVal.isNull())
                {
                    stmt.setNull(bindPos, java.sql.Types.VARCHAR);
                }
                else
                {
                    stmt.setString(bindPos, bindVal.toString(format));
                }
                break;
            case "nstring":
                if (bindVal == null || bindVal.isNull())
                {
                    stmt.setNull(bindPos, java.sql.Types.NVARCHAR);
                }
                else
                {
                    stmt.setNString(bindPos, bindVal.toString(format));
                }
                break;
            case "byte":
                if (bindVal == null || bindVal.isEmpty())
                {
                    stmt.setNull(bindPos, java.sql.Types.TINYINT);
                }
                else
                {
                    stmt.setByte(bindPos, bindVal.getByte());
                }
                break;
            case "short":
                if (bindVal == null || bindVal.isEmpty())
                {
                    stmt.setNull(bindPos, java.sql.Types.SMALLINT);
                }
                else
                {
                    stmt.setShort(bindPos, bindVal.getShort());
                }
                break;
            case "int":
                if (bindVal == null || bindVal.isEmpty())
                {
                    stmt.setNull(bindPos, java.sql.Types.INTEGER);
                }
                else
                {
                    stmt.setInt(bindPos, bindVal.getInt());
                }
                break;
            case "long":
                if (bindVal == null || bindVal.isEmpty())
                {
                    stmt.setNull(bindPos, java.sql.Types.BIGINT);
                }
                else
                {
                    stmt.setLong(bindPos, bindVal.getLong());
                }
                break;
            case "decimal":
            case "number":
                if (bindVal == null || bindVal.isEmpty())
                {
                    stmt.setNull(bindPos, java.sql.Types.DECIMAL);
                }
                else
                {
                    stmt.setBigDecimal(bindPos, bindVal.getDecimal());
                }
                break;
            case "float":
                if (bindVal == null || bindVal.isEmpty())
                {
                    stmt.setNull(bindPos, java.sql.Types.FLOAT);
                }
                else
                {
                    stmt.setFloat(bindPos, bindVal.getFloat());
                }
                break;
            case "double":
                if (bindVal == null || bindVal.isEmpty())
                {
                    stmt.setNull(bindPos, java.sql.Types.DOUBLE);
                }
                else
                {
                    stmt.setDouble(bindPos, bindVal.getDouble());
                }
                break;
            case "date":
                if (bindVal == null || bindVal.isEmpty())
                {
                    stmt.setNull(bindPos, java.sql.Types.DATE);
                }
                else
                {
                    stmt.setDate(bindPos, bindVal.getDate());
                }
                break;
            case "time":
                if (bindVal == null || bindVal.isEmpty())
                {
                    stmt.setNull(bindPos, java.sql.Types.TIME);
                }
                else
                {
                    stmt.setTime(bindPos, bindVal.getTime());
                }
                break;
            case "timestamp":
            case "datetime":
                if (bindVal == null || bindVal.isEmpty())
                {
                    stmt.setNull(bindPos, java.sql.Types.TIMESTAMP);
                }
                else
                {
                    stmt.setTimestamp(bindPos, bindVal.getTimestamp());
                }
                break;
            case "boolean":
                if (bindVal == null || bindVal.isEmpty())
                {
                    stmt.setNull(bindPos, java.sql.Types.BOOLEAN);
                }
                else
                {
                    stmt.setBoolean(bindPos, bindVal.getBoolean());
                }
                break;
            case "clob":
            case "blob":
                if (bindVal == null || bindVal.isNull())
                {
                    // The NULL type follows the declared parameter type, not the value's type.
                    stmt.setNull(bindPos, type.equals("clob")?java.sql.Types.CLOB:java.sql.Types.BLOB);
                }
                else
                {
                    // A LOB value asks the statement's own connection to build the driver object;
                    // any other value is bound as plain text without the format.
                    if (bindVal instanceof ESIValueLOB)
                    {
                        if (bindVal.isType("clob"))
                        {
                            stmt.setClob(bindPos, bindVal.getClob(stmt.getConnection()));
                        }
                        else
                        {
                            stmt.setBlob(bindPos, bindVal.getBlob(stmt.getConnection()));
                        }
                    }
                    else
                    {
                        stmt.setString(bindPos, bindVal.toString());
                    }
                }
                break;
            default:
                // Any type name not listed above fails the bind with the statement id in the
                // message.
                throw new ESIException(sqlStmt.getStmtID(), "Un-supported data type "+type);
        }
    }
    
    /**
     * Binds one input parameter at bindPos and returns how many placeholders it used: the list
     * size for a bind list, otherwise 1.
     */
    @SuppressWarnings("null")
    protected int bindParamIn(int bindPos, ESIStmtParam p, ESIValue bindVal)
        throws ESIException, SQLException
    {
        if (p.isArray())
        {
            // A bind list expands into one placeholder per item, each bound by the item's own type
            // with the param's output format. The return value tells the caller how many positions
            // were used; an empty or absent list uses none, as its join then adds no placeholder.
            if (p.isBindList())
            {
                if (bindVal == null)
                {
                    return 0;
                }
                for (int i = 0; i < bindVal.arraySize(); i++)
                {
                    ESIValue v = bindVal.getArrayItem(i);
                    _bindParamIn(sqlStmt, stmt, bindPos+i, v.getType(), p.getOutputFormat(), v);
                }
                return bindVal.arraySize();
            }
            else
            {
                // A null array binds one SQL NULL array, so the placeholder still counts as used.
                if (bindVal == null)
                {
                    stmt.setNull(bindPos, java.sql.Types.ARRAY);
                    return 1;
                }
                if (!bindVal.isArray())
                {
                    throw new ESIException(sqlStmt.getStmtID(), "Value for param "+p.getName()+" must be array type, not "+bindVal.getType());
                }
                Array a = null;
                try
                {
                    // The integer check runs before the number check, so an integer array is
                    // always sent as bigint items even if both checks hold.
                    if (p.isInteger())
                    {
                        // These item type names are passed to createArrayOf unchanged; whether the
                        // driver accepts them depends on the database.
                        final String itemType = "bigint";
                        Long[] b = new Long[bindVal.arraySize()];
                        for (int i = 0; i < b.length; i++)
                        {
                            b[i] = bindVal.getArrayItem(i).getLong();   
                        }
                        a = stmt.getConnection().createArrayOf(itemType, b);
                    }
                    else if (p.isNumber())
                    {
                        final String itemType = "number";
                        BigDecimal[] b = new BigDecimal[bindVal.arraySize()];
                        for (int i = 0; i < b.length; i++)
                        {
                            b[i] = bindVal.getArrayItem(i).getDecimal();   
                        }
                        a = stmt.getConnection().createArrayOf(itemType, b);
                    }
                    else
                    {
                        switch (p.getType())
                        {
                            case "string":
                            case "nstring":
                            {
                                final String itemType;
                                // The string case picks the national character type only when the
                                // declared type is nstring.
                                if (p.isType("nstring"))
                                {
                                    itemType = "nvarchar";
                                }
                                else
                                {
                                    itemType = "varchar";
                                }
                                String[] s = new String[bindVal.arraySize()];
                                for (int i = 0; i < s.length; i++)
                                {
                                    s[i] = bindVal.getArrayItem(i).toString();   
                                }
                                a = stmt.getConnection().createArrayOf(itemType, s);
                                break;
                            }
                            case "date":
                            {
                                final String itemType = "date";
                                Date[] d = new Date[bindVal.arraySize()];
                                for (int i = 0; i < d.length; i++)
                                {
                                    d[i] = bindVal.getArrayItem(i).getDate();   
                                }
                                a = stmt.getConnection().createArrayOf(itemType, d);
                                break;
                            }
                            case "time":
                            {
                                final String itemType = "time";
                                Time[] t = new Time[bindVal.arraySize()];
                                for (int i = 0; i < t.length; i++)
                                {
                                    t[i] = bindVal.getArrayItem(i).getTime();   
                                }
                                a = stmt.getConnection().createArrayOf(itemType, t);
                                break;
                            }
                            case "datetime":
                            case "timestamp":
                            {
                                final String itemType = "timestamp";
                                Timestamp[] ts = new Timestamp[bindVal.arraySize()];
                                for (int i = 0; i < ts.length; i++)
                                {
                                    ts[i] = bindVal.getArrayItem(i).getTimestamp();   
                                }
                                a = stmt.getConnection().createArrayOf(itemType, ts);
                                break;
                            }
                            default:
                                throw new ESIException(sqlStmt.getStmtID(), "Array binding type " + p.getType() + " is not supported!");
                        }
                        
                    }
                }
                finally
                {
                    // The finally block keeps the created array for finish() to free, but only
                    // when the param declares a non-empty array type. If an item conversion throws
                    // before the array exists, nothing is kept.
                    if ((a != null) && (p.getArrayType() != null) && (!p.getArrayType().isEmpty()))
                    {
                        if (bindedArrays == null)
                        {
                            bindedArrays = new LinkedList<>();
                        }
                        bindedArrays.add(a);
                    }
                }
                stmt.setArray(bindPos, a);
                return 1;
            }
        }
        // Scalar params bind with the param's declared type and output format, not the value's own
        // type.
        _bindParamIn(sqlStmt, stmt, bindPos, p.getType(), p.getOutputFormat(), bindVal);
        return 1;
    }
    
    /**
     * This class has no call support, so any statement with an output parameter fails at prepare
     * time here.
     */
    public int bindParamOut(int bindPos, ESIStmtParam p)
        throws SQLException, ESIException
    {
        throw new UnsupportedOperationException("this class do not support call.");
    }
    
    /**
     * Walks the statement's bind names in order and binds each one starting at JDBC position 1,
     * advancing the position by the number of placeholders each bind used. For names [a, ids, b]
     * where ids is a bind list of three items, a binds at 1, ids at 2 to 4 and b at 5, and the
     * result is [a, ids, ids, ids, b]. A skipped param uses no position.
     */
    protected String[] bindParamForStmt(Set<String> flag, ESIVSet params, ESIVSet dbgInfo)
        throws SQLException, ESIException
    {
        String[] pnames = sqlStmt.getBindParamNames();
        if ((pnames == null) || (pnames.length == 0))
        {
            return null;
        }
        int pos = 1;
        ArrayList<String> outList = new ArrayList<>();
        for (String pName:pnames)
        {
            // A param that is both output and input binds both at the same position, and the input
            // count replaces the output count.
            ESIStmtParam p = sqlStmt.getParam(pName);
            int count = 0;
            if (p.isParamOut()) // binding output param
            {
                count = bindParamOut(pos, p);
            }
            // Inputs are bound only when the param's condition holds for the current flags and
            // parameters; otherwise count stays 0 and the name is left out.
            if (p.isParamIn() && p.checkBindCondition(flag, params, null)) // binding input param
            {
                ESIValue bindVal = null;
                boolean doBind = true;
                if (params != null && params.contains(p.getName()))
                {
                    bindVal = params.get(p.getName());
                }
                // A missing or null value falls back in order: the default value, a NULL bind when
                // the param allows it, skipping the bind, and otherwise an error naming the param.
                if ((bindVal == null) || (bindVal.isNull()))
                {
                    if (p.getDefault() != null)
                    {
                        bindVal = p.getDefault(); 
                    }
                    else if (p.isBindNull())
                    {
                        // do nothing. Bind null by default
                    }
                    else if (p.isIgnoreBindOnEmpty())
                    {
                        doBind = false;
                    }
                    else
                    {
                        throw new ESIException(sqlStmt.getStmtID(), "Param '" + p.getName() + "' is null or empty but it is required");
                    }
                }
                else if (bindVal.isEmpty() && p.isIgnoreBindOnEmpty())
                {
                    doBind = false;
                }
                if (doBind)
                {
                    count = bindParamIn(pos, p, bindVal);
                }
            }
            for (int i = 0; i < count; i ++)
            {
                outList.add(p.getName());
            }
            pos += count;
        }
        // A statement whose params were all skipped returns null, the same as one with no params
        // at all.
        if (outList.size() == 0)
        {
            return null;
        }
        String[] list = new String[outList.size()];
        outList.toArray(list);
        if (dbgInfo != null)
        {
            dbgInfo.putValue("bindParams", Arrays.toString(list));
        }
        return list;
    }

    @Override
    public int doUpdate(ESIVSet updateParam) throws ESIException
    {
        return doUpdate(updateParam, null);
    }
    
    /**
     * One-shot update: prepares, runs executeUpdate and returns the count, wrapping each SQL error
     * with the statement id. The statement stays open afterwards, and a second call throws until
     * finish() or close() runs.
     */
    @Override
    public int doUpdate(ESIVSet updateParam, ESIVSet dbgInfo) throws ESIException
    {
        if (prepared)
        {
            throw new IllegalStateException("Prepared already");
        }
        int rows = 0;
        try
        {
            prepare(updateParam, dbgInfo);
        }
        catch (SQLException e)
        {
            throw new ESIException(sqlStmt.getStmtID(), "SQL prepare failed: "+e.getMessage(), e);
        }
        try
        {
            lastWorkingRows = rows = stmt.executeUpdate();
            return rows;
        }
        catch (SQLException e)
        {
            throw new ESIException(sqlStmt.getStmtID(), "SQL executeUpdate failed: "+e.getMessage(), e);
        }
    }
    
    /**
     * Runs an update and returns the first column of the first generated key row, or null when the
     * statement is not a generated-id statement or no key row comes back.
     */
    @Override
    public ESIValue doUpdateReturnID(ESIVSet updateParam, ESIVSet dbgInfo) throws ESIException
    {
        ESIValue id = null;
        if (prepared)
        {
            throw new IllegalStateException("Prepared already");
        }
        try
        {
            prepare(updateParam, dbgInfo);
        }
        catch (SQLException e)
        {
            throw new ESIException(sqlStmt.getStmtID(), "SQL prepare failed: "+e.getMessage(), e);
        }
        try
        {
            lastWorkingRows = stmt.executeUpdate();
            if (sqlStmt.getResultType().equals(ESIStmt.RESULT_TYPE.GENERATED_ID))
            {
                rs = stmt.getGeneratedKeys();
                if (rs != null && rs.next())
                {
                    ResultSetMetaData m = rs.getMetaData();
                    // The column's JDBC type picks how ESIValue reads the key, so numeric and text
                    // keys keep their own types.
                    id = ESIValue.buildValue(rs, m.getColumnType(1), 1);
                    rs.close();
                }
            }
            return id;
        }
        catch (SQLException e)
        {
            throw new ESIException(sqlStmt.getStmtID(), "SQL executeUpdate failed: "+e.getMessage(), e);
        }
    }
    
    /**
     * Runs an update and returns the first generated row as a value set, or null when no row came
     * back or the result type is neither generated-id nor record-set.
     */
    @Override
    public ESIVSet doUpdateReturnRow(ESIVSet updateParam, ESIVSet dbgInfo) throws ESIException
    {
        ESIVSet row = null;
        if (prepared)
        {
            throw new IllegalStateException("Prepared already");
        }
        try
        {
            prepare(updateParam, dbgInfo);
        }
        catch (SQLException e)
        {
            throw new ESIException(sqlStmt.getStmtID(), "SQL prepare failed: "+e.getMessage(), e);
        }
        try
        {
            lastWorkingRows = stmt.executeUpdate();
            if (sqlStmt.getResultType().equals(ESIStmt.RESULT_TYPE.GENERATED_ID) || sqlStmt.getResultType().equals(ESIStmt.RESULT_TYPE.RECORD_SET))
            {
                rs = stmt.getGeneratedKeys();
                if (rs != null && rs.next())
                {
                    // With return names the row holds just those columns; without them, every
                    // column the driver returned is taken.
                    if (stmtReturn != null)
                    {
                        row = ESIVSet.buildFromResultSet(null, rs, stmtReturn);
                    }
                    else
                    {
                        row = ESIVSet.buildFromResultSet(null, rs);
                    }
                    rs.close();
                }
            }
            return row;
        }
        catch (SQLException e)
        {
            throw new ESIException(sqlStmt.getStmtID(), "SQL executeUpdate failed: "+e.getMessage(), e);
        }
    }
    
    @Override
    public ResultSet doQuery(ESIVSet queryParam) throws ESIException
    {
        return doQuery(queryParam, null);
    }    
        
    /**
     * Prepares and runs a query and hands back the live result set, which this executor still
     * owns: finish() or close() closes it along with the statement.
     */
    @Override
    public ResultSet doQuery(ESIVSet queryParam, ESIVSet dbgInfo) throws ESIException
    {
        if (prepared)
        {
            throw new IllegalStateException("Prepared already");
        }
        try
        {
            prepare(queryParam, dbgInfo);
        }
        catch (SQLException e)
        {
            throw new ESIException(sqlStmt.getStmtID(), "SQL prepare failed: "+e.getMessage(), e);
        }
        try
        {
            rs = stmt.executeQuery();
        }
        catch (SQLException e)
        {
            throw new ESIException(sqlStmt.getStmtID(), "SQL executeQuery failed: "+e.getMessage(), e);
        }
        return rs;
    }
    
    /**
     * Reads only the first row, then counts the rest so lastWorkingRows holds the total; a query
     * giving three rows returns row 1 and records 3, and an empty result returns null and records
     * 0.
     */
    @Override
    public ESIVSet doQueryFetchOne(ESIVSet queryParam, ESIVSet dbgInfo) throws ESIException
    {
        rs = doQuery(queryParam, dbgInfo);
        int rows = 0;
        ESIVSet dataset = null;
        if (rs == null)
        {
            return null;
        }
        try
        {
            if (rs.next())
            {
                rows++;
                if (stmtReturn != null)
                {
                    dataset = ESIVSet.buildFromResultSet(null, rs, stmtReturn);
                }
                else
                {
                    dataset = ESIVSet.buildFromResultSet(null, rs);
                }
            }
            while (rs.next())
            {
                rows++;
            }
            lastWorkingRows = rows;
        }
        catch (SQLException e)
        {
            throw new ESIException(sqlStmt.getStmtID(), "ResultSet build failed: "+e.getMessage(), e);
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            rs = null;
        }
        return dataset;
    }
    
    /**
     * Releases everything prepare() made and allows this executor to be prepared again. Close
     * failures are reported only by assertions, which fire when assertions are enabled and are
     * otherwise ignored.
     */
    @Override
    public void finish()
    {
        // Cleared first so the executor counts as unprepared even if closing fails.
        prepared = false;
        if (stmt != null)
        {
            try
            {
                // The result set is closed before its statement.
                if (rs != null)
                {
                    rs.close();
                }
                stmt.close();
            }
            catch (SQLException e)
            {
                assert false:"Close stmt/rs failed: "+e.getMessage();
            }
            stmt = null;
            rs = null;
        }
        if (bindedArrays != null)
        {
            Iterator<Array> i = bindedArrays.iterator();
            while (i.hasNext())
            {
                Array a = i.next();
                try
                {
                    a.free();
                    // An array is removed only after it is freed; one that fails to free stays in
                    // the list and is tried again on the next finish().
                    i.remove();
                }
                catch (SQLException e)
                {
                    assert false:"Free array failed: "+e.getMessage();
                }
            }
        }
    }    
    
    /**
     * Closing is the same as finishing, so a closed executor can still be prepared again.
     */
    @Override
    public void close()
    {
        finish();
    }

    /**
     * Returns the count kept by the last update or fetch-one, or -1 if neither has run yet.
     */
    @Override
    public int getLastWorkingRows()
    {
        return lastWorkingRows;
    }
}
