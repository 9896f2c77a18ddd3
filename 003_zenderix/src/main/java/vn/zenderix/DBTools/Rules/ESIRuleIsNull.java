/*
 * Rule for "null" and "not-null": a missing input or a null value passes, and negative inverts the
 * result.
 */
package vn.zenderix.DBTools.Rules;

import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIRuleCondition;
import vn.zenderix.DBTools.ESIValue;

@ESIRuleCondition(ruleConditionString = {"null", "not-null"})
public class ESIRuleIsNull extends ESIRule {

    public ESIRuleIsNull(boolean negative) {
        super("null", negative);
    }

    @Override
    public ESIValue getConditionValue() {
        return null;
    }

    @Override
    public boolean checkValue(ESIValue v) {
        // A Java null and a value holding null both pass; the negated rule passes only when a
        // non-null value is present.
        return this.isNegative ^ (v == null || v.isNull());
    }

    @Override
    public boolean isApplicable() {
        return true;
    }
}
