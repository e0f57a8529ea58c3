/*
 * Handles service desk requests for the command line: showing one request, listing the caller's
 * requests as CSV, running an action line list once per listed request, and creating a request.
 * Reads and writes go through the client's shared request helper, which must have its parameters
 * (and post data) set before makeStandardRequest, with the response read afterward. Listing pages
 * through the REST results 50 at a time and filters them locally. Creation builds field values
 * from command parameters, posts them, then sets the Organizations field through the Jira issue.
 * Both the run and create paths put "request" and "requestId" into the client's replace map.
 */
package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteField;
import com.galdalin.servicedesk.cli.objects.RemoteOrganization;
import com.galdalin.servicedesk.cli.objects.RemoteProject;
import com.galdalin.servicedesk.cli.objects.RemoteRequest;
import com.galdalin.servicedesk.cli.objects.RemoteRequestType;
import com.galdalin.servicedesk.cli.objects.RemoteUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.objects.RemoteIssue;

/**
 * Every method here works through the client given to the constructor, for REST calls, parameter
 * values, replacement and output.
 */
public class JsdRequestHelper extends Helper {

  public JsdRequestHelper(final ServicedeskClient client) {
    super(client);
  }

  // Request
  @SuppressWarnings("unchecked")
  public String getRequest(final String key, final int detail) throws CliClient.ClientException, CliClient.RemoteRestException {
    final RemoteRequest request = getRemoteRequest(key, true);
    // Integer.MAX_VALUE with a null filter fetches every field defined for the request's type, so
    // the formatted output can show them all.
    final List<RemoteField> fieldList = client.getRequestTypeHelper().getRemoteFieldList(request.getRequestType(),
        Integer.MAX_VALUE, null);
    final StringBuilder output = new StringBuilder();
    // The debug stream is passed only when debug is on; otherwise null goes in.
    request.appendFormattedOutput(output, fieldList, client.getDebug() ? client.getOut() : null);
    // A detail above 1 also adds the full Jira issue view of the same key, fetched with all its
    // metadata.
    if(detail > 1) {
      output.append('\n');
      output.append("\nJira view for " + request.getKey());
      final RemoteIssue issue = client.getJiraClient().getIssueHelper().getRemoteIssueRestAllMeta(request.getKey());
      issue.appendFormattedOutput(output, true);
    }
    final String summary = "Data for request " + key;
    return client.standardFinishNew(summary, output);
  }

  public RemoteRequest getRemoteRequest(final String key, final boolean verifyExists) throws CliClient.ClientException,
      CliClient.RemoteRestException {
    final Map<String, String> params = new HashMap<String, String>();
    params.put("limit", Integer.toString(50));
    // The expansions let the RemoteRequest be built from this one response, with no further
    // lookups for service desk, type or participants.
    params.put("expand", "serviceDesk,requestType,participant");

    // The helper is shared, so parameters must be set before the call and the response read right
    // after it, before another request reuses the helper.
    final DefaultRequestHelper rh = client.getRequestHelper();
    rh.setParameters(params);
    rh.makeStandardRequest(RemoteRequest.getRequest(key));
    return new RemoteRequest(rh.getResponseJson());
  }

