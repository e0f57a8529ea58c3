package org.ellaria.common.cli;

import org.apache.commons.lang3.StringUtils;

/**
 * Formatted output as "label: value" lines, indented 4 spaces a level. Each line starts with its
 * line break, so the output can be followed on the same line.
 */
public class PrettyUtils {

    public static void appendLine(StringBuilder sb, String label, Object value) {
        appendLine(sb, label, value, 0);
    }

    public static void appendLine(StringBuilder sb, String label, Object value, int indentLevel) {
        String text = (value == null) ? "" : value.toString();
        sb.append('\n').append(StringUtils.repeat(' ', 4 * indentLevel)).append(label).append(':');
        sb.append(text.isEmpty() ? "" : " " + text);
    }

    public static void appendLineNotBlank(StringBuilder sb, String label, Object value) {
        appendLineNotBlank(sb, label, value, 0);
    }

    public static void appendLineNotBlank(StringBuilder sb, String label, Object value, int indentLevel) {
        if ((value != null) && StringUtils.isNotBlank(value.toString())) {
            appendLine(sb, label, value, indentLevel);
        }
    }
}
