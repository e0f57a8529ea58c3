/*
 * Holds the id and name of a request type group, read from the JSON members "id" and "name" and
 * passed to the superclass.
 */
package com.galdalin.servicedesk.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.entities.IdNameEntity;

public class RemoteRequestTypeGroup extends IdNameEntity {

    public RemoteRequestTypeGroup(JSONObject jsonObject) {
        super(JsonUtils.getLongOrNull(jsonObject, "id"),
                JsonUtils.getString(jsonObject, "name"));
    }

}
