/*
 * Rule for "empty" and "not-empty": a null input counts as empty, and negative inverts the result.
 */
package vn.zenderix.DBTools.Rules;

import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIRuleCondition;
import vn.zenderix.DBTools.ESIValue;

@ESIRuleCondition(ruleConditionString = {"empty", "not-empty"})
public class ESIRuleIsEmpty extends ESIRule {
    public ESIRuleIsEmpty(boolean negative) {
        super("empty", negative);
    }

    @Override
    public ESIValue getConditionValue() {
        return null;
    }

    @Override
    public boolean checkValue(ESIValue v) {
        // Passes for null or empty input; a negated rule passes only for a non-empty value.
        return this.isNegative ^ (v == null || v.isEmpty());
    }

    @Override
    public boolean isApplicable() {
        return true;
    }
}