  public String getMyRequestList(String projectKey, final String requestTypeText, final int maxResults,
      final Pattern summaryPattern, final int detail) throws CliClient.ClientException, CliClient.RemoteRestException {
    RemoteProject project = null;
    Long serviceDeskId = null;
    // With no project, serviceDeskId stays null, so the list spans all service desks, and "@all"
    // stands in as the project for the field lookup.
    if(StringUtils.isNotBlank(projectKey)) {
      project = client.getProjectHelper().getRemoteProject(projectKey);
      serviceDeskId = client.getProjectHelper().getRemoteProject(projectKey).getId();
    } else {
      projectKey = "@all";
    }

    // A request type given without a project makes getRequestTypeId throw a parameter error.
    final Long requestTypeId = getRequestTypeId(project, requestTypeText);
    String requestType = requestTypeText;
    // With no type id, "@all" replaces the type text so the field lookup is not tied to one type.
    if(requestTypeId == null) {
      requestType = "@all";
    }
    final List<RemoteRequest> requestList = getMyRemoteRequestList(serviceDeskId, requestTypeId, maxResults, summaryPattern);

    // Detail 1 skips the field lookup and passes null to the CSV header and row writers.
    final List<RemoteField> remoteFieldList = detail == 1 ? null :
      client.getRequestTypeHelper().getRemoteFieldList(projectKey, requestType, Integer.MAX_VALUE, null);

    final StringBuilder output = new StringBuilder();
    // The header is skipped when appending to an existing file, so it is not repeated in the
    // middle of the data.
    if(!(client.isExistingFileWithAppend())) {
      RemoteRequest.appendCsvHeader(output, remoteFieldList);
      output.append("\n");
    }
    for(final RemoteRequest request : requestList) {
      request.appendCsv(output, remoteFieldList);
      output.append("\n");
    }
    final String summary = requestList.size() + " requests in list";
    // The second argument is true only when at least one request was listed.
    return client.standardFinishNew(summary, (requestList.size() > 0), output);
  }

  protected Long getRequestTypeId(final RemoteProject project, final String requestType) throws CliClient.ClientException,
      CliClient.RemoteRestException {
    // Returns null for a blank type, meaning no type filter; a non-blank type needs the project so
    // the name can be resolved in it.
    Long requestTypeId = null;
    if(StringUtils.isNotBlank(requestType)) {
      if(project == null) {
        throw new CliClient.ParameterClientException("Request to filter by request type requires the project also be provided.");
      }
      requestTypeId = client.getRequestTypeHelper().getRemoteRequestType(project, requestType, true).getId();
    }
    return requestTypeId;
  }

  public String runFromMyRequestList(final String projectKey, final String requestTypeText,
      final boolean continueOnError, final boolean quiet, final boolean simulate, final int maxResults,
      final Pattern summaryPattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    final TrackingCounts counts = new TrackingCounts();
    // Unlike the list action, a project is always looked up here, and its id serves as the service
    // desk id filter.
    final RemoteProject project = client.getProjectHelper().getRemoteProject(projectKey);
    final List<String> lineList = client.getRunFromLineList();
    final List<RemoteRequest> requestList = getMyRemoteRequestList(project.getId(),
        getRequestTypeId(project, requestTypeText), maxResults, summaryPattern);
    for(final RemoteRequest request : requestList) {
      // The check runs per request, not per line: once a failure is counted, later requests are
      // skipped unless continueOnError is set, but all lines for the current request still run.
      if(counts.noBad() || continueOnError) {
        // These replace map entries are set before the lines of each request are processed, so
        // findReplace can substitute the current request's key and id.
        client.getReplaceMap().put("request", request.getKey());
        client.getReplaceMap().put("requestId", request.getIdString());
        for(String line : lineList) {
          line = client.findReplace(line);
          if(client.isActionLine(line, quiet)) {
            line = client.updateLineWithCommon(line);
            // findReplace runs again after updateLineWithCommon, so values brought in by the
            // common update are substituted too.
            if(client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
              counts.addGood();
            } else {
              counts.addBad();
            }
          }
        }
      }
    }
    return client.getRunActionCompletionMessage(counts, quiet);
  }

