package com.galdalin.servicedesk.cli.objects;

import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * A field value of a request: the field id, its label and the value as the server holds it.
 */
public class RemoteFieldValue extends RemoteValue {
    protected String fieldId;

    public RemoteFieldValue(JSONObject jsonObject) {
        super(jsonObject);
        this.fieldId = JsonUtils.getString(jsonObject, "fieldId");
    }

    public static RemoteFieldValue findById(String fieldId, List<RemoteFieldValue> fieldValueList) {
        for (RemoteFieldValue fieldValue : fieldValueList) {
            if (fieldId.equals(fieldValue.getId())) {
                return fieldValue;
            }
        }
        return null;
    }

    public String getId() {
        return fieldId;
    }

    public String getName() {
        return getLabel();
    }

    /**
     * The value as text; objects and arrays as their JSON text.
     */
    public String getStringValue() {
        return getValueAsString();
    }
}
