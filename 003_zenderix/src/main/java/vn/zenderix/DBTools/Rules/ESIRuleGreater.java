/*
 * Rule that passes when the input compares greater than a parsed condition value, with negative
 * inverting the result. The class is also registered under the names "le" and "less-or-equal".
 */
package vn.zenderix.DBTools.Rules;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIRuleCondition;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueParse;

@ESIRuleCondition(ruleConditionString = {"greater-than", "greater", "gt", "le", "less-or-equal"})
public class ESIRuleGreater extends ESIRule {

    private ESIValue value;

    public ESIRuleGreater(Element elm, boolean negative, String v) throws ESIException {
        super(elm, "greater-than", negative);
        ESIValueParse parser = new ESIValueParse(elm);
        this.value = parser.parseValue(v);
    }

    @Override
    public ESIValue getConditionValue() {
        return value;
    }

    @Override
    public boolean checkValue(ESIValue v) throws ESIException {
        // A null condition, a null input or an array returns false even for a negated rule.
        // Otherwise, with condition 3, input 5 gives true, and negated it gives false.
        if (this.value == null || v == null || v.isArray())
            return false;
        else
            return this.isNegative ^ (v.compareTo(value) > 0);
    }

    @Override
    public boolean checkValue(ESIValue v, ESIVSet dbgInfo) throws ESIException {
        if (dbgInfo != null && this.value != null) {
            // Records the bound under "than" before the base class check.
            dbgInfo.putValue("than", this.value);
        }
        return super.checkValue(v, dbgInfo);
    }

    @Override
    public boolean isApplicable() {
        return this.value != null;
    }
}
