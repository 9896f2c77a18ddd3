/*
 * Runs stored-procedure calls through a JDBC CallableStatement. OUT parameters are registered with
 * a JDBC type chosen from the parameter's type name, the call is executed, and the OUT values are
 * read back and wrapped as ESIValue objects. The static helpers take the statement definition and
 * the CallableStatement as arguments, so they work without an executor instance. The instance
 * methods cast the inherited stmt field and delegate to them. callProc ties the steps together in
 * order: prepare, execute, then read each OUT parameter by its bind position.
 */
package vn.zenderix.DBTools;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Statement Callable Executor, for running stored proc
 *
 */
public class ESIStmtCallableExecImpl extends ESIStmtBaseExecImpl implements ESIStmtCallableExecutor {
    /**
     * Constructor with ESIStmt
     *
     * @param sql ESIStmt base on its ID or from direct SQL String
     * @param conn JDBC Connection, with proper prepare statement
     */
    public ESIStmtCallableExecImpl(ESIStmt sql, Connection conn) {
        super(sql, conn);
    }

    /**
     * Works only once stmt holds a CallableStatement, because the cast otherwise throws
     * ClassCastException.
     */
    @Override
    public int bindParamOut(int bindPos, ESIStmtParam param) throws SQLException,ESIException {
        return ESIStmtCallableExecImpl._bindParamOut(sqlStmt, (CallableStatement)stmt, bindPos, param);
    }

    /**
     * Maps the parameter's type name to a java.sql.Types constant and registers that position as
     * OUT, returning 1 on success; an unknown type name raises an ESIException, which passes
     * through the SQLException catch untouched.
     */
    public static int _bindParamOut(ESIStmt sqlStmt,CallableStatement stmt,int bindPos,ESIStmtParam param) throws SQLException,ESIException {
        // Only call-type statements can have OUT parameters, so plain statements fail here before
        // any JDBC call is made.
        if(!sqlStmt.isCall())
            throw new ESIException(bindPos, "Param Out Direction only supported by Callable Statement!");
        try {
            // A registered OUT slot has a single scalar JDBC type, so parameters flagged as array
            // or bind list are rejected.
            if(param.isArray() || param.isBindList())
                throw new ESIException(bindPos,"Param InOut Direction can not be isArray = true or bindList=true!");
            switch (param.getType()) {
                case "string":
                    stmt.registerOutParameter(bindPos, Types.VARCHAR);
                    break;
                case "nstring":
                    stmt.registerOutParameter(bindPos, Types.NVARCHAR);
                    break;
                case "byte":
                    stmt.registerOutParameter(bindPos, Types.TINYINT);
                    break;
                case "short":
                    stmt.registerOutParameter(bindPos, Types.SMALLINT);
                    break;
                case "int":
                    stmt.registerOutParameter(bindPos, Types.INTEGER);
                    break;
                case "long":
                    stmt.registerOutParameter(bindPos, Types.BIGINT);
                    break;
                // Both names map to DECIMAL, matching the readers below, which return a BigDecimal
                // for either name.
                case "decimal":
                case "number":
                    stmt.registerOutParameter(bindPos, Types.DECIMAL);
                    break;
                case "float"  :
                    stmt.registerOutParameter(bindPos, Types.FLOAT);
                    break;
                case "double" :
                    stmt.registerOutParameter(bindPos, Types.DOUBLE);
                    break;
                case "date"   :
                    stmt.registerOutParameter(bindPos, Types.DATE);
                    break;
                case "time"   :
                    stmt.registerOutParameter(bindPos, Types.TIME);
                    break;
                // The readers pair datetime and timestamp the same way, so both names register and
                // read as TIMESTAMP.
                case "datetime"   :
                case "timestamp"   :
                    stmt.registerOutParameter(bindPos, Types.TIMESTAMP);
                    break;
                case "boolean":
                    stmt.registerOutParameter(bindPos, Types.BOOLEAN);
                    break;
                case "clob":
                    stmt.registerOutParameter(bindPos, Types.CLOB);
                    break;
                case "blob":
                    stmt.registerOutParameter(bindPos, Types.BLOB);
                    break;
                default:
                    throw new ESIException(sqlStmt.getStmtID(),"Un-supported data type "+param.getType());
            }
            return 1;
        } catch (SQLException e) {
            throw new ESIException(sqlStmt.getStmtID(), "SQL registerParamOut error: "+ e.getMessage(), e);
        }
    }