  public List<RemoteRequest> getMyRemoteRequestList(final Long serviceDeskId, final Long requestTypeId,
      final int maxResults, final Pattern summaryPattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    final List<RemoteRequest> requestList = new ArrayList<RemoteRequest>();
    // A maxResults of zero or less returns an empty list without any REST call.
    if(maxResults > 0) {
      final Map<String, String> params = new HashMap<String, String>();
      params.put("limit", Integer.toString(50));
      params.put("expand", "serviceDesk,requestType,participant");

      // start moves by 50, the same as the limit, so each call asks for the next page.
      int start = 0;
      while(true) {
        params.put("start", Integer.toString(start));
        // The request type id is sent only together with a service desk id; on its own it is
        // ignored.
        if(serviceDeskId != null) {
          params.put("serviceDeskId", Long.toString(serviceDeskId));
          if(requestTypeId != null) {
            params.put("requestTypeId", Long.toString(requestTypeId));
          }
        }
        final DefaultRequestHelper rh = client.getRequestHelper();
        rh.setParameters(params);
        rh.makeStandardRequest(RemoteRequest.getRequestBase());
        final JSONArray array = JsonUtils.getJsonArray(JsonUtils.getString(rh.getResponseJson(), "values"));
        if(array.size() == 0) {
          break;
        }
        for(final Object obj : array) {
          if(obj instanceof JSONObject) {
            final RemoteRequest request = new RemoteRequest((JSONObject)obj);
            // The summary filter is applied here, not by the server, and matches() needs the whole
            // summary to match. Filtered pages still count toward paging, so a rare match may take
            // many calls.
            if((summaryPattern == null) || summaryPattern.matcher(request.getSummary()).matches()) {
              requestList.add(request);
            }
          }
          // Checked after every array element, so the list never grows past maxResults. Example:
          // maxResults 70 with all summaries matching takes 50 from the first page and stops after
          // 20 from the second.
          if(requestList.size() >= maxResults) {
            break;
          }
        }
        // Paging ends when the limit is reached, when the server reports the last page, or, above,
        // when a page comes back empty.
        if(requestList.size() >= maxResults || JsonUtils.getBoolean(rh.getResponseJson(), "isLastPage")) {
          break;
        }
        start += 50;
      }
    }
    return requestList;
  }

  // Create Request
  @SuppressWarnings({ "unchecked", "static-access" })
  public String createRequest(final RemoteProject project, final String requestTypeText, final String raiseOnBehalfOf,
      final String participants, final String organization) throws CliClient.ClientException, CliClient.RemoteRestException {
    final RemoteRequestType requestType = client.getRequestTypeHelper().getRemoteRequestType(project, requestTypeText, true);
    final RemoteRequest request = createRemoteRequest(requestType, raiseOnBehalfOf, participants);
    // The request already exists at this point, so an organization failure does not undo it.
    final boolean organizationUpdated = updateRequest(request, organization);
    // The replace map is filled before the possible throw, so the new key and id stay available
    // even when the organization update fails.
    client.getReplaceMap().put("request", request.getKey());
    client.getReplaceMap().put("requestId", request.getIdString());
    String message = "Request " + request.getKey() + " created with id " + request.getId() + ".";
    if(!organizationUpdated) {
      message += " Errors occcurred updating the request. See messages above for details.";
      throw new CliClient.ClientException(message);
    }
    return message;
  }

  protected boolean updateRequest(final RemoteRequest request, final String organizationName) throws CliClient.ClientException, CliClient.RemoteRestException {
    boolean organizationUpdated = true;
    // A blank organization name returns true without any call.
    if(StringUtils.isNotBlank(organizationName)) {
      RemoteOrganization organization = null;
      try {
        client.validateServiceDeskRelease("3.3.2", true,
            "to use the organization parameter on this action");
        // "@reporter" picks the first organization in the project whose user list matches the
        // reporter's user id. If none matches, organization stays null, setOrganization does
        // nothing, and the result is still true.
        if(organizationName.equalsIgnoreCase("@reporter")) {
          // The project is loaded from the request's project key only when missing, as the
          // organization list needs it.
          if(request.getProject() == null) {
            request.setProject(client.getProjectHelper().getRemoteProject(request.getProjectKey()));
          }
          // LITERAL makes the user id match as plain text, so characters in it are not read as
          // regex syntax.
          final Pattern pattern = Pattern.compile(request.getReporter().getUserId(), Pattern.LITERAL);
          final List<RemoteOrganization> organizationList = client.getOrganizationHelper().getRemoteOrganizationList(
              request.getProject(), Integer.MAX_VALUE, null);
          for(final RemoteOrganization org : organizationList) {
            final List<RemoteUser> userList = client.getOrganizationHelper().getUserList(org, Integer.MAX_VALUE, pattern);
            if(userList.size() > 0) {
              organization = org;
              break;
            }
          }
        } else {
          organization = client.getOrganizationHelper().getOrganization(organizationName, true, request.getProject());
        }
        final RemoteIssue remoteIssue = client.getJiraClient().getIssueHelper().getRemoteIssueRestForUpdate(request.getKey());
        setOrganization(remoteIssue, organization);
      } catch(CliClient.ClientException | CliClient.RemoteRestException e) {
        organizationUpdated = false;
        String message = "Error setting 'Organizations'. ";
        if(organization != null) {
          message += "Organization was " + CliUtils.quoteString(organization.getName()) + " with id " + organization.getIdString() + ". ";
        }
        message += CliUtils.endWithPeriod("Exception: " + e.getMessage());
        client.getOut().println(message);
      }
    }
    return organizationUpdated;
  }

