/*
 * Rule for "true" and "false": the input passes when it is truthy, and negative turns the rule
 * into its "false" form.
 */
package vn.zenderix.DBTools.Rules;

import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIRuleCondition;
import vn.zenderix.DBTools.ESIValue;

@ESIRuleCondition(ruleConditionString = {"true", "false"})
public class ESIRuleIsTrue extends ESIRule {

    public ESIRuleIsTrue(boolean negative) {
        super("true", negative);
    }

    @Override
    public ESIValue getConditionValue() {
        return null;
    }

    @Override
    public boolean checkValue(ESIValue v) {
        // A null input is not true, so the negated rule passes for it.
        return this.isNegative ^ (v != null && v.isTrue());
    }

    @Override
    public boolean isApplicable() {
        return true;
    }
}
