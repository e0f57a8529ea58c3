/*
 * Reads and creates the request types of a service desk project and collects the fields of those
 * request types. Project text is always resolved through the project helper first. Request types
 * come from paged listing through getList, while fields come from one unpaged call for each
 * request type. The string overload of getRemoteFieldList spreads over one or every project and
 * one or every type, sharing a single maxResults budget across all of them, and getFieldList
 * renders its result as CSV.
 */
package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteField;
import com.galdalin.servicedesk.cli.objects.RemoteProject;
import com.galdalin.servicedesk.cli.objects.RemoteRequestType;
import com.galdalin.servicedesk.cli.objects.RemoteValue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * Request types of a project and their fields.
 */
public class RequestTypeHelper extends Helper {

  /**
   * Marker text, compared ignoring case, that stands for every project or every request type.
   */
  static final String ALL = "@all";

  public RequestTypeHelper(final ServicedeskClient client) {
    super(client);
  }

  /**
   * Found by id or name (any case). When missing, null or a ClientException.
   */
  public RemoteRequestType getRemoteRequestType(final RemoteProject project, final String text, final boolean throwIfMissing)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    // Reads all request types of the project before matching, so each call costs a full listing.
    return findByIdOrName(getRemoteRequestTypeList(project, Integer.MAX_VALUE, null), text, throwIfMissing, "Request type");
  }

  /**
   * The pattern matches the name.
   */
  public List<RemoteRequestType> getRemoteRequestTypeList(final RemoteProject project, final int maxResults, final Pattern pattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final List<RemoteRequestType> list = new ArrayList<>();
    for(final JSONObject json : getList(RemoteRequestType.getRequest(project.getIdString()), maxResults, pattern, "name")) {
      list.add(new RemoteRequestType(project, json));
    }
    return list;
  }

  @SuppressWarnings("unchecked")
  public String addRequestType(final String projectText, final String name, final String issueType, final String description,
      final String helpText) throws CliClient.ClientException, CliClient.RemoteRestException {
    final RemoteProject project = client.getProjectHelper().getRemoteProject(projectText);
    final JSONObject postData = new JSONObject();
    // The issue type text is sent unchanged as the id, with no lookup by name.
    postData.put("issueTypeId", issueType);
    postData.put("name", name);
    postData.put("description", description);
    postData.put("helpText", helpText);
    final RemoteRequestType requestType = new RemoteRequestType(project,
        send(DefaultRequestHelper.RequestType.POST, RemoteRequestType.getRequest(project.getIdString()), postData));
    return "Request type " + CliUtils.quoteString(name) + " added with id " + requestType.getIdString() + ".";
  }

  public String getRequestType(final String projectText, final String typeText) throws CliClient.ClientException,
      CliClient.RemoteRestException {
    final RemoteProject project = client.getProjectHelper().getRemoteProject(projectText);
    final StringBuilder output = new StringBuilder();
    getRemoteRequestType(project, typeText, true).appendFormattedOutput(output);
    // The summary message is empty because the output is one formatted request type.
    return client.standardFinishNew("", output);
  }

  public String getRequestTypeList(final String projectText, final int maxResults, final Pattern pattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final List<RemoteRequestType> list = getRemoteRequestTypeList(client.getProjectHelper().getRemoteProject(projectText),
        maxResults, pattern);
    final StringBuilder output = new StringBuilder();
    RemoteRequestType.appendCsvHeader(output);
    output.append('\n');
    for(final RemoteRequestType requestType : list) {
      requestType.appendCsv(output);
      output.append('\n');
    }
    return client.standardFinishNew(list.size() + " request types in list", output);
  }

  /**
   * The pattern matches the field name.
   */
  public List<RemoteField> getRemoteFieldList(final RemoteRequestType requestType, final int maxResults, final Pattern pattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final DefaultRequestHelper rh = client.getRequestHelper();
    // The field endpoint is read in a single request with no paging; maxResults and the pattern
    // only filter the returned array.
    rh.makeStandardRequest(requestType.getRequest() + "/field");
    final List<RemoteField> list = new ArrayList<>();
    for(final Object json : JsonUtils.getJsonArray(JsonUtils.getString(rh.getResponseJson(), "requestTypeFields"))) {
      final RemoteField field = new RemoteField(requestType, (JSONObject)json);
      // Entries past maxResults are still parsed but not kept.
      if(list.size() < maxResults && (pattern == null || pattern.matcher(field.getName()).matches())) {
        list.add(field);
      }
    }
    return list;
  }

  /**
   * A blank or @all project or type stands for every one.
   */
  public List<RemoteField> getRemoteFieldList(final String projectText, final String typeText, final int maxResults,
      final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    // A single named project must exist, because getRemoteProject throws rather than returning
    // null.
    final List<RemoteProject> projectList = isAll(projectText) ? client.getProjectHelper().getRemoteProjectList(Integer.MAX_VALUE, null)
        : List.of(client.getProjectHelper().getRemoteProject(projectText));
    final List<RemoteField> list = new ArrayList<>();
    for(final RemoteProject project : projectList) {
      final List<RemoteRequestType> typeList = new ArrayList<>();
      if(isAll(typeText)) {
        typeList.addAll(getRemoteRequestTypeList(project, Integer.MAX_VALUE, null));
      } else {
        // Across every project, a project without the type is passed over.
        final RemoteRequestType requestType = getRemoteRequestType(project, typeText, !isAll(projectText));
        if(requestType != null) {
          typeList.add(requestType);
        }
      }
      for(final RemoteRequestType requestType : typeList) {
        // Each request type gets only what is left of maxResults, so the total never exceeds it:
        // with maxResults 10 and 7 fields already collected, the next type may add at most 3. At 0
        // the request is still made but nothing is added.
        list.addAll(getRemoteFieldList(requestType, maxResults - list.size(), pattern));
      }
    }
    return list;
  }

  protected static boolean isAll(final String text) {
    // Blank counts as all, so leaving out the project or the type widens the search rather than
    // failing.
    return StringUtils.isBlank(text) || text.equalsIgnoreCase(ALL);
  }

  public String getFieldList(final String projectText, final String typeText, final int maxResults, final Pattern pattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final List<RemoteField> list = getRemoteFieldList(projectText, typeText, maxResults, pattern);
    final StringBuilder output = new StringBuilder(
        "\"Service Desk Id\",\"Request Type Id\",\"Field Id\",\"Name\",\"Required\",\"Type\",\"Item Type\",\"Valid Values\"\n");
    for(final RemoteField field : list) {
      // The first column is the service desk id of the project that the field's request type
      // belongs to.
      CliUtils.appendDoubleQuoteStringWithComma(output, field.getRequestType().getProject().getId());
      CliUtils.appendDoubleQuoteStringWithComma(output, field.getRequestType().getId());
      CliUtils.appendDoubleQuoteStringWithComma(output, field.getId());
      CliUtils.appendDoubleQuoteStringWithComma(output, field.getName());
      CliUtils.appendDoubleQuoteStringWithComma(output, CliUtils.getYesNo(field.isRequired()));
      CliUtils.appendDoubleQuoteStringWithComma(output, field.getSchema().getType());
      CliUtils.appendDoubleQuoteStringWithComma(output, field.getSchema().getItemType());
      // All valid values are flattened into one cell by their labels.
      CliUtils.appendDoubleQuoteString(output, RemoteValue.getLabelListAsString(field.getValidValueList()));
      output.append('\n');
    }
    return client.standardFinishNew(list.size() + " fields in list", output);
  }
}
