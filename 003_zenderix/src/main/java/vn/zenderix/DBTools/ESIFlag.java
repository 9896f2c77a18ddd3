/*
 * Base for named flags. process runs the subclass's checkFlag on the request parameters and, on a
 * match, adds the flag's name to the shared flag set, where later flags can read it.
 */
package vn.zenderix.DBTools;

import java.sql.Connection;
import java.util.Set;

public abstract class ESIFlag {
	protected final String name;
	ESIFlag(String name)
	{
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public final boolean process(ESIVSet params, Set<String> flags) {
		// Passes a null connection, so any database rule receives null.
		return process(params, flags, null);
	}

	/**
	 * Rules that need the database (stmt-call) are checked on conn.
	 */
	public final boolean process(ESIVSet params, Set<String> flags, Connection conn) {
		boolean matched = checkFlag(params, flags, conn);
		if (matched) flags.add(name);
		return matched;
	}

	protected abstract boolean checkFlag(ESIVSet params, Set<String> flags, Connection conn);

	void initStmtDict(ESIStmtDict dict) throws ESIException {}
}
