/*
 * Renders one optional SQL fragment for Oracle statements, adding an array-expansion mode on top
 * of the parent's paging and plain rendering. ESIStmtOracle.getSQLByName calls oraGetString and
 * skips the fragment when it returns null.
 */
package vn.zenderix.DBTools.Oracle;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmtAppend;
import vn.zenderix.DBTools.ESIVSet;

public class ESIStmtOracleAppend extends ESIStmtAppend {
	public ESIStmtOracleAppend(Element elm) throws ESIException {
		super(elm);
	}

	public String oraGetString(ESIVSet params, int resultLimit,
			int resultOffset) throws ESIException {
		if (appendRule != null
				&& !appendRule.checkValue(params != null ? params
						.get(paramName) : null, null))
			return null;

		if (isPaging()) { /*
						 * Co dung tinh nang Paging, getString() cua lop cha
						 * lam viec nay.
						 */
			return super.getString(params, resultLimit, resultOffset);
		} else if (params != null && joinArray) {
			StringBuilder sb = new StringBuilder((prefixString != null ? prefixString : ""));
			// Each array element gets its own copy of the fragment, with the parameter name plus a
			// 1-based index between the pieces. Pieces {"x = :", ""}, name id, size 2 and
			// separator " OR " give "x = :id1 OR x = :id2". A missing, empty or non-array value
			// yields "" rather than null.
			if (params.contains(paramName) && !params.get(paramName).isEmpty()
					&& params.get(paramName).isArray()) {
				for (int i = 1; i <= params.get(paramName).arraySize(); i++) {
					if (i > 1)
						sb.append(joinSep);
					sb.append(mainString[0]);
					for (int j = 1; j < mainString.length; j++)
						sb.append(paramName).append(i).append(mainString[j]);
				}
				if (postfixString != null)
					sb.append(postfixString);
				return sb.toString();
			} else {
				return "";
			}
		} else {
			return super.getString(params);
		}
	}
}
