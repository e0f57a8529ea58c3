/*
 * Models one service desk request built from a JSON object and prints it either as a CSV row or as
 * an indented key-value listing. The constructor reads each nested member (service desk, request
 * type, reporter, current status, participants, field values) as a string, turns it back into a
 * JSONObject with JsonUtils and builds the matching Remote* object. The service desk becomes the
 * project and is passed on to the request type. appendCsvHeader and appendCsv must be given the
 * same field list, because both run it through getUniqueFieldList to decide the extra columns. The
 * static and instance path helpers build REST paths under "/request".
 */
package com.galdalin.servicedesk.cli.objects;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdEntity;

public class RemoteRequest extends IdEntity {
    protected String key;
    protected RemoteProject project;
    protected RemoteRequestType requestType;
    protected RemoteUser reporter;
    protected String createdDate;
    protected String status;
    protected String statusDate;
    protected List<RemoteUser> participantList;
    protected List<RemoteFieldValue> fieldValueList;

    RemoteRequest() {
        /* Leave attributes as null */
    }

    public RemoteRequest(JSONObject jsonObject) {
        // The numeric id comes from "issueId" and the key from "issueKey", so a request answers to
        // both.
        setId(JsonUtils.getLongOrNull(jsonObject, "issueId"));
        this.key = JsonUtils.getString(jsonObject, "issueKey");
        this.createdDate = JsonUtils.getString(jsonObject, "createdDate", "jira");

        final JSONObject serviceDeskJson = JsonUtils.getJsonOrNull(JsonUtils.getString(jsonObject, "serviceDesk"));
        if (serviceDeskJson != null) {
            // Stays null when the JSON has no service desk, and the output methods below then fail
            // when they call getProject().
            this.project = new RemoteProject(serviceDeskJson);
        }

        final JSONObject requestTypeJson = JsonUtils.getJsonOrNull(JsonUtils.getString(jsonObject, "requestType"));
        if (requestTypeJson != null) {
            // The project must be parsed first so the request type can hold it; without a service
            // desk the request type receives a null project.
            this.requestType = new RemoteRequestType(project, requestTypeJson);
        }

        final JSONObject reporterJson = JsonUtils.getJsonOrNull(JsonUtils.getString(jsonObject, "reporter"));
        if (reporterJson != null) {
            this.reporter = new RemoteUser(reporterJson);
        }

        // Current status is read with getJson and no null check, unlike the optional nested
        // objects above it.
        final JSONObject currentStatusJson = JsonUtils.getJson(JsonUtils.getString(jsonObject, "currentStatus"));
        this.status = JsonUtils.getString(currentStatusJson, "status");
        this.statusDate = JsonUtils.getString(currentStatusJson, "statusDate", "jira");

        // Always a non-null list, even when "participants" or its "values" array is missing, so
        // callers can iterate without checking.
        this.participantList = new ArrayList<>();
        final JSONObject participantsJson = JsonUtils.getJsonOrNull(JsonUtils.getString(jsonObject, "participants"));
        if (participantsJson != null) {
            final JSONArray valuesJson = JsonUtils.getJsonArray(JsonUtils.getString(participantsJson, "values"));
            if (valuesJson != null) {
                for (Object valueJson : valuesJson) {
                    // Array entries that are not JSON objects are skipped rather than failing the
                    // whole request.
                    if (valueJson instanceof JSONObject) {
                        participantList.add(new RemoteUser((JSONObject)valueJson));
                    }
                }
            }
        }

        // Like the participant list, this is always non-null; entries that are not objects are
        // dropped.
        this.fieldValueList = new ArrayList<>();
        final JSONArray fieldValuesJson = JsonUtils.getJsonArray(JsonUtils.getString(jsonObject, "requestFieldValues"));
        if (fieldValuesJson != null) {
            for (Object fieldValueJson : fieldValuesJson) {
                if (fieldValueJson instanceof JSONObject) {
                    fieldValueList.add(new RemoteFieldValue((JSONObject)fieldValueJson));
                }
            }
        }
    }

