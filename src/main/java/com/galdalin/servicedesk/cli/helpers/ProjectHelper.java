/*
 * Resolves, lists and iterates over service desk projects. Every lookup reads the full project
 * list from the request type base endpoint through the inherited paging getList and then matches
 * it in memory, so each getRemoteProject call costs a full listing. getProjectList renders the
 * filtered list as CSV. runFromProjectList exposes each project through four replacement variables
 * before running the action lines.
 */
package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteProject;
import com.galdalin.servicedesk.cli.objects.RemoteRequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.objects.TrackingCounts;

/**
 * Service desk projects: lookup, list and runs over the list.
 */
public class ProjectHelper extends Helper {

  public ProjectHelper(final ServicedeskClient client) {
    super(client);
  }

  /**
   * Found by service desk id, project id, key (any case) or name.
   */
  public RemoteProject getRemoteProject(final String text) throws CliClient.ClientException, CliClient.RemoteRestException {
    // Checks each project against all four forms in list order and returns the first hit. Only the
    // key ignores case, so the name must match exactly: text "hd" matches key HD, but "help desk"
    // does not match the name "Help Desk".
    for(final RemoteProject project : getRemoteProjectList(Integer.MAX_VALUE, null)) {
      if(text.equals(project.getIdString()) || text.equals(String.valueOf(project.getProjectId()))
          || text.equalsIgnoreCase(project.getProjectKey()) || text.equals(project.getName())) {
        return project;
      }
    }
    // Never returns null, so callers can use the result directly.
    throw new CliClient.ClientException("Project " + CliUtils.quoteString(text) + " not found.");
  }

  /**
   * The pattern matches the project key.
   */
  public List<RemoteProject> getRemoteProjectList(final int maxResults, final Pattern pattern) throws CliClient.ClientException,
      CliClient.RemoteRestException {
    final List<RemoteProject> list = new ArrayList<>();
    for(final JSONObject json : getList(RemoteRequestType.getRequestBase(), maxResults, pattern, "projectKey")) {
      list.add(new RemoteProject(json));
    }
    return list;
  }

  public String getProjectList(final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    final List<RemoteProject> list = getRemoteProjectList(maxResults, pattern);
    final StringBuilder output = new StringBuilder("\"Id\",\"Project Key\",\"Project Id\",\"Name\"\n");
    for(final RemoteProject project : list) {
      CliUtils.appendDoubleQuoteStringWithComma(output, project.getId());
      CliUtils.appendDoubleQuoteStringWithComma(output, project.getProjectKey());
      CliUtils.appendDoubleQuoteStringWithComma(output, project.getProjectId());
      CliUtils.appendDoubleQuoteString(output, project.getName());
      output.append('\n');
    }
    return client.standardFinishNew(list.size() + " projects in list", output);
  }

  public String runFromProjectList(final boolean continueOnError, final boolean quiet, final boolean simulate, final int maxResults,
      final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    final TrackingCounts counts = new TrackingCounts();
    final List<String> lineList = client.getRunFromLineList();
    for(final RemoteProject project : getRemoteProjectList(maxResults, pattern)) {
      // Sets the service desk name and id together with the project key and id. After the loop
      // these entries keep the last project's values.
      client.getReplaceMap().put("serviceDesk", project.getName());
      client.getReplaceMap().put("serviceDeskId", project.getIdString());
      client.getReplaceMap().put("project", project.getProjectKey());
      client.getReplaceMap().put("projectId", String.valueOf(project.getProjectId()));
      client.getRunHelper().runLines(lineList, counts, continueOnError, quiet, simulate);
    }
    return client.getRunActionCompletionMessage(counts, quiet);
  }
}
