/*
 * Runtime-visible type annotation listing the condition strings a rule class accepts;
 * buildRuleFromXML checks it before instantiating a className rule.
 */
package vn.zenderix.DBTools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)

@Target( {ElementType.TYPE} )

public @interface ESIRuleCondition
{
	public String[] ruleConditionString();
}
