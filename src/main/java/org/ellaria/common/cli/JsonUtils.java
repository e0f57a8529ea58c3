/*
 * Reads values out of json-simple objects without throwing: every lookup accepts a null object,
 * and text that does not parse gives null. Nested objects are passed around as JSON text, so the
 * three-argument getString serializes the value under key and parses it again before reading
 * subKey. getJson and getJsonOrNull differ only in what replaces a result that is not an object.
 */
package org.ellaria.common.cli;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Null-safe reading of json-simple values. Nested values are handed around as JSON text.
 */
public class JsonUtils {

    /**
     * Non-string values come back as JSON text. Null when the key is absent or json is null.
     */
    public static String getString(JSONObject json, String key) {
        Object value = (json == null) ? null : json.get(key);
        if (value == null) {
            return null;
        }
        return (value instanceof JSONAware) ? ((JSONAware) value).toJSONString() : value.toString();
    }

    public static String getString(JSONObject json, String key, String subKey) {
        // For example, with {"a":{"b":1}}, key a gives the text {"b":1}, which is parsed again,
        // and subKey b then gives "1"; a missing or non-object value under key gives null.
        return getString(getJsonOrNull(getString(json, key)), subKey);
    }

    /**
     * Numbers and numeric strings give a Long; anything else null.
     */
    public static Long getLongOrNull(JSONObject json, String key) {
        Object value = (json == null) ? null : json.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // Strings are trimmed first, so " 42 " gives 42, while "4.2" or "x" fail to parse and
            // give null.
            return (value == null) ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Boolean getBooleanOrNull(JSONObject json, String key) {
        String value = getString(json, key);
        // Boolean.valueOf is true only for "true" in any letter case, so any other present value
        // gives false, not null.
        return (value == null) ? null : Boolean.valueOf(value);
    }

    public static boolean getBoolean(JSONObject json, String key) {
        return Boolean.TRUE.equals(getBooleanOrNull(json, key));
    }

    public static JSONObject getJson(String text) {
        JSONObject json = getJsonOrNull(text);
        return (json == null) ? new JSONObject() : json;
    }

    public static JSONObject getJsonOrNull(String text) {
        Object value = parse(text);
        return (value instanceof JSONObject) ? (JSONObject) value : null;
    }

    public static JSONArray getJsonArray(String text) {
        Object value = parse(text);
        return (value instanceof JSONArray) ? (JSONArray) value : null;
    }

    protected static Object parse(String text) {
        try {
            return (text == null) ? null : new JSONParser().parse(text);
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }
}