    /**
     * Reads the OUT value at bindPos after execution and picks the getter by type name. When type
     * is null or empty, the name is derived from the driver's parameter metadata, and null is
     * returned if the driver gives no metadata.
     */
    public static ESIValue _getParamOut(ESIStmt sqlStmt,CallableStatement stmt,int bindPos,String type) throws ESIException {
        try {
            Object v;
            if(type==null || type.isEmpty()) {
                ParameterMetaData pMeta = stmt.getParameterMetaData();
                if(pMeta==null) return null;
                // Whatever name getTypeFromSQLTypes returns for the position's JDBC type then
                // drives the switch below, exactly as a declared type would.
                type = ESIValue.getTypeFromSQLTypes(pMeta.getParameterType(bindPos));
            }
            switch (type) {
                case "string":
                    v = stmt.getString(bindPos);
                    break;
                case "nstring":
                    v = stmt.getNString(bindPos);
                    break;
                case "byte":
                    v = stmt.getByte(bindPos);
                    break;
                case "short":
                    v = stmt.getShort(bindPos);
                    break;
                case "int":
                    v = stmt.getInt(bindPos);
                    break;
                case "long":
                    v = stmt.getLong(bindPos);
                    break;
                case "decimal":
                case "number":
                    v = stmt.getBigDecimal(bindPos);
                    break;
                case "float"  :
                    v = stmt.getFloat(bindPos);
                    break;
                case "double" :
                    v = stmt.getDouble(bindPos);
                    break;
                case "date"   :
                    v = stmt.getDate(bindPos);
                    break;
                case "time"   :
                    v = stmt.getTime(bindPos);
                    break;
                case "datetime"   :
                case "timestamp"   :
                    v = stmt.getTimestamp(bindPos);
                    break;
                case "boolean":
                    v = stmt.getBoolean(bindPos);
                    break;
                case "clob":
                    // LOB contents are loaded into an ESIValueLOB right away, and that object is
                    // returned as is further down instead of being wrapped again.
                    v = ESIValueLOB.loadLOB(stmt.getClob(bindPos));
                    break;
                case "blob":
                    v = ESIValueLOB.loadLOB(stmt.getBlob(bindPos));
                    break;
                default:
                    throw new ESIException(sqlStmt.getStmtID(),"Un-supported data type "+type);
            }
            // Primitive getters such as getInt return 0 for SQL NULL, so wasNull is the only way
            // to tell a real zero from NULL. It refers to the last getter called, so it must stay
            // directly after the switch.
            if(stmt.wasNull()) return ESIValueNULL.buildNULLValue(type);
            if(v instanceof ESIValueLOB) return (ESIValue)v;
            // Every other value is wrapped with its type name, for example "int" together with the
            // Integer boxed from getInt.
            return ESIValue.newInstance(type, v);
        } catch (SQLException e) {
            throw new ESIException(sqlStmt.getStmtID(), "SQL getParamOuy error: "+ e.getMessage(), e);
        }
    }

    /**
     * Same reading logic as the positional version, but the driver is asked by parameter name.
     */
    public static ESIValue _getParamOut(ESIStmt sqlStmt,CallableStatement stmt,String name,String type) throws ESIException {
        try {
            Object v;
            // Driver parameter metadata is indexed by position only, so a missing type cannot be
            // derived for a lookup by name.
            if(type==null || type.isEmpty()) {
                throw new ESIException(sqlStmt.getStmtID(),"This proc required type");
            }
            switch (type) {
                case "string":
                    v = stmt.getString(name);
                    break;
                case "nstring":
                    v = stmt.getNString(name);
                    break;
                case "byte":
                    v = stmt.getByte(name);
                    break;
                case "short":
                    v = stmt.getShort(name);
                    break;
                case "int":
                    v = stmt.getInt(name);
                    break;
                case "long":
                    v = stmt.getLong(name);
                    break;
                case "decimal":
                case "number":
                    v = stmt.getBigDecimal(name);
                    break;
                case "float"  :
                    v = stmt.getFloat(name);
                    break;
                case "double" :
                    v = stmt.getDouble(name);
                    break;
                case "date"   :
                    v = stmt.getDate(name);
                    break;
                case "time"   :
                    v = stmt.getTime(name);
                    break;
                case "datetime"   :
                case "timestamp"   :
                    v = stmt.getTimestamp(name);
                    break;
                case "boolean":
                    v = stmt.getBoolean(name);
                    break;
                case "clob":
                    v = ESIValueLOB.loadLOB(stmt.getClob(name));
                    break;
                case "blob":
                    v = ESIValueLOB.loadLOB(stmt.getBlob(name));
                    break;
                default:
                    throw new ESIException(sqlStmt.getStmtID(),"Un-supported data type "+type);
            }
            if(stmt.wasNull()) return ESIValueNULL.buildNULLValue(type);
            if(v instanceof ESIValueLOB) return (ESIValue)v;
            return ESIValue.newInstance(type, v);
        } catch (SQLException e) {
            throw new ESIException(sqlStmt.getStmtID(), "SQL getParamOut by name error: "+ e.getMessage(), e);
        }
    }

