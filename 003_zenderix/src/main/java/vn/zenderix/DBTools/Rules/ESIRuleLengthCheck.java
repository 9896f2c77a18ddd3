/*
 * Rule for "length-between" and "length-not-between". It measures the input's length and passes
 * when that length is within inclusive bounds, with negative inverting the result. Arrays are
 * measured by item count, strings by character count, LOBs by their size and other values by the
 * length of their string form. Null and empty inputs count as length 0.
 */
package vn.zenderix.DBTools.Rules;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIRuleCondition;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueLOB;

@ESIRuleCondition(ruleConditionString = {"length-between", "length-not-between"})
public class ESIRuleLengthCheck extends ESIRule {

    // The defaults apply to any bound the configuration leaves out, so both bounds are inclusive
    // and start at 0 and 65536.
    private int minLength = 0;
    private int maxLength = 65536;

    public ESIRuleLengthCheck(Element elm, boolean negative, String v) throws ESIException {
        super(elm, "length-between", negative);

        try {
            if (v != null) {
                // The text holds "min;max" or "min,max"; for example, "3;10" gives 3 and 10, ",10"
                // keeps min at 0, and "5" keeps max at 65536.
                String[] parts = v.toString().split("\\s*[,;]\\s*");
                if (parts.length > 0 && !parts[0].isEmpty())
                    this.minLength = Integer.parseInt(parts[0]);
                if (parts.length > 1 && !parts[1].isEmpty())
                    this.maxLength = Integer.parseInt(parts[1]);
            }
            else {
                // Without text, the bounds come from the min-length and max-length attributes of
                // the element.
                if (elm.hasAttribute("min-length"))
                    this.minLength = Integer.parseInt(elm.getAttribute("min-length"));
                if (elm.hasAttribute("max-length"))
                    this.maxLength = Integer.parseInt(elm.getAttribute("max-length"));
            }
        } catch (NumberFormatException e) {
            // A non-numeric bound becomes a configuration error instead of an unchecked exception.
            throw new ESIException("min/max length parsing error: " + e.getMessage());
        }
    }

    @Override
    public ESIValue getConditionValue() {
        try {
            // Only the minimum is reported as the condition value; the maximum is not included.
            return ESIValue.buildValue("int", this.minLength);
        } catch (ESIException e) {
            throw new AssertionError();
        }
    }

    @Override
    public boolean checkValue(ESIValue v) throws ESIException {
        return checkValue(v, null);
    }

    @Override
    public boolean checkValue(ESIValue v, ESIVSet dbgInfo) throws ESIException {
        int len = 0;
        if (v == null || v.isEmpty())
            len = 0;
        else if (v.isArray())
            len = v.arraySize();
        else if (v.isType("string") || v.isType("nstring"))
            len = ((String)v.getValue()).length();
        else if (v.isType("clob") || v.isType("blob")) {
            // The LOB size is cast to int, so a size beyond the int range does not keep its value.
            len = (int)((ESIValueLOB)v).getLobSize();
        }
        else {
            len = v.toString().length();
        }
        if (dbgInfo != null)
            dbgInfo.putValue("ruleInputValueLength", String.valueOf(len));
        // For example, with bounds 3 and 10, "abc" has length 3 and passes, while the 11-character
        // "abcdefghijk" fails.
        return this.isNegative ^ (len >= this.minLength && len <= this.maxLength);
    }

    @Override
    public boolean isApplicable() {
        // A null input counts as length 0, so it passes whenever the minimum is 0.
        return true; // including values are null
    }
}
