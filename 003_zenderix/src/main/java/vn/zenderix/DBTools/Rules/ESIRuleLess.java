/*
 * Implements a comparison rule that is true when an input value is strictly less than a threshold
 * parsed from the rule's element, with the negated form flipping the result to greater-or-equal.
 * The threshold is parsed once in the constructor and reused by each check.
 */
package vn.zenderix.DBTools.Rules;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIRuleCondition;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueParse;

@ESIRuleCondition(
		ruleConditionString = {"less-than", "lt", "less", "ge", "greater-or-equal"})
public class ESIRuleLess extends ESIRule
{
	// Threshold parsed from the rule text; when null, the rule reports itself not applicable and
	// every check fails.
	private ESIValue value;

	public ESIRuleLess(Element elm,
			boolean negative, String v) throws ESIException {
		super(elm, "less-than", negative);
		
		ESIValueParse p = new ESIValueParse(elm);
		value = p.parseValue(v);
	}

	@Override
	public ESIValue getConditionValue() {
		return value;
	}

	@Override
	public boolean checkValue(ESIValue v) throws ESIException {
		// Missing or array values fail outright, before negation is applied, so they also fail the
		// negated greater-or-equal form.
		if (value == null || v == null || v.isArray()) return false;
		// XOR with isNegative turns "less" into "greater-or-equal": with threshold 5 and input 3,
		// compareTo is negative, so the result is true, or false when negated.
		return isNegative ^ (v.compareTo(value) < 0);		
	}

	@Override
	public boolean checkValue(ESIValue v, ESIVSet dbgInfo) throws ESIException {
		// Records the threshold under "than" before delegating, so debug output shows what the
		// input was compared with.
		if (dbgInfo != null && value != null)
		{
			dbgInfo.putValue("than", value);
		}
		return super.checkValue(v, dbgInfo);
	}

	@Override
	public boolean isApplicable() {
		return (value != null);
	}
	

}
