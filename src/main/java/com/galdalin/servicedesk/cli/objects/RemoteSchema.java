package com.galdalin.servicedesk.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * The Jira schema of a request field: its type and, for arrays, the type of the items.
 */
public class RemoteSchema {
    protected String type;
    protected String itemType;

    public RemoteSchema(JSONObject jsonObject) {
        this.type = JsonUtils.getString(jsonObject, "type");
        this.itemType = JsonUtils.getString(jsonObject, "items");
    }

    public String getType() {
        return type;
    }

    public String getItemType() {
        return itemType;
    }
}