    /**
     * Appends the comma-delimited header row to a StringBuilder, generating the required
     * field headers to match the provided list of fields.
     *
     * @param sb to append
     */
    public static void appendCsvHeader(StringBuilder sb, List<RemoteField> remoteFieldList) {
        // The 15 fixed columns here must stay in the same order and count as the 15 values written
        // by appendCsv. The last fixed column has no trailing comma, because each field column
        // below adds its own leading comma.
        sb.append("\"").append("Request").append("\",");
        sb.append("\"").append("Id").append("\",");
        sb.append("\"").append("Project").append("\",");
        sb.append("\"").append("Service Desk Name").append("\",");
        sb.append("\"").append("Service Desk Id").append("\",");
        sb.append("\"").append("Type Name").append("\",");
        sb.append("\"").append("Type Id").append("\",");
        sb.append("\"").append("Summary").append("\",");
        sb.append("\"").append("Reporter").append("\",");
        sb.append("\"").append("Reporter Name").append("\",");
        sb.append("\"").append("Created").append("\",");
        sb.append("\"").append("Status").append("\",");
        sb.append("\"").append("Status Date").append("\",");
        sb.append("\"").append("Participants").append("\",");
        sb.append("\"").append("Participant Names").append("\"");

        // Fields
        // There may be multiple fields with similar names and IDs, but only show one
        if (remoteFieldList != null && remoteFieldList.size() > 0) {
            // Summary is excluded because it already has a fixed column. Each remaining field's id
            // becomes the column title.
            for (RemoteField remoteField : getUniqueFieldList(remoteFieldList, /* excludeSummary= */true)) {
                sb.append(",");
                CliUtils.appendDoubleQuoteString(sb, remoteField.getId());
            }
        }
    }

