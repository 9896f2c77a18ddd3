package vn.zenderix.tools.DataMovingSuite;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigFormatByEnv {
	/** Item like ${ENV}, where ENV is in format [\-\w]+, \ is escape character */
	static final Pattern KeyMatch = Pattern
			.compile("(\\\\)?"	// optional escape character
			+ "\\$"
			+ "\\{"				// start rep expression "${"
			+ "([\\w\\-]+)"		// key - any word or hyphen
			+ "\\}");			// end of rep expression "}"

	/**
	 * Replaces each ${KEY} in tmpl with env's value, or with nothing if KEY is absent; \${KEY}
	 * stays literal minus the backslash. With HOME=/root, "a${HOME}\${X}" gives "a/root${X}".
	 */
	public static String configFormat(Map<String, String> env, String tmpl) {
		Matcher m = KeyMatch.matcher(tmpl);
		StringBuilder sb = new StringBuilder();

		int i = 0;
		while (m.find(i)) {
			String escape = m.group(1);
			String k = m.group(2);

			if (i < m.start())
				sb.append(tmpl.substring(i, m.start()));

			i = m.end();

			if (escape != null && escape.equals("\\")) {
				sb.append("${").append(k).append("}");
			} else {
				sb.append(env.getOrDefault(k, ""));
			}
		}

		if (i < tmpl.length())
			sb.append(tmpl.substring(i));

		return sb.toString();
	}
}
