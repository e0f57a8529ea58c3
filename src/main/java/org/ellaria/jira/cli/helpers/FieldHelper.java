/*
 * Changes one multi-value field of an issue by id. It resolves the field's id from the issue's
 * edit metadata, rebuilds the id array from the issue's current value, and sends a PUT with just
 * that field. The issue must carry edit metadata, as getRemoteIssueRestForUpdate provides, for the
 * field id to be found.
 */
package org.ellaria.jira.cli.helpers;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteIssue;

public class FieldHelper {
    protected final JiraClient client;

    public FieldHelper(JiraClient client) {
        this.client = client;
    }

    /**
     * Adds the id to, or removes it from, the array value of the field named fieldName, and
     * updates the issue.
     */
    @SuppressWarnings("unchecked")
    public void setFieldValueInternal(RemoteIssue issue, String fieldName, String value, boolean add)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // Field names match the edit metadata names case-insensitively.
        String fieldId = issue.getEditFieldId(fieldName);
        if (fieldId == null) {
            throw new CliClient.ClientException("Field " + CliUtils.quoteString(fieldName) + " is not available for " + issue.getKey() + ".");
        }
        JSONArray ids = new JSONArray();
        JSONArray current = JsonUtils.getJsonArray(JsonUtils.getString(issue.getFields(), fieldId));
        // Entries may be objects with an id or bare values, and the given value is dropped from
        // its old place so it never appears twice. With current [10, 11] and value "11", removing
        // gives [10] and adding gives [10, 11], the added id going to the end.
        for (Object entry : (current == null) ? new JSONArray() : current) {
            String id = (entry instanceof JSONObject) ? JsonUtils.getString((JSONObject) entry, "id") : String.valueOf(entry);
            if (!id.equals(value)) {
                ids.add(toNumberIfNumeric(id));
            }
        }
        if (add) {
            ids.add(toNumberIfNumeric(value));
        }
        JSONObject fields = new JSONObject();
        fields.put(fieldId, ids);
        JSONObject postData = new JSONObject();
        postData.put("fields", fields);
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setPostData(postData);
        helper.makeStandardRequest("/issue/" + issue.getKey());
    }

    /**
     * "10" becomes the number 10, so the JSON sends it unquoted; "abc" or "-1" stay strings.
     */
    protected static Object toNumberIfNumeric(String id) {
        return id.matches("\\d+") ? (Object) Long.valueOf(id) : id;
    }
}
