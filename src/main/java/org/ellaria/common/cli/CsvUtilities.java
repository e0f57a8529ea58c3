package org.ellaria.common.cli;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;

/**
 * Splits parameter lists where single quotes group text holding the delimiter.
 */
public class CsvUtilities {

    public static List<String> csvDataAsListWithSingleQuote(String data) {
        return csvDataAsListWithSingleQuote(data, ',');
    }

    /**
     * For example "a, 'b,c',,d" gives [a, b,c, d]. A quote opens a group only at the start of an
     * entry, and two quotes inside a group stand for one. Entries are trimmed and blank ones
     * dropped; null or blank data gives an empty list.
     */
    public static List<String> csvDataAsListWithSingleQuote(String data, char delimiter) {
        List<String> list = new ArrayList<>();
        if (data == null) {
            return list;
        }
        StringBuilder entry = new StringBuilder();
        boolean inQuote = false;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (inQuote && c == '\'' && i + 1 < data.length() && data.charAt(i + 1) == '\'') {
                entry.append(c);
                i++;
            } else if (c == '\'' && (inQuote || entry.toString().isBlank())) {
                if (!inQuote) {
                    entry.setLength(0);
                }
                inQuote = !inQuote;
            } else if (c == delimiter && !inQuote) {
                addEntry(list, entry);
            } else {
                entry.append(c);
            }
        }
        addEntry(list, entry);
        return list;
    }

    protected static void addEntry(List<String> list, StringBuilder entry) {
        String text = entry.toString().trim();
        if (!text.isEmpty()) {
            list.add(text);
        }
        entry.setLength(0);
    }

    @SuppressWarnings("unchecked")
    public static JSONArray csvDataAsJsonArray(String data) {
        JSONArray array = new JSONArray();
        array.addAll(csvDataAsListWithSingleQuote(data));
        return array;
    }
}
