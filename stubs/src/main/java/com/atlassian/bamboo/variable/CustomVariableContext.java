// Stand-in for the Bamboo server's plugin API: a build's variables, given to ${bamboo.NAME} in text.
package com.atlassian.bamboo.variable;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomVariableContext {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{bamboo\\.([^}]+)\\}");

    private final Map<String, String> variables;

    /**
     * @param variables by name without "bamboo.", e.g. planKey, buildNumber and the plan's own
     */
    public CustomVariableContext(Map<String, String> variables) {
        this.variables = variables;
    }

    /**
     * Unknown variables are left as they are.
     */
    public String substituteString(String text) {
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = variables.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        return matcher.appendTail(result).toString();
    }
}
