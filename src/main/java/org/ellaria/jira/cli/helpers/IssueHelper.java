/*
 * Reads one issue through GET /issue/{key}, asking the server to expand extra sections, and wraps
 * the JSON in a RemoteIssue. The two public methods differ only in what they expand: names and
 * edit metadata, or edit metadata only.
 */
package org.ellaria.jira.cli.helpers;

import java.util.Map;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteIssue;

public class IssueHelper {
    protected final JiraClient client;

    public IssueHelper(JiraClient client) {
        this.client = client;
    }

    /**
     * The issue with its field names and edit metadata.
     */
    public RemoteIssue getRemoteIssueRestAllMeta(String key) throws CliClient.ClientException, CliClient.RemoteRestException {
        return getRemoteIssue(key, "names,editmeta");
    }

    /**
     * The issue with the edit metadata an update needs.
     */
    public RemoteIssue getRemoteIssueRestForUpdate(String key) throws CliClient.ClientException, CliClient.RemoteRestException {
        return getRemoteIssue(key, "editmeta");
    }

    protected RemoteIssue getRemoteIssue(String key, String expand) throws CliClient.ClientException, CliClient.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        // The expand list is form encoded, so key SD-1 with "names,editmeta" requests
        // /issue/SD-1?expand=names%2Ceditmeta. These parameters stay on the helper for its later
        // requests.
        helper.setParameters(Map.of("expand", expand));
        helper.makeStandardRequest("/issue/" + key);
        return new RemoteIssue(helper.getResponseJson());
    }
}
