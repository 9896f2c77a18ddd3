/*
 * Rule for "contains" and "not-contains": an array input passes when it holds an item equal to the
 * configured string, any other input when its string form contains that text as a substring, and
 * the negative flag inverts the result.
 */
package vn.zenderix.DBTools.Rules;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIRuleCondition;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;

@ESIRuleCondition(ruleConditionString = {"contains", "not-contains"})
public class ESIRuleContains extends ESIRule {
    private final String value;
    private final ESIValue eValue;


    public ESIRuleContains(Element elm, boolean negative, String v)
    {
        super(elm, "contains", negative);
        this.value = v;
        try {
            this.eValue = ESIValue.buildValue("string", v);
        } catch (ESIException e) {
            // Building a string value from the text is not expected to fail, so any failure
            // becomes an AssertionError.
            throw new AssertionError();
        }
    }

    public ESIRuleContains(boolean negative, ESIValue value)
    {
        super("contains", negative);
        this.value = value.toString();
        this.eValue = value;
    }

    @Override
    public ESIValue getConditionValue() {
        return this.eValue;
    }

    @Override
    public boolean checkValue(ESIValue v) throws ESIException {

        // Arrays need a whole-item match, while scalars match on a substring: with condition "ab",
        // the string "abc" passes but the array ["abc"] does not.
        if (v != null && v.isArray())
            return this.isNegative ^ (this.value != null && ESIValueArray.fromValue(v).containsItem(this.value));
        else
            return this.isNegative ^ (this.value != null && v != null && v.toString().contains(this.value));
    }

    @Override
    public boolean isApplicable() {
        return this.value != null;
    }
}
