/*
 * A flag that applies a rule to each named parameter and combines the results by match mode: all,
 * any, or exactly one. A rule that throws ESIException has its stack trace printed and counts as a
 * failed check. Rules that need the database get the connection passed to process, and every rule
 * receives the statement dictionary through initStmtDict.
 */
package vn.zenderix.DBTools;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Set;

public class ESIFlagCombo extends ESIFlag {
	public enum FLAG_MATCH_TYPE {
		COMBO_ANY,
		COMBO_ALL,
		COMBO_ONE
	}
	
	protected final FLAG_MATCH_TYPE match;
	protected final String[] vars;
	protected final ESIRule[] rules;

	ESIFlagCombo(String name, FLAG_MATCH_TYPE match, String[] vars, ESIRule[] rules)  {
		super(name);
		if (vars != null && rules !=null && vars.length != rules.length) throw new IllegalArgumentException("must same length");
		this.match = match;
		this.vars = vars;
		this.rules = rules;
	}

	@Override
	protected boolean checkFlag(ESIVSet params, Set<String> flags, Connection conn) {
		// With three checks giving pass, fail, pass: ANY returns true after the first, ONE returns
		// false at the third when check reaches 2, and ALL ends with 2 of 3 and returns false.
		int check = 0;
		if (vars != null) {
			for(int i=0; i < vars.length;i++)
			{
				ESIValue v = params.get(vars[i]);
				try {
					if (rules[i].isDBRequired() ? rules[i].checkValue(conn, vars[i], v, null) : rules[i].checkValue(v))
					   ++check;
				} catch (ESIException e) {
					e.printStackTrace();
				}
				switch (match) {
					case COMBO_ANY:
						if (check > 0) 
							return true;
						break;
					case COMBO_ONE:
						if (check > 1)
						return false;
						break;
					case COMBO_ALL:
						break;
				}						
			}
		}

		// With no checks at all, ALL is true, while ANY and ONE are false.
		if (match.equals(FLAG_MATCH_TYPE.COMBO_ALL) && (rules == null || check == rules.length))
			return true;
		if (match.equals(FLAG_MATCH_TYPE.COMBO_ONE) && (check == 1))
		    return true;
		
		return false;
	}

	@Override
	void initStmtDict(ESIStmtDict dict) throws ESIException {
		if (rules != null)
			for (ESIRule r : rules)
				r.initStmtDict(dict);
	}

	@Override
	public String toString() {
		return "ESIStmtFlagCombo [match=" + match + ", vars=" + (vars != null ? Arrays.toString(vars) : "") + ", rules="
				+ (rules != null ? Arrays.toString(rules) : "") + "]";
	}
}
