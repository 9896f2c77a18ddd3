/*
 * Base class for value-checking rules and the factory that builds them from XML elements.
 * buildRuleFromXML takes the condition from the is, isNot or is-not attribute, treats either
 * negating attribute as negation, and takes the operand from to or value. It then either loads the
 * class named by className, which must carry ESIRuleCondition listing that condition, or maps the
 * condition through buildFromCondition. Subclasses supply checkValue. The debug overload records
 * the rule and its input before delegating, and the database overload returns true by default.
 */
package vn.zenderix.DBTools;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.Rules.ESIRuleContains;
import vn.zenderix.DBTools.Rules.ESIRuleEqual;
import vn.zenderix.DBTools.Rules.ESIRuleGreater;
import vn.zenderix.DBTools.Rules.ESIRuleInSet;
import vn.zenderix.DBTools.Rules.ESIRuleIsEmpty;
import vn.zenderix.DBTools.Rules.ESIRuleIsNull;
import vn.zenderix.DBTools.Rules.ESIRuleIsTrue;
import vn.zenderix.DBTools.Rules.ESIRuleIsType;
import vn.zenderix.DBTools.Rules.ESIRuleLengthCheck;
import vn.zenderix.DBTools.Rules.ESIRuleLess;
import vn.zenderix.DBTools.Rules.ESIRuleRegExpMatch;
import vn.zenderix.DBTools.Rules.ESIRuleStmtCall;

