/*
 * Builds Oracle SQL text for a configured statement and picks the executor that will run it. When
 * bindAsName is set, getSQL assembles the base SQL plus the flag-selected append chunks rendered
 * by ESIStmtOracleAppend. loadSQLStmtAppend supplies those appends, which is what lets the cast in
 * getSQLByName hold. Otherwise the parent's SQL building is used.
 */
package vn.zenderix.DBTools.Oracle;

import java.sql.Connection;
import java.util.Set;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtAppend;
import vn.zenderix.DBTools.ESIStmtExecutor;
import vn.zenderix.DBTools.ESIVSet;

public class ESIStmtOracle extends ESIStmt {
	public static final String CONF_BIND_AS_NAME = "bindAsName",
			CONF_ARRAY_TYPE = "arrayType";
	protected final String arrayType; /* Cho cac Array Parameter. Chua lam gi */

	public ESIStmtOracle(Element elm) throws ESIException {
		super(elm);
		// Left null when the element has no arrayType attribute.
		if (elm.hasAttribute(CONF_ARRAY_TYPE)) {
			arrayType = elm.getAttribute(CONF_ARRAY_TYPE);
		} else
			arrayType = null;
	}

	@Override
	public String getSQL(Set<String> flag, ESIVSet params, int resultLimit,
			int resultOffset) throws ESIException {
		if (bindAsName)
			return getSQLByName(flag, params, resultLimit, resultOffset);
		return super.getSQL(flag, params, resultLimit, resultOffset);
	}

	public String getSQLByName(Set<String> flag, ESIVSet params,
			int resultLimit, int resultOffset) throws ESIException {
		StringBuilder sb = new StringBuilder(sSQLStatement);
		if (sqlAppends != null) {
			for (ESIStmtAppend append : sqlAppends) {
				// A chunk is used only when every ifFlag is set and the notFlag set is either
				// empty or not wholly set. For example, notFlags {a,b} with flags {a} still
				// includes it. A null chunk, returned when the append rule fails, adds nothing.
				if (flag.containsAll(append.getIfFlagSet())
						&& (append.getNotFlagSet().isEmpty() || !flag
								.containsAll(append.getNotFlagSet()))) {
					String chunk = ((ESIStmtOracleAppend) append).oraGetString(params,
							resultLimit, resultOffset);
					if (chunk != null)
						sb.append(' ').append(chunk);
				}
			}
		}
		return sb.toString();
	}

	@Override
	protected ESIStmtAppend loadSQLStmtAppend(Element ap) throws ESIException {
		return new ESIStmtOracleAppend(ap);
	}

	@Override
	public ESIStmtExecutor createExecutor(Connection conn) throws ESIException {
		ESIStmtExecutor exec = null;
		// Batch is tested before call, so a statement that is both gets the batch executor, which
		// then uses prepareCall itself.
		if (isBatch())
			exec = new ESIStmtOracleBatchExecImpl(this, conn); // executeUpdate
		else if (isCall())
			exec = new ESIStmtOracleCallExecImpl(this, conn);
		else
			exec = new ESIStmtOracleExecImpl(this, conn);
		return exec;
	}
}
