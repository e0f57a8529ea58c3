package com.galdalin.servicedesk.cli.objects;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;

/**
 * A field of a request type: its id, name, whether it is required, its Jira schema and the values
 * it allows (with their children).
 */
public class RemoteField {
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
        final JSONObject schemaJson = JsonUtils.getJsonOrNull(JsonUtils.getString(jsonObject, "jiraSchema"));
        this.schema = (schemaJson == null) ? null : new RemoteSchema(schemaJson);
        this.validValueList = getValueList(JsonUtils.getJsonArray(JsonUtils.getString(jsonObject, "validValues")));
    }

    protected static List<RemoteValue> getValueList(JSONArray array) {
        final List<RemoteValue> list = new ArrayList<>();
        if (array != null) {
            for (Object entry : array) {
                final RemoteValue value = new RemoteValue((JSONObject) entry);
                value.setChildren(getValueList(JsonUtils.getJsonArray(JsonUtils.getString((JSONObject) entry, "children"))));
                list.add(value);
            }
        }
        return list;
    }

    public Object getValidValue(Object value, List<String> errorList, boolean throwException, PrintStream debugOut) throws CliClient.ClientException {
        throw new UnsupportedOperationException();
    }

    public String getStringValue(RemoteFieldValue fieldValue, boolean internalValue, PrintStream debugOut) {
        throw new UnsupportedOperationException();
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