@ESIRuleCondition(ruleConditionString = "abstract")
public abstract class ESIRule
{
	/**
	 * Shared instances for conditions that take no operand; buildFromCondition hands these out, so
	 * a negated form picks the opposite instance instead of creating a new rule.
	 */
	public static final ESIRule RULE_NOTHING = new ESIRuleNothing();
	public static final ESIRule RULE_EMPTY = new ESIRuleIsEmpty(false);
	public static final ESIRule RULE_NOT_EMPTY = new ESIRuleIsEmpty(true);
	public static final ESIRule RULE_TRUE = new ESIRuleIsTrue(false);
	public static final ESIRule RULE_FALSE = new ESIRuleIsTrue(true);
	public static final ESIRule RULE_NULL = new ESIRuleIsNull(false);
	public static final ESIRule RULE_NOT_NULL = new ESIRuleIsNull(true);
	protected final String ruleName;
	protected final boolean isNegative;
	public ESIRule(String ruleName, boolean isNegative)
	{
		this.ruleName = ruleName;
		this.isNegative = isNegative;
	}
	/**
	 * Rule classes loaded by className are instantiated through a public constructor with this
	 * same (Element, String, boolean) parameter list.
	 */
	protected ESIRule(Element elm, String ruleName, boolean isNegative)
	{
		this.ruleName = ruleName;
		this.isNegative = isNegative;
	}
	public static ESIRule buildRuleFromXML(Element elm) throws ESIException
	{
		ESIRule result = null;
		// Example: isNot="empty" gives condition "empty" with negative true, which resolves to
		// RULE_NOT_EMPTY.
		boolean negative = elm.hasAttribute("isNot") || elm.hasAttribute("is-not");
		// With neither is nor a negating attribute present, no rule is built and null is returned
		// without error.
		if (elm.hasAttribute("is") || negative) {
			// The is attribute wins over isNot, and isNot wins over is-not; when is and isNot are
			// both present, the condition comes from is but the rule is still negated.
			String condition = elm.hasAttribute("is") ? elm.getAttribute("is") : (elm.hasAttribute("isNot") ? elm.getAttribute("isNot") : elm.getAttribute("is-not"));
			String v = null;
			if (elm.hasAttribute("to") || elm.hasAttribute("value"))
				v = elm.hasAttribute("to") ? elm.getAttribute("to") : elm.getAttribute("value");
			if (elm.hasAttribute("className")) {
				String className = elm.getAttribute("className");
				Class<?> ruleClass = null;
				try {
					ruleClass = ESIRule.class.getClassLoader().loadClass(className);
				} catch (ClassNotFoundException e1) {
					e1.printStackTrace();
					throw new ESIException("Class '" + className + "' is not found: " + e1.getMessage());
				}
				try {
					if (!ruleClass.isAnnotationPresent(ESIRuleCondition.class)) {
						throw new ESIException("Class '" + className + "' not define ruleConditionString annotations");
					}
					ESIRuleCondition cond = ruleClass.getAnnotation(ESIRuleCondition.class);
					boolean checkOk = false;
					StringBuilder accepted = new StringBuilder();
					int i = 0;
					// Collects the accepted strings for the error message while looking for an
					// exact match.
					for (String cs : cond.ruleConditionString()) {
						if (i > 0)
							accepted.append(", ");
						accepted.append("'");
						accepted.append(cs);
						accepted.append("'");
						i ++;
						if (cs.equals(condition)) {
							checkOk	= true;
						}
					}
					if (!checkOk) {
						throw new ESIException("Class '" + className + "' is not for condition '"+ condition +"', it's only for "+ accepted.toString());
					}
					// Any reflection failure, including a missing constructor, is rethrown as an
					// ESIException.
					result = (ESIRule) ruleClass.getConstructor(Element.class, String.class, boolean.class).newInstance(elm, condition, negative);
				} catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException
						| NoSuchMethodException | InvocationTargetException e) {
					throw new ESIException(e.getClass().getSimpleName(), "Class load error: " + e.getMessage());
				}
			} else {
				// A null result means the condition string is not known to buildFromCondition.
				result = buildFromCondition(elm, negative, condition, v);
				if (result == null) {
					if (!elm.hasAttribute("className")) {
						throw new ESIException("condition '" + condition + "' is unknown");
					}
				}
			}
		}
		return result;
	}
	public static ESIRule buildFromCondition(Element elm, boolean negative, String condition, String v) throws ESIException
	{
		ESIRule result = null;
		// Several names are aliases. "le" is built as a negated greater rule and "ge" as a negated
		// less rule. Each "not-" form flips negative, so isNot="not-equal" yields a plain equal
		// rule.
		switch (condition) {
		case "contains":
			result = new ESIRuleContains(elm, negative, v);
			break;
		case "empty":
			result = negative ? RULE_NOT_EMPTY : RULE_EMPTY;
			break;
		case "equal":
			result = new ESIRuleEqual(elm, negative, v);
			break;
		case "false":
			result = negative ? RULE_TRUE : RULE_FALSE;
			break;
		case "greater":
		case "greater-than":
		case "gt":
			result = new ESIRuleGreater(elm, negative, v);
			break;
		case "in-set":
			result = new ESIRuleInSet(elm, negative, v);
			break;
		case "le":
		case "less-or-equal":
			result = new ESIRuleGreater(elm, !negative, v);
			break;
		case "length-between":
			result = new ESIRuleLengthCheck(elm, negative, v);
			break;
		case "less":
		case "less-than":
		case "lt":
			result = new ESIRuleLess(elm, negative, v);
			break;
		case "ge":
		case "greater-or-equal":
			result = new ESIRuleLess(elm, !negative, v);
			break;
		case "match":
			result = new ESIRuleRegExpMatch(elm, negative, v);
			break;
		case "not-contains":
			result = new ESIRuleContains(elm, !negative, v);
			break;
		case "not-empty":
			result = negative ? RULE_EMPTY : RULE_NOT_EMPTY;
			break;
		case "not-equal":
			result = new ESIRuleEqual(elm, !negative, v);
			break;
		case "not-in-set":
			result = new ESIRuleInSet(elm, !negative, v);
			break;
		case "not-match":
			result = new ESIRuleRegExpMatch(elm, !negative, v);
			break;
		case "not-null":
			result = negative ? RULE_NULL : RULE_NOT_NULL;
			break;
		case "null":
			result = negative ? RULE_NOT_NULL : RULE_NULL;
			break;
		case "true":
			result = negative ? RULE_FALSE : RULE_TRUE;
			break;
		case "length-not-between":
			result = new ESIRuleLengthCheck(elm, !negative, v);
			break;
		case "stmt-call":
			result = new ESIRuleStmtCall(elm, negative, v);
			break;
		case "stmt-call-not":
			result = new ESIRuleStmtCall(elm, !negative, v);
			break;
		case "nothing":
			result = RULE_NOTHING;
			break;
		case "type":
			result = new ESIRuleIsType(elm, negative, v);
			break;
		case "not-type":
			result = new ESIRuleIsType(elm, !negative, v);
			break;
		default: {
				// Example: "type-int" strips the 5-character prefix and passes "int" as the type,
				// ignoring v. "not-type-" is 9 characters and flips negative. "not-type-x" does
				// not start with "type-", so the order of these tests does not matter.
				if (condition.startsWith("type-"))
					result = new ESIRuleIsType(elm, negative, condition.substring(5));
				else if (condition.startsWith("not-type-"))
					result = new ESIRuleIsType(elm, !negative, condition.substring(9));
				else
					return null;
			}
			break;
		}
		return result;
	}
	public final boolean isNegative()
	{
		return this.isNegative;
	}
	public abstract ESIValue getConditionValue();
	public abstract boolean checkValue(ESIValue v) throws ESIException;
	public abstract boolean isApplicable();
	public void initStmtDict(ESIStmtDict dict) throws ESIException
	{}
	/**
	 * Records the rule name, prefixed "not-" when negative, and the input, or a string-typed null
	 * when v is null, then defers to the single-argument check.
	 */
	public boolean checkValue(ESIValue v, ESIVSet dbgInfo) throws ESIException
	{
		if (dbgInfo != null) {
			dbgInfo.putValue("rule", this.isNegative ? ("not-" + this.ruleName) : this.ruleName);
			if (v != null)
				dbgInfo.putValue("input", v);
			else
				dbgInfo.putValue("input", ESIValue.buildNULLValue("string"));
		}
		return this.checkValue(v);
	}
	/**
	 * This base version evaluates nothing and always passes. ESIFlagSingle calls it only when
	 * isDBRequired returns true, which the base class never does.
	 */
	public boolean checkValue(Connection jdbc, String paramName, ESIValue v, ESIVSet dbgInfo) throws ESIException
	{
		if (dbgInfo != null) {
			dbgInfo.putValue("rule", this.isNegative ? ("not-" + this.ruleName) : this.ruleName);
			dbgInfo.putValue("JDBCApplicable", "notImplemented");
		}
		return true;
	}
	public boolean isDBRequired()
	{
		return false;
	}
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ESIRule[value is ");
		if (this.isNegative)
			sb.append("not ");
		sb.append(ruleName);
		return sb.toString();
	}
}
