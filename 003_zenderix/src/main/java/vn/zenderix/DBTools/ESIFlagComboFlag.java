/*
 * Extends the combo with conditions on the flag names already in the shared set: each ifFlag
 * counts when present, and each notFlag counts when absent. Because process adds a name only once
 * its flag matches, a reference sees only flags evaluated before this one. The parent combo's rule
 * result and these flag conditions are joined by the same match mode.
 */
package vn.zenderix.DBTools;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Set;

public class ESIFlagComboFlag extends ESIFlagCombo {
	private final String[] ifFlags;
	private final String[] notFlags;
	
		ESIFlagComboFlag(String name, FLAG_MATCH_TYPE match, String[] vars, ESIRule[] rules, String[] ifFlags, String[] notFlags) {
			super(name, match, vars, rules);
			this.ifFlags = ifFlags;
			this.notFlags = notFlags;
		}

		@Override
		protected boolean checkFlag(ESIVSet params, Set<String> flags, Connection conn) {
			// rc is the parent's combined check result; with no checks it is true under ALL and
			// false under ANY and ONE.
			boolean rc = super.checkFlag(params, flags, conn);
			switch (match) {
				// ALL needs the rules to pass, every ifFlag to be present and every notFlag to be
				// absent.
				case COMBO_ALL:
					if (rc) {
						if (ifFlags != null) {

							for (String f : ifFlags) {
								if(!flags.contains(f))
									return false;
							}
						}
						if (notFlags != null) {
							for (String f : notFlags) {
								if(flags.contains(f))
									return false;
							}
						}						
						return true;
					}
					break;
				// ANY is satisfied by the rules, by any ifFlag that is present, or by any notFlag
				// that is absent.
				case COMBO_ANY:
					if (rc) return true;
					if (ifFlags != null) {
						for (String f : ifFlags) {
							if(flags.contains(f))
								return true;
						}
					}
					if (notFlags != null) {
						for (String f : notFlags) {
							if(!flags.contains(f))
								return true;
						}
					}
					break;
				// ONE needs exactly one true condition among the rule result and the flag
				// conditions. For example, with no checks (rc false) and ifFlags {a, b}: if only a
				// is set, check is 1 and the flag matches; if both are set, check is 2 and it
				// fails.
				case COMBO_ONE: {
						int check = 0;
						if (ifFlags != null) {
							for (String f : ifFlags) {
								if (flags.contains(f))
									++check;
							}
						}
						if (notFlags != null) {
							for (String f : notFlags) {
								if (!flags.contains(f))
									++check;
							}
						}
						if ((rc && check==0) || (!rc && check==1))
						   return true;
					}
					break;
			}
			return false;
		}

		@Override
		public String toString() {
			return "ESIStmtFlagComboFlag [match=" + match + ", vars=" + (vars != null ? Arrays.toString(vars) : "")
					+ ", rules=" + (rules != null ? Arrays.toString(rules) : "") + ", ifFlags="
					+ (ifFlags != null ? Arrays.toString(ifFlags) : "") + ", notFlags="
					+ (notFlags != null ? Arrays.toString(notFlags) : "") + "]";
		}

}
