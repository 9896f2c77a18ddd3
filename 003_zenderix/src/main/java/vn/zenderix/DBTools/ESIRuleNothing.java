/*
 * Rule for the "nothing" condition: every value passes, it always reports itself applicable, and
 * it has no condition value.
 */
package vn.zenderix.DBTools;

@ESIRuleCondition(ruleConditionString = "nothing")
public class ESIRuleNothing extends ESIRule
{
	public ESIRuleNothing()
	{
		super("nothing", false);
	}
	@Override
	public boolean checkValue(ESIValue v)
	{
		return true;
	}

	@Override
	public boolean isApplicable() {
		return true;
	}
	@Override
	public ESIValue getConditionValue() {
		return null;
	}

}
