/*
 * Implements a rule whose truth comes from running a named SQL statement, either a procedure or
 * function call or a query, with the input value bound as a parameter, and then testing the first
 * result for truth. Construction only reads attributes; initStmtDict must then resolve the
 * statement from a dictionary and check its parameters before the connection-taking checkValue can
 * run. isDBRequired returns true, and the plain checkValue throws, so callers must use the JDBC
 * overload. The negated form inverts the final result.
 */
package vn.zenderix.DBTools.Rules;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIRuleCondition;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtCallableExecutor;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.ESIStmtExecutorFactory;
import vn.zenderix.DBTools.ESIStmtParam;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueParseResultSet;

@ESIRuleCondition(
		ruleConditionString = {"stmt-call", "stmt-call-not"})
public class ESIRuleStmtCall extends ESIRule {
	// Resolved by initStmtDict; it stays null until then, and isApplicable reports false in the
	// meantime.
	private ESIStmt stmt = null;
	private String stmtID = null;
	// When set, this name from the "param" attribute overrides the parameter name the caller
	// passes in.
	private String bindParamName;
	private ESIValueParseResultSet dataParse = null;
	
	public ESIRuleStmtCall(Element elm, boolean negative, String v) throws ESIException {
		super(elm, "stmt-call", negative);
		if (elm.hasAttribute("param"))
		{
			bindParamName = elm.getAttribute("param");
		}
		else
		{
			bindParamName = null;
		}
		if ( !(elm.hasAttribute("stmtID") || elm.hasAttribute("stmtId")) )
		{
			stmtID = null;
		}
		else
		{	
			// Prefers "stmtID" and falls back to "stmtId" when the former is empty; for example,
			// an element with only stmtId="x" yields "x".
			stmtID = elm.getAttribute("stmtID").isEmpty() ? elm.getAttribute("stmtId") : elm.getAttribute("stmtID");
		}		
		dataParse = new ESIValueParseResultSet(elm);

	}

	@Override
	public ESIValue getConditionValue() {
		return null;
	}

	@Override
	public boolean checkValue(ESIValue v) throws ESIException {
		// Always throws, because this rule has no meaning without a database connection.
		throw new ESIException(stmtID, "This rule required to call with JDBC connection!");
	}

	@Override
	public boolean checkValue(Connection jdbc, String paramName, ESIValue v, ESIVSet dbgInfo) throws ESIException {
		boolean retval = false;
		try 
		{
			// Debug entries are written before the connection check, so they show the inputs even
			// when the call then fails.
			if (dbgInfo != null) {
				dbgInfo.putValue("ruleClassName", this.getClass().getSimpleName());
				dbgInfo.putValue("ruleNegative", ESIValue.buildValue("boolean", String.valueOf(isNegative)));
				dbgInfo.putValue("ruleStmtParam", bindParamName != null ? bindParamName : paramName);
				if (v != null)
				{
					dbgInfo.putValue("input", v);
				}
				else
				{
					dbgInfo.putValue("input", ESIValue.buildNULLValue("string"));
				}
			}
			// A closed or missing connection is an error, not a false result.
			if (jdbc == null || jdbc.isClosed())
			{
				throw new ESIException(stmtID, "JDBC Connection must be valid!");
			}
			ESIVSet params = new ESIVSet();
			if (bindParamName != null)
			{
				// A null input is simply not bound, so the statement runs with that parameter left
				// unset.
				if (v != null) params.putValue(bindParamName, v);
			}
			else
			{
				// Without a "param" attribute the caller's name is mandatory and is checked here
				// at call time, because initStmtDict only checks the attribute name.
				if (paramName == null || paramName.isEmpty())
				{
					throw new ESIException("StmtCall Rule required 'param' attribute or param name in call parameter");
				}
				else
				{
					if (v != null) params.putValue(paramName, v);
					ESIStmtParam p = stmt.getParam(paramName);
					if (p == null || !p.isParamIn())
					{
						throw new ESIException("stmt " + stmtID + " does not define param name '" + paramName + "' or it is not input param!");								
					}
				}
			}
			ESIValue ret = null;
			if (stmt.isCall())
			{
				try (ESIStmtCallableExecutor callExec = ESIStmtExecutorFactory.createCallableExecutor(stmt, jdbc))
				{
					ESIVSet vs = callExec.callProc(params, dbgInfo);
					if (vs != null)
					{
						ret = dataParse.getValue(vs);
					}					
				}				
			}
			else if (stmt.isQuery())
			{
				try (ESIStmtQueryExecutor queryExec = ESIStmtExecutorFactory.createQueryExecutor(stmt, jdbc))
				{
					// Query path: only the first row is read, and only if the result has at least
					// one column; any later rows are ignored.
					ResultSet rs = queryExec.doQuery(params, dbgInfo);
					//read one row
					if (rs != null)
					{
						if (rs.getMetaData().getColumnCount() >= 1)
						{
							if (rs.next())
							{
								ret = dataParse.getValue(rs);
							}
						}
						rs.close();
					}					
				}				
			}
			if (dbgInfo != null)
			{
				if (ret != null)
				{
					dbgInfo.putValue("resultData", ret);
				}
				else
				{
					dbgInfo.putValue("resultData", ESIValue.buildNULLValue("string"));					
				}
			}			
			if (ret != null && ret.isTrue())
			{
				retval = true;
			}
		}
		catch (SQLException e) 
		{
			// SQL errors are wrapped with the statement id so the failing rule can be identified.
			throw new ESIException(stmtID, "SQLException:" + e.getMessage());
		}
		return isNegative ^ retval;		
	}

	@Override
	public boolean isApplicable() {
		return (stmt != null);
	}

	@Override
	public boolean isDBRequired()
	{
		return true;
	}
	
	@Override
	public void initStmtDict(ESIStmtDict dict) throws ESIException {
		if (dict == null)
		{
			throw new ESIException("dict must not be null");
		}
		stmt = dict.getSQLStmt(this.stmtID);
		if (stmt == null)
		{
			throw new ESIException("SQLStmt id=\"" + this.stmtID + "\" is not defined yet!");
		}
		if (stmt.isUpdate())
		{
			throw new ESIException("SQLStmt id=\"" + this.stmtID + "\" must be a query or a function/store procedure call, it is not an update!");			
		}
		if (bindParamName != null)
		{
			ESIStmtParam p = stmt.getParam(bindParamName);
			if (p == null || !p.isParamIn())
			{
				throw new ESIException("SQLStmt id=\"" + this.stmtID + "\" does not define bind param name " + bindParamName + " or it is not input param!");								
			}
		}

	}

}
