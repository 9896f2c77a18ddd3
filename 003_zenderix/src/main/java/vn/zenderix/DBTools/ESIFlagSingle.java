/*
 * Decides one flag by reading a single named parameter from the set and testing it with one rule,
 * passing the connection only when the rule reports it needs the database.
 */
package vn.zenderix.DBTools;

import java.sql.Connection;
import java.util.Set;

public class ESIFlagSingle extends ESIFlag
{
	private final String var;
	private final ESIRule	rule;
	ESIFlagSingle(String name, String var, ESIRule rule) {
		super(name);
		this.var	= var;
		this.rule	= rule;
	}
	@Override
	protected boolean checkFlag(ESIVSet params, Set<String> flags, Connection conn)
	{
		ESIValue v = params.get(this.var);
		try {
			// No debug set is passed, and any ESIException from the rule is printed and turned
			// into false, so a failing check never propagates to the caller.
			return rule.isDBRequired() ? rule.checkValue(conn, var, v, null) : rule.checkValue(v);
		} catch (ESIException e) {
			e.printStackTrace();
		}
		return false;
	}
	@Override
	void initStmtDict(ESIStmtDict dict) throws ESIException {
		rule.initStmtDict(dict);
	}
	@Override
	public String toString() {
		return "ESIStmtFlagSingle [var=" + var + ", rule=" + rule + ", flag="+ name + "]";
	}
}
