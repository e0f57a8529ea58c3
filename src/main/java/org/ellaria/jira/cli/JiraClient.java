/*
 * Talks to the Jira platform REST API under /rest/api/2 and serves other clients as a delegate, so
 * handleRequest rejects every action. It checks the licence through a request helper, caching the
 * message of a valid answer. It lazily creates one user, issue and field helper per client, each
 * bound to this client.
 */
package org.ellaria.jira.cli;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.helpers.FieldHelper;
import org.ellaria.jira.cli.helpers.IssueHelper;
import org.ellaria.jira.cli.helpers.UserHelper;

/**
 * The Jira platform REST API, used by other clients as a delegate; never parsed on its own.
 */
public class JiraClient extends DefaultRemoteClient {
    /**
     * When null, this client's own licence request is used.
     */
    protected DefaultRemoteClient licenseClient;
    /**
     * Null until a licence check passes; a failed check leaves it unchanged.
     */
    protected String validLicenseMessage;
    protected UserHelper userHelper;
    protected IssueHelper issueHelper;
    protected FieldHelper fieldHelper;

    public JiraClient(Base base) {
        super(base);
    }

    @Override
    public String getDefaultServiceExtension() {
        return "/rest/api/2";
    }

    @Override
    public String getClientName() {
        return "jira";
    }

    @Override
    public CliClient getNewClient() {
        // The copy is built on the same base before cloneClient copies from this one.
        JiraClient client = new JiraClient(getBase());
        client.cloneClient(this);
        return client;
    }

    @Override
    public String handleRequest(String action) throws ClientException {
        throw new InvalidActionClientException(getActionNotFoundMessage(action));
    }

    /**
     * The client whose licence resource is asked in place of this client's own.
     */
    public void setLicenseClient(DefaultRemoteClient licenseClient) {
        this.licenseClient = licenseClient;
    }

    /**
     * Asks the licence resource; an answer that is not valid is an error. A valid answer is kept
     * unless force.
     */
    public String validateLicense(boolean force) throws ClientException, RemoteRestException {
        if (validLicenseMessage == null || force) {
            // Only the request path and the name in messages come from the licence client; the
            // request itself goes through this client's getRequestHelper.
            DefaultRemoteClient client = (licenseClient == null) ? this : licenseClient;
            DefaultRequestHelper helper = getRequestHelper();
            helper.makeStandardRequest(client.getLicenseRestRequest());
            JSONObject json = helper.getResponseJson();
            String message = JsonUtils.getString(json, "message");
            // Any answer whose valid flag is not true throws, with the server's message appended
            // after a space when it has one.
            if (!JsonUtils.getBoolean(json, "valid")) {
                throw new ClientException("The " + client.getClientName() + " client is not licensed for use on this server."
                        + (message == null ? "" : " " + message));
            }
            // Cached only after a valid answer, so later calls without force return it without a
            // request.
            validLicenseMessage = "The " + client.getClientName() + " client is licensed for use on this server.";
        }
        return validLicenseMessage;
    }

    public UserHelper getUserHelper() {
        // Created on first use and reused, so all callers share one helper bound to this client;
        // the same holds for the issue and field helpers.
        if (userHelper == null) {
            userHelper = new UserHelper(this);
        }
        return userHelper;
    }

    public IssueHelper getIssueHelper() {
        if (issueHelper == null) {
            issueHelper = new IssueHelper(this);
        }
        return issueHelper;
    }

    public FieldHelper getFieldHelper() {
        if (fieldHelper == null) {
            fieldHelper = new FieldHelper(this);
        }
        return fieldHelper;
    }
}
