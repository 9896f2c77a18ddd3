/*
 * Implements a rule that tests whether an input's string form fully matches a regular expression
 * compiled once from the rule text, with the negated form inverting the result. Optional flag
 * letters in the element's "match-option" attribute select the compile flags.
 */
package vn.zenderix.DBTools.Rules;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIRuleCondition;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

@ESIRuleCondition(
		ruleConditionString = {"match", "not-match"})
public class ESIRuleRegExpMatch extends ESIRule {
	private Pattern regexp = null;

	public ESIRuleRegExpMatch(Element elm, boolean negative, String v) throws ESIException {
		super(elm, "match", negative);
		try {
			// A DOM attribute that is absent comes back as an empty string, so no flags are set in
			// that case.
			String opt = elm.getAttribute("match-option");			
			int opt_val = 0;
			if (opt != null)
			{
				// Each letter adds one flag independently, so "iu" gives case-insensitive
				// Unicode-aware matching; any other letters are ignored.
				if (opt.contains("i")) opt_val |= Pattern.CASE_INSENSITIVE;
				if (opt.contains("n")) opt_val |= Pattern.MULTILINE;
				if (opt.contains("u")) opt_val |= Pattern.UNICODE_CASE;
				if (opt.contains("x")) opt_val |= Pattern.UNIX_LINES;
			}
			// A malformed pattern is rethrown as ESIException carrying the pattern text, so the
			// rule fails at construction rather than at check time.
			regexp = Pattern.compile(v, opt_val);
		} catch (PatternSyntaxException e) {
			throw new ESIException(e.getPattern(),e.getMessage());			
		}
	}

	@Override
	public ESIValue getConditionValue() {
		try 
		{
			// If building the string value throws, control falls through to the AssertionError
			// below.
			return ESIValue.buildValue("string", regexp.toString());		
		}
		catch (ESIException e) {}
		
		throw new AssertionError();
	}

	@Override
	public boolean checkValue(ESIValue v) throws ESIException {
		// Null or empty input fails before negation, so it fails both "match" and "not-match".
		if (regexp == null || v == null || v.isEmpty()) return false;		
		// matches() requires the whole string to match, not just a substring.
		return isNegative ^ (regexp.matcher(v.toString()).matches());
	}

	@Override
	public boolean checkValue(ESIValue v, ESIVSet dbgInfo) throws ESIException {
		if (dbgInfo != null)
		{
			dbgInfo.putValue("pattern", regexp.pattern());
		}
		return super.checkValue(v, dbgInfo);
	}

	@Override
	public boolean isApplicable() {
		return (regexp != null);
	}
	

}
