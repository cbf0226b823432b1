/*
 * Builds a JavaScript call expression from a function name and Java values, so a script runner can
 * evaluate it.
 */
package com.alvavex.svenbenny.mibkit.jsevaluator;

public class JsFunctionCallFormatter {

    public JsFunctionCallFormatter() {
    }

    public static String paramToString(Object param) {
        String paramString;

        if (param instanceof String) {
            // Backslashes are escaped first so the backslashes added for quotes and newlines are
            // not doubled again: a"b becomes "a\"b".
            paramString = String.format("\"%s\"", ((String) param).replace(
                    "\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n"));
        } else {
            paramString = "";

            try {
                // Only values whose toString parses as a double are emitted as-is; anything else,
                // such as true, becomes an empty argument.
                Double.parseDouble(param.toString());
                paramString = param.toString();
            } catch (NumberFormatException e) {

            }
        }
        return paramString;
    }

    public static String toString(String function, Object... params) {
        StringBuilder paramsStringBuilder = new StringBuilder();

        for (Object param : params) {
            if (paramsStringBuilder.length() > 0) {
                paramsStringBuilder.append(", ");
            }
            paramsStringBuilder.append(JsFunctionCallFormatter.paramToString(param));
        }

        // Example: toString("f", "x", 3, true) gives f("x", 3, ).
        return String.format("%s(%s)", function, paramsStringBuilder);
    }

}
