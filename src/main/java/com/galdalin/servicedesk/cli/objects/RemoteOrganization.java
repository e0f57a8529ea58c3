package com.galdalin.servicedesk.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.entities.IdNameEntity;

/**
 * A group of customers, read from the "id" and "name" JSON keys.
 */
public class RemoteOrganization extends IdNameEntity {

    public RemoteOrganization(JSONObject jsonObject) {
        super(JsonUtils.getLongOrNull(jsonObject, "id"),
                JsonUtils.getString(jsonObject, "name"));
    }
}