    /**
     * Appends the formatted line of values for this object.
     *
     * @param sb to append
     */
    public void appendCsv(StringBuilder sb, List<RemoteField> remoteFieldList) {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        // The fixed values need project, request type and reporter to be non-null, and getSummary
        // needs a "summary" field value to exist.
        CliUtils.appendDoubleQuoteStringWithComma(sb, getProject().getProjectKey());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getProject().getName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getProject().getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getRequestType().getName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getRequestType().getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getSummary());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getReporter().getUserId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getReporter().getDisplayName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreatedDate());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getStatus());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getStatusDate());
        CliUtils.appendDoubleQuoteStringWithComma(sb, RemoteUser.getUserListAsUserIdString(getParticipantList()));
        CliUtils.appendDoubleQuoteString(sb, RemoteUser.getUserListAsDisplayNameString(getParticipantList()));

        // Fields
        // There may be multiple fields with similar names and IDs, but only show one
        if (remoteFieldList != null && remoteFieldList.size() > 0) {
            for (RemoteField remoteField : getUniqueFieldList(remoteFieldList, /* excludeSummary= */true)) {
                // For fields [summary, f1, f1, f2] the unique list is [f1, f2], giving two extra
                // cells. A field with no value on this request still gets an empty quoted cell, so
                // the row keeps the header's column count.
                final RemoteFieldValue remoteFieldValue = RemoteFieldValue.findById(remoteField.getId(), fieldValueList);
                sb.append(",");
                if (remoteFieldValue != null) {
                    CliUtils.appendDoubleQuoteString(sb, remoteField.getStringValue(
                            remoteFieldValue, false, /* debugOut= */null));
                } else {
                    sb.append("\"\"");
                }
            }
        }
    }

    /**
     * Prints the same fixed values as appendCsv, one per line, then a "Fields" block. Unlike the
     * CSV, fields with no value on this request are left out entirely, and summary is not
     * excluded.
     */
    public void appendFormattedOutput(StringBuilder sb, List<RemoteField> remoteFieldList, PrintStream debugOut) {
        PrettyUtils.appendLine(sb, "Key", getKey());
        PrettyUtils.appendLine(sb, "Id", getId());
        PrettyUtils.appendLine(sb, "Project", getProject().getProjectKey());
        PrettyUtils.appendLine(sb, "Service desk name", getProject().getName());
        PrettyUtils.appendLine(sb, "Service desk id", getProject().getId());
        PrettyUtils.appendLine(sb, "Type name", getRequestType().getName());
        PrettyUtils.appendLine(sb, "Type id", getRequestType().getId());
        PrettyUtils.appendLine(sb, "Summary", getSummary());
        PrettyUtils.appendLine(sb, "Reporter", getReporter().getUserId());
        PrettyUtils.appendLine(sb, "Reporter name", getReporter().getDisplayName());
        PrettyUtils.appendLine(sb, "Created", getCreatedDate());
        PrettyUtils.appendLine(sb, "Status", getStatus());
        PrettyUtils.appendLine(sb, "Status date", getStatusDate());
        PrettyUtils.appendLine(sb, "Participants", RemoteUser.getUserListAsUserIdString(getParticipantList()));
        PrettyUtils.appendLine(sb, "Participant names", RemoteUser.getUserListAsDisplayNameString(getParticipantList()));

        // Fields
        // There may be multiple fields with similar names and IDs, but only show one
        PrettyUtils.appendLine(sb, "Fields", "", 0);

        if (remoteFieldList != null && remoteFieldList.size() > 0) {
            // Summary is kept here, so it appears both as a fixed line and as a field entry.
            for (RemoteField remoteField : getUniqueFieldList(remoteFieldList, /* excludeSummary= */false)) {
                final RemoteFieldValue remoteFieldValue = RemoteFieldValue.findById(remoteField.getId(), fieldValueList);
                if (remoteFieldValue != null) {
                    // Each field becomes a "Field" heading at indent 1 with its details at indent
                    // 2 beneath it.
                    PrettyUtils.appendLine(sb, "Field", "", /* indentLevel= */1);
                    PrettyUtils.appendLine(sb, "Id", remoteFieldValue.getId(), /* indentLevel= */2);
                    PrettyUtils.appendLine(sb, "Label", remoteFieldValue.getName(), /* indentLevel= */2);
                    PrettyUtils.appendLine(sb, "Required", CliUtils.getYesNo(remoteField.isRequired()), /* indentLevel= */2);
                    // Schema is optional; when present the type is always printed, but the item
                    // type only when not blank.
                    if (remoteField.getSchema() != null) {
                        PrettyUtils.appendLine(sb, "Type", remoteField.getSchema().getType(), /* indentLevel= */2);
                        PrettyUtils.appendLineNotBlank(sb, "Item type", remoteField.getSchema().getItemType(), /* indentLevel= */2);
                    }
                    PrettyUtils.appendLine(sb, "Value",
                            remoteField.getStringValue(remoteFieldValue, false, debugOut),
                            /* indentLevel= */2);
                }
            }
        }
    }

    /**
     * Returns a list of fields with no duplicates.
     * @param requestFieldList list to filter
     * @param excludeSummary should summary be excluded from returned field list?
     * @return list of fields with no duplicates
     */
    protected static List<RemoteField> getUniqueFieldList(List<RemoteField> requestFieldList, boolean excludeSummary) {
        // Keeps the first field seen for each id and preserves input order; the input list is not
        // changed. For example, with excludeSummary true, [summary, a, b, a] gives [a, b]; with
        // false it gives [summary, a, b].
        List<RemoteField> newList = new ArrayList<>();
        Set<String> idSet = new HashSet<>();

        if (excludeSummary) {
            // Seeding the set with "summary" makes the loop treat that id as already seen, so it
            // is dropped.
            idSet.add("summary"); // Exclude "summary" field if not needed for header row
        }

        for (RemoteField remoteField : requestFieldList) {
            if (!idSet.contains(remoteField.getId())) {
                idSet.add(remoteField.getId());
                newList.add(remoteField);
            }
        }

        return newList;
    }

    public String getFormattedOutput(List<RemoteField> requestTypeFieldList, PrintStream debugOut) {
        StringBuilder sb = new StringBuilder();
        // The debug stream is passed through to each field's value conversion.
        appendFormattedOutput(sb, requestTypeFieldList, debugOut);
        return sb.toString();
    }

    //--------------------------------------------------------------------------------------------
    // Getters/setters
    //--------------------------------------------------------------------------------------------

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public RemoteProject getProject() {
        return project;
    }

    public void setProject(RemoteProject project) {
        this.project = project;
    }

    public String getProjectKey() {
        // Takes the text before the first hyphen. A key without a hyphen makes indexOf return -1,
        // and substring then throws.
        return getKey().substring(0, getKey().indexOf("-")); // Key is ProjectKey-Number (e.g. ASD-1)
    }

    public RemoteRequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(RemoteRequestType requestType) {
        this.requestType = requestType;
    }

    public RemoteUser getReporter() {
        return reporter;
    }

    public void setReporter(RemoteUser reporter) {
        this.reporter = reporter;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(String statusDate) {
        this.statusDate = statusDate;
    }

    public List<RemoteUser> getParticipantList() {
        return participantList;
    }

    public void setParticipantList(List<RemoteUser> participantList) {
        this.participantList = participantList;
    }

    public List<RemoteFieldValue> getFieldValueList() {
        return fieldValueList;
    }

    public void setFieldValueList(List<RemoteFieldValue> fieldValueList) {
        this.fieldValueList = fieldValueList;
    }

    public String getSummary() {
        // findById can return null, as appendCsv's check shows, so this throws when the request
        // has no "summary" value.
        return RemoteFieldValue.findById("summary", getFieldValueList()).getStringValue();
    }

    public String getDescription() {
        // Throws in the same way when there is no "description" value.
        return RemoteFieldValue.findById("description", getFieldValueList()).getStringValue();
    }

    //--------------------------------------------------------------------------------------------
    // Rest API
    //--------------------------------------------------------------------------------------------

    public static String getRequestBase() {
        return "/request";
    }

    public static String getRequest(String issueKey) {
        // Upper-cases the key, so "asd-1" gives "/request/ASD-1".
        return RemoteRequest.getRequestBase() + "/" + issueKey.toUpperCase();
    }

    public String getRequestForParticipants() {
        // Needs a non-null key; for "ASD-1" this gives "/request/ASD-1/participant".
        return getRequest(getKey()) + "/participant";
    }

}
