package org.ellaria.common.cli;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Text helpers shared by the clients.
 */
public class CliUtils {

    public static String quoteString(String text) {
        return "'" + text + "'";
    }

    /**
     * Appends a CSV cell: the value in double quotes with inner double quotes doubled. Null is an
     * empty cell.
     */
    public static void appendDoubleQuoteString(StringBuilder sb, Object value) {
        String text = (value == null) ? "" : value.toString();
        sb.append('"').append(text.replace("\"", "\"\"")).append('"');
    }

    public static void appendDoubleQuoteStringWithComma(StringBuilder sb, Object value) {
        appendDoubleQuoteString(sb, value);
        sb.append(',');
    }

    public static String listToSeparatedString(List<String> list) {
        return listToSeparatedString(list, null);
    }

    /**
     * A null separator means ", ".
     */
    public static String listToSeparatedString(List<String> list, String separator) {
        return String.join((separator == null) ? ", " : separator, list);
    }

    public static String getYesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /**
     * The two characters \n in a parameter stand for a line break.
     */
    public static String convertNewLine(String text) {
        return (text == null) ? "" : text.replace("\\n", "\n");
    }

    public static boolean isQuoted(String text, char quote) {
        return (text != null) && (text.length() >= 2) && (text.charAt(0) == quote) && (text.charAt(text.length() - 1) == quote);
    }

    public static boolean isQuoted(String text) {
        return isQuoted(text, '\'');
    }

    public static String stripQuotes(String text, char quote) {
        return isQuoted(text, quote) ? text.substring(1, text.length() - 1) : text;
    }

    public static String endWithPeriod(String text) {
        return StringUtils.endsWith(text, ".") ? text : text + ".";
    }

    /**
     * Compares versions part by part as numbers; a missing or non-numeric part counts as 0. For
     * example "4.10" is at least "4.9", and "4" equals "4.0.0".
     */
    public static boolean compareSeparatedGreaterThanOrEqual(String version, String minimum, String separator) {
        String[] parts = StringUtils.defaultString(version).split(java.util.regex.Pattern.quote(separator));
        String[] minimumParts = StringUtils.defaultString(minimum).split(java.util.regex.Pattern.quote(separator));
        for (int i = 0; i < Math.max(parts.length, minimumParts.length); i++) {
            long part = getNumber(parts, i);
            long minimumPart = getNumber(minimumParts, i);
            if (part != minimumPart) {
                return part > minimumPart;
            }
        }
        return true;
    }

    protected static long getNumber(String[] parts, int index) {
        String digits = (index < parts.length) ? parts[index].replaceAll("^\\s*(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
