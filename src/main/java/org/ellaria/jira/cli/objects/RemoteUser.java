/*
 * Holds the identity fields of one user read from the user JSON. getUserId and getUserKey fall
 * back to accountId, so a user with only an accountId answers with it for name, key and account id
 * alike.
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * A Jira user. Cloud users have an accountId in place of a name and key.
 */
public class RemoteUser {
    protected String name;
    protected String key;
    protected String accountId;
    protected String emailAddress;
    protected String displayName;

    public RemoteUser(JSONObject jsonObject) {
        this.name = JsonUtils.getString(jsonObject, "name");
        this.key = JsonUtils.getString(jsonObject, "key");
        this.accountId = JsonUtils.getString(jsonObject, "accountId");
        this.emailAddress = JsonUtils.getString(jsonObject, "emailAddress");
        this.displayName = JsonUtils.getString(jsonObject, "displayName");
    }

    /**
     * With name null and accountId "abc", this returns "abc"; getUserKey does the same for a null
     * key.
     */
    public String getUserId() {
        return (name != null) ? name : accountId;
    }

    public String getUserKey() {
        return (key != null) ? key : accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getDisplayName() {
        return displayName;
    }
}