  @SuppressWarnings("unchecked")
  public RemoteRequest createRemoteRequest(final RemoteRequestType requestType, final String raiseOnBehalfOf,
      final String participants) throws CliClient.ClientException,
      CliClient.RemoteRestException {
    final Map<String, String> params = new HashMap<String, String>();
    params.put("expand", "serviceDesk,requestType");

    final JSONObject postData = new JSONObject();
    // The service desk id is taken from the project of the request type, so the type must carry
    // its project.
    postData.put("serviceDeskId", requestType.getProject().getIdString());
    postData.put("requestTypeId", requestType.getIdString());
    final JSONObject fieldValues = getFieldValues(requestType);
    postData.put("requestFieldValues", fieldValues);
    if(StringUtils.isNotBlank(raiseOnBehalfOf)) {
      postData.put("raiseOnBehalfOf", client.getServiceDeskUserName(raiseOnBehalfOf));
    }
    if(StringUtils.isNotBlank(participants)) {
      // On cloud the participants text is first passed through getParticipantsForCloud before
      // being split from CSV into a JSON array.
      postData.put("requestParticipants", CsvUtilities.csvDataAsJsonArray(client.isCloud() ? client.getParticipantsForCloud
          (participants) : participants));
    }

    final DefaultRequestHelper rh = client.getRequestHelper();
    try {
      // The helper keeps its POST type and parameters after a failed attempt, so the retry below
      // only needs to replace the post data.
      rh.setRequestType(DefaultRequestHelper.RequestType.POST);
      rh.setPostData(postData);
      rh.setParameters(params);
      rh.makeStandardRequest("request");
    } catch(final CliClient.RemoteInvalidRequestException e) { // Try again with email address
      // The retry runs only on cloud with raiseOnBehalfOf given, sending the Jira user's email
      // address instead of the resolved user name; any other invalid request error is thrown
      // again.
      if(client.isCloud() && StringUtils.isNotBlank(raiseOnBehalfOf)) {
        postData.put("raiseOnBehalfOf",  client.getJiraUser(raiseOnBehalfOf, true).getEmailAddress());
        rh.setPostData(postData);
        rh.makeStandardRequest("request");
      } else {
        throw e;
      }
    }

    return new RemoteRequest(rh.getResponseJson());
  }

  @SuppressWarnings("unchecked")
  protected void setOrganization(final RemoteIssue remoteIssue, final RemoteOrganization organization) throws CliClient.ClientException,
      CliClient.RemoteRestException {
    // A null organization leaves the issue untouched; otherwise the Organizations field is set by
    // the organization's id string.
    if(organization != null) {
      client.getJiraClient().getFieldHelper().setFieldValueInternal(remoteIssue, "Organizations", organization.getIdString(), true);
    }
  }

