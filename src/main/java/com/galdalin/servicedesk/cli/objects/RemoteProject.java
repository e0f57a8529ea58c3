package com.galdalin.servicedesk.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.entities.IdNameEntity;

/**
 * A service desk: its id is the service desk id, and it belongs to one Jira project.
 */
public class RemoteProject extends IdNameEntity {
    protected String projectKey;
    protected Long projectId;

    public RemoteProject(JSONObject jsonObject) {
        super(JsonUtils.getLongOrNull(jsonObject, "id"),
                JsonUtils.getString(jsonObject, "projectName"));
        this.projectKey = JsonUtils.getString(jsonObject, "projectKey");
        this.projectId = JsonUtils.getLongOrNull(jsonObject, "projectId");
    }

    public String getProjectKey() {
        return projectKey;
    }

    public Long getProjectId() {
        return projectId;
    }
}
