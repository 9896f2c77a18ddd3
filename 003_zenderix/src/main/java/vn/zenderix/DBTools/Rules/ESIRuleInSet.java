/*
 * Rule for "in-set" and "not-in-set". It splits the configured text into a set of strings, and the
 * input passes when its string form is in that set, with negative inverting the result.
 */
package vn.zenderix.DBTools.Rules;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIRuleCondition;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;

@ESIRuleCondition(ruleConditionString = {"in-set", "not-in-set"})
public class ESIRuleInSet extends ESIRule {
    // Holds distinct members; duplicates in the configured text collapse into one entry.
    private HashSet<String> valueSet = new HashSet<>();

    public ESIRuleInSet(Element elm, boolean negative, String v) throws ESIException {
        super(elm, "in-set", negative);

        // Splits on runs of commas or semicolons plus the whitespace around them; for example, "a,
        // b;;c" gives the members a, b and c. A leading separator adds an empty-string member.
        String[] parts = v.toString().split("\\s*[,;]+\\s*");

        valueSet.addAll(Arrays.asList(parts));
    }

    @Override
    public ESIValue getConditionValue() {
        // Rebuilds the set as a string array each call; the item order follows HashSet iteration
        // and is unspecified.
        ESIValueArray array = new ESIValueArray("string");
        this.valueSet.stream().forEach(item -> {
            try {
                array.addArrayValue(item);
            } catch (ESIException e) {
                throw new AssertionError();
            }
        });

        return array.toValue();
    }

    @Override
    public boolean checkValue(ESIValue v) throws ESIException {
        // A null or empty input fails even when the rule is negated.
        if (valueSet == null || v == null || v.isEmpty())
            return false;
        else
            return this.isNegative ^ valueSet.contains(v.toString());
    }

    @Override
    public boolean checkValue(ESIValue v, ESIVSet dbgInfo) throws ESIException {
        if (dbgInfo != null) {
            // Lists the members, joined by commas, under "of-collection" for debugging.
            dbgInfo.putValue("of-collection", this.valueSet.stream().collect(Collectors.joining(",")));
        }
        return super.checkValue(v, dbgInfo);
    }

    @Override
    public boolean isApplicable() {
        return this.valueSet != null;
    }
}