  @SuppressWarnings("unchecked")
  protected JSONObject getFieldValues(final RemoteRequestType requestType) throws CliClient.ClientException, CliClient.RemoteRestException {
    final JSONObject values = new JSONObject();
    final List<RemoteField> remoteFieldList = client.getRequestTypeHelper().getRemoteFieldList(requestType,
        Integer.MAX_VALUE, null);
    final List<String> usedFieldList = new ArrayList<String>();
    // An empty prefix leaves ids as given, since every id starts with "". System fields are added
    // afterward, so summary, description, components or priority parameters override the same keys
    // from the generic field parameters.
    final Map<String, Object> requestedFieldMap = convertFieldParameters("", false);
    addSystemFieldValues(requestedFieldMap);
    final List<String> errorList = new ArrayList<String>();
    final List<String> unusedFieldList = new ArrayList<String>();
    for(final RemoteField remoteField : remoteFieldList) {
      // A required field missing from the parameters is recorded as an error rather than thrown,
      // so all problems can be reported together.
      if(remoteField.isRequired() && !requestedFieldMap.containsKey(remoteField.getId())) {
        errorList.add(remoteField.getId() + " is a required field for this request type.");
      } else if(requestedFieldMap.containsKey(remoteField.getId())) {
        final Object requestedValue = requestedFieldMap.get(remoteField.getId());
        // Validation problems are added to the same error list by getValidValue; string results
        // then get newline conversion and replacement before being sent.
        Object validValue = remoteField.getValidValue(requestedValue, errorList, false, client.getDebug() ? client.getOut() : null);
        if(validValue instanceof String) {
          validValue = client.findReplace(CliUtils.convertNewLine((String)validValue));
        }
        values.put(remoteField.getId(), validValue);
        usedFieldList.add(remoteField.getId());
      }
    }
    // Parameters that match no field of the request type only cause a warning, not an error.
    for(final String requestedFieldId : requestedFieldMap.keySet()) {
      if(!usedFieldList.contains(requestedFieldId)) {
        unusedFieldList.add(requestedFieldId);
      }
    }
    if(!unusedFieldList.isEmpty()) {
      client.getOut().println("Warning. The following " + unusedFieldList.size() + " fields were provided but ignored as "
          + "they are not defined for this request type: " + CliUtils.listToSeparatedString(unusedFieldList));
    }
    if(!errorList.isEmpty()) {
      String message;
      // One error becomes the exception message itself. With several, each is printed first and
      // the message only gives their count: for example three missing required fields print three
      // lines and say 3 errors.
      if(errorList.size() == 1) {
        message = errorList.get(0);
      } else {
        for(final String error : errorList) {
          client.getOut().println(error);
        }
        message = "Request not created as " + errorList.size() + " errors were detected. See above messages for details.";
      }
      throw new CliClient.ClientException(message);
    }

    return values;
  }

  protected void addSystemFieldValues(final Map<String, Object> requestedFieldMap) throws CliClient.ClientException {
    addSystemFieldValue(requestedFieldMap, "summary");
    addSystemFieldValue(requestedFieldMap, "description");
    addSystemFieldValue(requestedFieldMap, "components");
    addSystemFieldValue(requestedFieldMap, "priority");
  }

  protected void addSystemFieldValue(final Map<String, Object> requestedFieldMap, final String jsonFieldName) throws CliClient.ClientException {
    // Description is set if either the description or the file parameter was given. The file's
    // contents are appended after the description text and go through replacement but not newline
    // conversion.
    if(jsonFieldName.equalsIgnoreCase("description")) {
      if(client.getJsapResult().userSpecified(jsonFieldName) || client.getJsapResult().userSpecified("file")) {
        String value = client.findReplace(CliUtils.convertNewLine(client.getString(jsonFieldName)));
        if(client.getJsapResult().userSpecified("file")) {
          final String file = client.getFileParameter();
          if(!file.equals("")) {
            value += client.findReplace(client.getFileAsString(file, client.getString("encoding")));
          }
        }
        requestedFieldMap.put(jsonFieldName, value);
      }
    } else if(client.getJsapResult().userSpecified(jsonFieldName)) {
      requestedFieldMap.put(jsonFieldName, client.getString(jsonFieldName));
    }
  }

