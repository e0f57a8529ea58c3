/*
 * Manages organizations at two scopes, the whole site (/organization) and one service desk project
 * (/servicedesk/{id}/organization), and also the Organizations field of a request. Lookups by text
 * fetch the full list at the chosen scope and match it by id or name through findByIdOrName.
 * addOrganization and removeOrganization chain these steps: they resolve or create the site
 * organization, then link it to or unlink it from a project or request, and setRequestOrganization
 * hands the field change to the issue client. User membership goes through /organization/{id}/user
 * with bodies from getUsersBody. runFromOrganizationList puts each organization into the shared
 * replacement map before running the action lines.
 */
package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteOrganization;
import com.galdalin.servicedesk.cli.objects.RemoteProject;
import com.galdalin.servicedesk.cli.objects.RemoteUser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.objects.RemoteIssue;

/**
 * Organizations of the site and of projects, their users, and the Organizations field of requests.
 */
public class OrganizationHelper extends Helper {

  /**
   * Field name that setRequestOrganization hands to the issue field helper.
   */
  static final String ORGANIZATIONS_FIELD = "Organizations";

  public OrganizationHelper(final ServicedeskClient client) {
    super(client);
  }

  /**
   * Found by id or name (any case) among the site's organizations, or the project's when given.
   * When missing, null or a ClientException.
   */
  public RemoteOrganization getOrganization(final String text, final boolean throwIfMissing, final RemoteProject project)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    // Passes Integer.MAX_VALUE and no pattern, so every page is read before matching; when a
    // project is given, only that project's organizations are searched.
    return findByIdOrName(getRemoteOrganizationList(project, Integer.MAX_VALUE, null), text, throwIfMissing, "Organization");
  }

  /**
   * The site's organizations, or the project's when given. The pattern matches the name.
   */
  public List<RemoteOrganization> getRemoteOrganizationList(final RemoteProject project, final int maxResults, final Pattern pattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final List<RemoteOrganization> list = new ArrayList<>();
    for(final JSONObject json : getList(getRequest(project), maxResults, pattern, "name")) {
      list.add(new RemoteOrganization(json));
    }
    return list;
  }

  public String getOrganizationList(final String projectText, final int maxResults, final Pattern pattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    // A blank project text lists the site's organizations instead of going through the project
    // lookup.
    final List<RemoteOrganization> list = getRemoteOrganizationList(getProjectOrNull(projectText), maxResults, pattern);
    final StringBuilder output = new StringBuilder("\"Id\",\"Name\"\n");
    for(final RemoteOrganization organization : list) {
      CliUtils.appendDoubleQuoteStringWithComma(output, organization.getId());
      CliUtils.appendDoubleQuoteString(output, organization.getName());
      output.append('\n');
    }
    return client.standardFinishNew(list.size() + " organizations in list", output);
  }

  /**
   * Creates the organization on the site unless it exists, which is an error unless continueOnError
   * or it is only to be added to a project or request. Then adds it to the project and to the
   * request's Organizations field where given.
   */
  @SuppressWarnings("unchecked")
  public String addOrganization(final String name, final String projectText, final String requestKey, final boolean continueOnError)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    // The lookup is always on the site, not the project, so an organization that is linked nowhere
    // is still found and reused rather than created a second time.
    RemoteOrganization organization = getOrganization(name, false, null);
    String message = "Organization " + CliUtils.quoteString(name);
    if(organization == null) {
      final JSONObject postData = new JSONObject();
      postData.put("name", name);
      organization = new RemoteOrganization(send(DefaultRequestHelper.RequestType.POST, "/organization", postData));
      message += " added with id " + organization.getIdString() + ".";
    } else if(continueOnError || StringUtils.isNotBlank(projectText) || StringUtils.isNotBlank(requestKey)) {
      message += " exists with id " + organization.getIdString() + ".";
    } else {
      throw new CliClient.ClientException(message + " already exists.");
    }
    // Linking comes after creation so that the new organization's id is known. A single call may
    // link both a project and a request.
    final RemoteProject project = getProjectOrNull(projectText);
    if(project != null) {
      send(DefaultRequestHelper.RequestType.POST, getRequest(project), getOrganizationBody(organization));
      message += " Added to project " + project.getProjectKey() + ".";
    }
    if(StringUtils.isNotBlank(requestKey)) {
      setRequestOrganization(requestKey, organization, true);
      message += " Added to request " + requestKey + ".";
    }
    return message;
  }

  /**
   * Removes the organization from the project, or from the request, else deletes it from the
   * site. A missing one is no error with continueOnError.
   */
  public String removeOrganization(final String name, final String projectText, final String requestKey, final boolean continueOnError)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final RemoteProject project = getProjectOrNull(projectText);
    // Searches the project's organizations when a project is given, so removing an organization
    // from a project that it is not linked to counts as not found. With continueOnError a miss
    // gives null instead of throwing and produces the not found message.
    final RemoteOrganization organization = getOrganization(name, !continueOnError, project);
    final String message = "Organization " + CliUtils.quoteString(name);
    if(organization == null) {
      return message + " not found.";
    } else if(project != null) {
      send(DefaultRequestHelper.RequestType.DELETE, getRequest(project), getOrganizationBody(organization));
      return message + " removed from project " + project.getProjectKey() + ".";
    } else if(StringUtils.isNotBlank(requestKey)) {
      setRequestOrganization(requestKey, organization, false);
      return message + " removed from request " + requestKey + ".";
    }
    // Deletes by id with no body; getRequest(null) gives the site endpoint, so id 42 yields
    // /organization/42.
    send(DefaultRequestHelper.RequestType.DELETE, getRequest(null) + "/" + organization.getIdString(), null);
    return message + " removed.";
  }

  /**
   * Resolves the organization at site scope, then sends the participants text through
   * getUsersBody, which turns it into a JSON array.
   */
  public String addOrRemoveUsers(final String organizationText, final String participants, final boolean add)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final RemoteOrganization organization = getOrganization(organizationText, true, null);
    send(add ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.DELETE, getUserRequest(organization),
        getUsersBody(participants));
    return "Users " + (add ? "added to" : "removed from") + " organization " + CliUtils.quoteString(organization.getName()) + ".";
  }

  public String getUserList(final String organizationText, final int maxResults, final Pattern pattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    // Resolves the organization, throwing if it is missing, then formats the users as CSV with a
    // count message.
    return getUserListOutput(getUserList(getOrganization(organizationText, true, null), maxResults, pattern));
  }

  /**
   * The pattern matches the user id: the name on Server, the account id on Cloud.
   */
  public List<RemoteUser> getUserList(final RemoteOrganization organization, final int maxResults, final Pattern pattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    return getRemoteUserList(getUserRequest(organization), maxResults, pattern, "name", "accountId");
  }

  /**
   * Sets both the name and the id replacement variables for each organization, so the lines may
   * use either; after the loop the entries keep the last organization's values.
   */
  public String runFromOrganizationList(final String projectText, final boolean continueOnError, final boolean quiet,
      final boolean simulate, final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    final TrackingCounts counts = new TrackingCounts();
    final List<String> lineList = client.getRunFromLineList();
    for(final RemoteOrganization organization : getRemoteOrganizationList(getProjectOrNull(projectText), maxResults, pattern)) {
      client.getReplaceMap().put("organization", organization.getName());
      client.getReplaceMap().put("organizationId", organization.getIdString());
      client.getRunHelper().runLines(lineList, counts, continueOnError, quiet, simulate);
    }
    return client.getRunActionCompletionMessage(counts, quiet);
  }

  /**
   * Loads the request as an issue ready for update, then adds or removes the organization's id in
   * the Organizations field as add says.
   */
  protected void setRequestOrganization(final String requestKey, final RemoteOrganization organization, final boolean add)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final RemoteIssue issue = client.getJiraClient().getIssueHelper().getRemoteIssueRestForUpdate(requestKey);
    client.getJiraClient().getFieldHelper().setFieldValueInternal(issue, ORGANIZATIONS_FIELD, organization.getIdString(), add);
  }

  protected RemoteProject getProjectOrNull(final String projectText) throws CliClient.ClientException, CliClient.RemoteRestException {
    // Null means site scope to getRequest and getOrganization; a project text that is not blank
    // but unknown throws from the project lookup.
    return StringUtils.isBlank(projectText) ? null : client.getProjectHelper().getRemoteProject(projectText);
  }

  @SuppressWarnings("unchecked")
  protected static JSONObject getOrganizationBody(final RemoteOrganization organization) {
    final JSONObject body = new JSONObject();
    body.put("organizationId", organization.getId());
    return body;
  }

  protected static String getRequest(final RemoteProject project) {
    return (project == null) ? "/organization" : "/servicedesk/" + project.getIdString() + "/organization";
  }

  protected static String getUserRequest(final RemoteOrganization organization) {
    return "/organization/" + organization.getIdString() + "/user";
  }
}
