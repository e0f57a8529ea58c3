/*
 * Holds one request type field parsed from its JSON and converts values in both directions:
 * getValidValue turns user text into the JSON to send, and getStringValue turns a returned value
 * back into text. Both directions follow the field's schema type and its valid value tree, which
 * the constructor builds recursively from validValues and their children. Conversion failures
 * either throw or go into the caller's error list.
 */
package com.galdalin.servicedesk.cli.objects;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.JsonUtils;

/**
 * A field of a request type: its id, name, whether it is required, its Jira schema and the values
 * it allows (with their children).
 */
public class RemoteField {
    /**
     * The owning request type, through which output reaches the project.
     */
    protected RemoteRequestType requestType;
    protected String id;
    protected String name;
    protected boolean required;
    protected RemoteSchema schema;
    protected List<RemoteValue> validValueList;

    public RemoteField(RemoteRequestType requestType, JSONObject jsonObject) {
        this.requestType = requestType;
        this.id = JsonUtils.getString(jsonObject, "fieldId");
        this.name = JsonUtils.getString(jsonObject, "name");
        this.required = JsonUtils.getBoolean(jsonObject, "required");
        // The schema is optional; without one, getValidValue passes values through unchanged.
        final JSONObject schemaJson = JsonUtils.getJsonOrNull(JsonUtils.getString(jsonObject, "jiraSchema"));
        this.schema = (schemaJson == null) ? null : new RemoteSchema(schemaJson);
        // getValueList treats a null array as empty, so this list is never null.
        this.validValueList = getValueList(JsonUtils.getJsonArray(JsonUtils.getString(jsonObject, "validValues")));
    }

    protected static List<RemoteValue> getValueList(JSONArray array) {
        final List<RemoteValue> list = new ArrayList<>();
        if (array != null) {
            for (Object entry : array) {
                final RemoteValue value = new RemoteValue((JSONObject) entry);
                // Children are parsed by the same method, so nested options of any depth become a
                // RemoteValue tree.
                value.setChildren(getValueList(JsonUtils.getJsonArray(JsonUtils.getString((JSONObject) entry, "children"))));
                list.add(value);
            }
        }
        return list;
    }

    /**
     * The value to send for a parameter's text: a number for a number field, {"id": value} of the
     * valid value matching by value or label, a JSON array of those for an array field from a
     * comma separated list, else the text. Values that are not text are sent as they are. A bad
     * value is added to the error list, or thrown when throwException.
     */
    @SuppressWarnings("unchecked")
    public Object getValidValue(Object value, List<String> errorList, boolean throwException, PrintStream debugOut) throws CliClient.ClientException {
        if (debugOut != null) {
            debugOut.println("Field " + id + " requested value: " + value);
        }
        // Values that are not text and fields without a schema skip every check.
        if (!(value instanceof String) || schema == null) {
            return value;
        }
        if ("array".equals(schema.getType())) {
            final JSONArray array = new JSONArray();
            // Splits the text with single-quote aware CSV parsing and checks each item against the
            // item type, not the array type.
            for (String entry : CsvUtilities.csvDataAsListWithSingleQuote((String) value)) {
                // A bad item is recorded, but unless throwException its raw text still goes into
                // the array.
                array.add(getValidSingleValue(entry, schema.getItemType(), errorList, throwException));
            }
            return array;
        }
        return getValidSingleValue((String) value, schema.getType(), errorList, throwException);
    }

    @SuppressWarnings("unchecked")
    protected Object getValidSingleValue(String text, String type, List<String> errorList, boolean throwException) throws CliClient.ClientException {
        String error = null;
        if ("number".equals(type)) {
            try {
                // Whole numbers become Long and anything else is tried as a Double: "42" gives
                // 42L, "4.5" gives 4.5, and "abc" is recorded as an error. A 20-digit integer
                // matches the pattern, overflows Long and is reported as not a number without any
                // Double fallback.
                return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : (Object) Double.valueOf(text);
            } catch (NumberFormatException e) {
                error = "Value " + CliUtils.quoteString(text) + " is not a number as field " + id + " requires.";
            }
        } else if (!validValueList.isEmpty()) {
            final RemoteValue validValue = RemoteValue.findByValueOrLabel(text, validValueList);
            if (validValue != null) {
                final JSONObject json = new JSONObject();
                // The matched entry's own value, not its label, is sent as the id.
                json.put("id", validValue.getValueAsString());
                return json;
            }
            error = "Value " + CliUtils.quoteString(text) + " is not valid for field " + id + ". Valid values are: "
                    + RemoteValue.getLabelListAsString(validValueList) + ".";
        }
        if (error != null) {
            if (throwException) {
                throw new CliClient.ClientException(error);
            }
            errorList.add(error);
        }
        // After a recorded error the original text is returned, so the caller can carry on and
        // report every error together.
        return text;
    }

    /**
     * The value as text: ids are shown as the labels of their valid values unless internalValue,
     * and arrays are comma joined.
     */
    public String getStringValue(RemoteFieldValue fieldValue, boolean internalValue, PrintStream debugOut) {
        if (debugOut != null) {
            debugOut.println("Field " + id + " value: " + fieldValue.getValue());
        }
        return getText(fieldValue.getValue(), internalValue);
    }

    protected String getText(Object value, boolean internalValue) {
        // Arrays are converted element by element through recursion, so objects inside them are
        // labelled too.
        if (value instanceof JSONArray) {
            final List<String> list = new ArrayList<>();
            for (Object entry : (JSONArray) value) {
                list.add(getText(entry, internalValue));
            }
            return CliUtils.listToSeparatedString(list);
        } else if (value instanceof JSONObject) {
            final String valueId = JsonUtils.getString((JSONObject) value, "id");
            // Matches the id against stored internal values. The label is used only when a match
            // is found and internalValue is false; otherwise the id is returned, or the whole JSON
            // text when there is no id.
            final RemoteValue validValue = (valueId == null) ? null : RemoteValue.findByInternalValue(valueId, validValueList);
            if (!internalValue && validValue != null) {
                return validValue.getLabel();
            }
            return (valueId != null) ? valueId : ((JSONObject) value).toJSONString();
        }
        return (value == null) ? "" : value.toString();
    }

    public RemoteRequestType getRequestType() {
        return requestType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    public RemoteSchema getSchema() {
        return schema;
    }

    public List<RemoteValue> getValidValueList() {
        return validValueList;
    }
}