  @SuppressWarnings("unchecked")
  protected Map<String, Object> convertFieldParameters(final String prefix, final boolean lowerCaseFieldName) throws CliClient.ClientException, CliClient.RemoteRestException {
    // Three sources are read in order, and a later one overwrites an earlier one with the same
    // key: the fields parameter, then field1 to field8 with value1 to value8, then each repeated
    // field entry.
    final Map<String, Object> fieldMap = new HashMap<String, Object>();
    final String fieldsParameter = client.getString("fields");
    final JSONObject fieldsObject = JsonUtils.getJsonOrNull(fieldsParameter);
    // If fields parses as a JSON object its values keep their JSON types, and neither the prefix
    // nor lowercasing is applied to its keys.
    if(fieldsObject != null) {
      for(final Object key : fieldsObject.keySet()) {
        if(key instanceof String) {
          fieldMap.put((String)key, fieldsObject.get(key));
        }
      }
    } else {
      final List<String> fieldsList = CsvUtilities.csvDataAsListWithSingleQuote(fieldsParameter);
      for(String entry : fieldsList) {
        entry = CliUtils.stripQuotes(entry, '\'');
        final List<String> fieldParameters = CsvUtilities.csvDataAsListWithSingleQuote(entry, ':');
        if(fieldParameters.size() > 0) {
          final String id = fieldParameters.get(0);
          // An entry with no colon gets an empty value.
          final String value = ((fieldParameters.size() > 1) ? fieldParameters.get(1) : "");
          // The prefix is added only when the id does not already start with it. Example: prefix
          // "x_" turns "a" into "x_a" but leaves "x_a" as it is; a null prefix adds nothing.
          final String fullId = ((prefix == null) ? "" : (id.startsWith(prefix) ? "" : prefix)) + id;
          fieldMap.put((lowerCaseFieldName ? fullId.toLowerCase() : fullId), value);
        }
      }
    }
    for(int fieldNumber = 1; fieldNumber <= 8; ++fieldNumber) {
      final String id = client.getString("field" + fieldNumber);
      if(!id.equals("")) {
        final String value = CliUtils.convertNewLine(client.getString("value" + fieldNumber)).replaceAll(client.getSpecialDoubleQuote(), "\"");
        final String fullId = ((prefix == null) ? "" : (id.startsWith(prefix) ? "" : prefix)) + id;
        fieldMap.put((lowerCaseFieldName ? fullId.toLowerCase() : fullId), value);
      }
    }
    for(final String entry : client.getJsapResult().getStringArray("field")) {
      // An entry without "=" keeps the whole entry as its id and gets an empty value.
      final String id = StringUtils.substringBefore(entry, "=").trim();
      final String fullId = ((prefix == null) ? "" : (id.startsWith(prefix) ? "" : prefix)) + id;
      String value = CliUtils.convertNewLine(StringUtils.substringAfter(entry, "="));
      // Quoted values lose their single quotes but keep inner spaces; unquoted values are trimmed.
      if(CliUtils.isQuoted(value)) {
        value = CliUtils.stripQuotes(value, '\'');
      } else {
        value = value.trim();
      }
      fieldMap.put((lowerCaseFieldName ? fullId.toLowerCase() : fullId), value.replaceAll(client.getSpecialDoubleQuote(), "\""));
    }
    return fieldMap;
  }

  @SuppressWarnings("unused")
  protected Object getParameterValueWithJsonHandling(final String parameterName) throws CliClient.RemoteRestException {
    // Returns the parsed object when the parameter text is a JSON object; otherwise returns the
    // raw string.
    final String value = client.getString(parameterName);
    final JSONObject valueObject = JsonUtils.getJsonOrNull(value);
    return (valueObject == null) ? value : valueObject;
  }
}
