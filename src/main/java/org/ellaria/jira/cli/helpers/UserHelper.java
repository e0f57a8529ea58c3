package org.ellaria.jira.cli.helpers;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteUser;

public class UserHelper {
    protected final JiraClient client;

    public UserHelper(JiraClient client) {
        this.client = client;
    }

    /**
     * Searches by the first of key, name and accountId that is given (username on Server, query on
     * Cloud) and takes the user whose name, key, email or accountId equals it. None gives null, or
     * a ClientException when throwException.
     */
    public RemoteUser getUser2(String key, String name, String accountId, boolean throwException)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String id = (key != null) ? key : (name != null) ? name : accountId;
        Map<String, String> params = new HashMap<>();
        params.put("username", id);
        params.put("query", id);
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(params);
        helper.makeStandardRequest("/user/search");
        JSONArray array = JsonUtils.getJsonArray(helper.getResponseData());
        for (Object entry : (array == null) ? new JSONArray() : array) {
            RemoteUser user = new RemoteUser((JSONObject) entry);
            for (String value : new String[] { user.getUserId(), user.getUserKey(), user.getEmailAddress(), user.getAccountId() }) {
                if (id.equalsIgnoreCase(value)) {
                    return user;
                }
            }
        }
        if (throwException) {
            throw new CliClient.ClientException("User " + CliUtils.quoteString(id) + " not found.");
        }
        return null;
    }
}
