/*
 * Rule for "type" and "not-type". It keeps the wanted type as a typed null value. An input passes
 * on an exact match of type and array-ness. Otherwise it passes when it is in the same family as
 * the wanted type: strings, integers, numbers, or datetime and timestamp. Negative inverts the
 * result.
 */
package vn.zenderix.DBTools.Rules;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIBaseType;
import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIRuleCondition;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;

@ESIRuleCondition(ruleConditionString = {"type", "not-type"})
public class ESIRuleIsType extends ESIRule {

    private ESIBaseType type;

    public ESIRuleIsType(Element elm, boolean negative, String v) throws ESIException {
        super(elm, "type", negative);
        // Stores a null value of the named type only as a type carrier; array-ness comes from the
        // type name.
        this.type = ESIValue.buildNULLValue(v, ESIBaseType.isArray(v));
    }

    public ESIRuleIsType(boolean negative, String type) {
        super("type", negative);
        this.type = ESIValue.buildNULLValue(type, ESIBaseType.isArray(type));
    }

    @Override
    public ESIValue getConditionValue() {
        // An array type is reported as an empty array of its element type, a scalar type as a null
        // value of that type.
        if (this.type.isArray())
            return new ESIValueArray(this.type.getType()).toValue();
        else
            return ESIValue.buildNULLValue(type.getType());
    }

    @Override
    public boolean checkValue(ESIValue v) throws ESIException {

        // A null input fails even for a negated rule.
        if (v == null)
            return false;

        // An exact match needs the same type, both arrays or both scalars. Other values fall
        // through to the family checks below.
        boolean sameType = (this.type.isArray() == v.isArray()) && v.getType().equals(this.type.getType());

        // The family checks run in order, and each one that applies overwrites sameType, so a
        // later matching family decides the result over an earlier one.
        if (!sameType) {

            // string, nstring
            if (this.type.isType("string") || this.type.isType("nstring")) {
                sameType = v.isType("string") || v.isType("nstring");
            }

            // integers
            if (this.type.isInteger()) {
                sameType = v.isInteger();
            }

            // numbers
            if (this.type.isNumber()) {
                sameType = v.isNumber();
            }

            // datetime, timestamp
            if (this.type.isType("datetime") || this.type.isType("timestamp")) {
                sameType = v.isType("datetime") || v.isType("timestamp");
            }
        }

        return this.isNegative ^ (sameType);
    }

    @Override
    public boolean checkValue(ESIValue v, ESIVSet dbgInfo) throws ESIException {
        if (dbgInfo != null && this.type != null) {
            // Records the wanted type name under "ruleCheckType" before the base class check.
            dbgInfo.putValue("ruleCheckType", this.type.getType());
        }
        return super.checkValue(v, dbgInfo);
    }

    @Override
    public boolean isApplicable() {
        return this.type != null;
    }
}