    /**
     * The name is checked against the statement's declared parameters first, so an unknown name
     * gives a clear error instead of a driver error; the driver is then queried with the
     * parameter's stored name and type.
     */
    public ESIValue getParamOut(String name) throws SQLException,ESIException  {
        if(!sqlStmt.hasParamName(name))
            throw new ESIException(sqlStmt.getStmtID(), "Param "+name+" is unknown for output!" );
        ESIStmtParam param = sqlStmt.getParam(name);
        // A declared parameter that is not OUT, or for which getParam returns null, is rejected.
        if(param!=null && param.isParamOut())
            return _getParamOut(sqlStmt,(CallableStatement)stmt,sqlStmt.getParam(name).getName(),sqlStmt.getParam(name).getType());
        else throw new ESIException(sqlStmt.getStmtID(), "Invalid param "+name );
    }

    /**
     * The bind position selects the parameter definition through getBindParam, and only OUT
     * parameters are read.
     */
    public ESIValue getParamOut(int bindPos) throws SQLException,ESIException {
        ESIStmtParam param = sqlStmt.getBindParam(bindPos);
        if(param!=null && param.isParamOut())
            return _getParamOut(sqlStmt,(CallableStatement)stmt,bindPos,param.getType());
        else throw new ESIException(sqlStmt.getStmtID(), "Invalid param pos "+bindPos );
    }

    @Override
    public ESIVSet callProc(ESIVSet callParam) throws ESIException {
        return callProc(callParam,null);
    }

    /**
     * Runs one complete call. prepare returns the parameter names in bind order, execute runs the
     * statement, and the OUT values are then collected into a new set keyed by parameter name.
     */
    @Override
    public ESIVSet callProc(ESIVSet callParam,ESIVSet dbgInfo) throws ESIException {
        // A second callProc on an executor that is already prepared is refused here.
        if(prepared) throw new IllegalStateException("Prepared already");
        String[] bindList = null;
        try {
            // Prepare failures and execute failures are wrapped separately, so the message shows
            // which step failed.
            bindList = prepare(callParam,dbgInfo);
        } catch (SQLException e) {
            throw new ESIException(sqlStmt.getStmtID(), "SQL prepare failed: "+e.getMessage(), e);
        }
        try {
            execute();
        } catch (SQLException e) {
            throw new ESIException(sqlStmt.getStmtID(), "SQL call failed: "+e.getMessage(), e);
        }
        ESIVSet vs = new ESIVSet();
        // i is the 1-based JDBC position. It is incremented before any skip, so it stays aligned
        // with bindList even when names repeat.
        int i=0;
        if(bindList!=null && bindList.length>0) {
            for (String k : bindList) {
                i++;
                // A name bound at several positions is read only once. Example: with bindList
                // {"x","y","x"} and x an OUT parameter, x is read at position 1, y is read at 2 if
                // it is OUT, and position 3 is skipped.
                if (vs.contains(k)) continue;
                ESIStmtParam param = sqlStmt.getParam(k);
                // IN-only parameters are left out of the returned set.
                if (param.isParamOut()) {
                    ESIValue v = _getParamOut(sqlStmt,(CallableStatement)stmt,i,param.getType());
                    assert v != null;
                    vs.putValue(k, v);
                }
            }
        }
        return vs;
    }
}
