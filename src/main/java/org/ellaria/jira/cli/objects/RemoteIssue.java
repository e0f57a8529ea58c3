/*
 * Holds an issue's key, id, field values, field display names and edit metadata, read from the
 * issue JSON. appendFormattedOutput prints each field under its display name, turning values into
 * text with getText. getEditFieldId looks up a field's id by its edit metadata name.
 */
package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * A Jira issue with its fields, their names and, when asked for, the edit metadata.
 */
public class RemoteIssue {
    protected String key;
    protected String id;
    protected JSONObject fields;
    protected JSONObject names;
    protected JSONObject editFields;

    public RemoteIssue(JSONObject jsonObject) {
        this.key = JsonUtils.getString(jsonObject, "key");
        this.id = JsonUtils.getString(jsonObject, "id");
        this.fields = JsonUtils.getJson(JsonUtils.getString(jsonObject, "fields"));
        this.names = JsonUtils.getJson(JsonUtils.getString(jsonObject, "names"));
        // The field definitions sit one level down, under editmeta and then fields, keyed by field
        // id.
        this.editFields = JsonUtils.getJson(JsonUtils.getString(jsonObject, "editmeta", "fields"));
    }

    /**
     * Key, id and each field by name; empty fields only when allFields.
     */
    public void appendFormattedOutput(StringBuilder sb, boolean allFields) {
        PrettyUtils.appendLine(sb, "Key", key);
        PrettyUtils.appendLine(sb, "Id", id);
        // Field order follows the JSONObject's key order, which json-simple's HashMap base does
        // not fix.
        for (Object fieldId : fields.keySet()) {
            String text = getText(fields.get(fieldId));
            // Fields whose text is empty, null values included, appear only when allFields is set.
            if (allFields || !text.isEmpty()) {
                // Without a display name for the id, the raw field id is used as the label.
                String name = JsonUtils.getString(names, fieldId.toString());
                PrettyUtils.appendLine(sb, (name == null) ? fieldId.toString() : name, text);
            }
        }
    }

    /**
     * Objects show their name, value or display name; arrays are comma joined.
     */
    protected static String getText(Object value) {
        // Arrays recurse, so [{"name":"A"},{"value":"B"}] gives "A" and "B" joined by
        // listToSeparatedString.
        if (value instanceof JSONArray) {
            List<String> list = new ArrayList<>();
            for (Object entry : (JSONArray) value) {
                list.add(getText(entry));
            }
            return CliUtils.listToSeparatedString(list);
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            // name wins over value and value over displayName, so {"value":"B","displayName":"C"}
            // gives "B".
            for (String key : new String[] { "name", "value", "displayName" }) {
                if (json.get(key) != null) {
                    return json.get(key).toString();
                }
            }
            // Objects with none of the three keys are shown as their JSON text.
            return json.toJSONString();
        }
        return (value == null) ? "" : value.toString();
    }

    /**
     * The id of the field whose edit metadata name is the name given, else null.
     */
    public String getEditFieldId(String fieldName) {
        // The first match in key order wins; names compare case-insensitively, so "labels" finds a
        // field named "Labels".
        for (Object fieldId : editFields.keySet()) {
            if (fieldName.equalsIgnoreCase(JsonUtils.getString(editFields, fieldId.toString(), "name"))) {
                return fieldId.toString();
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public JSONObject getFields() {
        return fields;
    }
}
