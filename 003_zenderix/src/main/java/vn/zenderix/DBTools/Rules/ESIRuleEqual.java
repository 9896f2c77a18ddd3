/*
 * Rule for "equal" and "not-equal": the configured text is parsed into a typed value, and the
 * input passes when that value equals it, with negative inverting the result.
 */
package vn.zenderix.DBTools.Rules;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIRuleCondition;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueParse;

@ESIRuleCondition(ruleConditionString = {"equal", "not-equal"})
public class ESIRuleEqual extends ESIRule {

    private ESIValue value;

    public ESIRuleEqual(Element elm, boolean negative, String v) throws ESIException {
        super(elm, "equal", negative);
        // The parser is built from the rule's element, so the element controls how the text
        // becomes a typed value.
        ESIValueParse parser = new ESIValueParse(elm);
        this.value = parser.parseValue(v);
    }

    public ESIRuleEqual(boolean negative, ESIValue value) {
        super("equal", negative);
        this.value = value;
    }

    @Override
    public ESIValue getConditionValue() {
        return this.value;
    }

    @Override
    public boolean checkValue(ESIValue v) throws ESIException {
        // A missing condition value makes the comparison false, so a negated rule then passes.
        return this.isNegative ^ (this.value != null && this.value.equals(v));
    }

    @Override
    public boolean checkValue(ESIValue v, ESIVSet dbgInfo) throws ESIException {
        if (dbgInfo != null && this.value != null) {
            // Records the compared value under "to", then lets the base class do the check.
            dbgInfo.putValue("to", this.value);
        }
        return super.checkValue(v, dbgInfo);
    }

    @Override
    public boolean isApplicable() {
        return this.value != null;
    }
}
