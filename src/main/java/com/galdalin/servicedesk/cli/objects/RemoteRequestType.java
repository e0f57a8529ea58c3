/*
 * Models a request type that belongs to a service desk project. Its id, name and description come
 * from JSON and are passed to the superclass; help text and the owning project are kept here. It
 * prints as a CSV row (with a matching header) or as a key-value listing, and it builds REST paths
 * of the form "/servicedesk/{serviceDeskId}/requesttype[/{id}]". The group list starts empty and
 * nothing here fills it, so both output forms print a fixed placeholder for groups.
 */
package com.galdalin.servicedesk.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdNameDescriptionEntity;

public class RemoteRequestType extends IdNameDescriptionEntity {
    protected RemoteProject project;
    protected String helpText;
    protected List<RemoteRequestTypeGroup> requestTypeGroupList;

    /**
     * The project is supplied by the caller rather than parsed, and may be null when a request has
     * no service desk.
     */
    public RemoteRequestType(RemoteProject project, JSONObject jsonObject) {
        super(JsonUtils.getLongOrNull(jsonObject, "id"),
                JsonUtils.getString(jsonObject, "name"),
                JsonUtils.getString(jsonObject, "description"));

        this.project = project;
        this.helpText = JsonUtils.getString(jsonObject, "helpText");
        // Starts as an empty list so the getter does not return null after construction; the
        // JSON's groups are not read here.
        this.requestTypeGroupList = new ArrayList<>();
    }

    /**
     * Appends the formatted header row for this object to a StringBuilder.
     *
     * @param sb to append
     */
    public static void appendCsvHeader(StringBuilder sb) {
        // These 8 columns must match, in order, the 8 values written by appendCsv.
        sb.append("\"").append("Service Desk Id").append("\",");
        sb.append("\"").append("Project Key").append("\",");
        sb.append("\"").append("Project Id").append("\",");
        sb.append("\"").append("Id").append("\",");
        sb.append("\"").append("Name").append("\",");
        sb.append("\"").append("Description").append("\",");
        sb.append("\"").append("Help Text").append("\",");
        sb.append("\"").append("Request Type Groups").append("\"");
    }

    /**
     * Appends the CSV-formatted line of values for this object.
     *
     * @param sb to append
     */
    public void appendCsv(StringBuilder sb) {
        // Needs a non-null project. The service desk id column uses the project's getId, while the
        // project id column uses its separate getProjectId.
        CliUtils.appendDoubleQuoteStringWithComma(sb, getProject().getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getProject().getProjectKey());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getProject().getProjectId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getDescription());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getHelpText());
        CliUtils.appendDoubleQuoteString(sb, ""); // Request type groups are not filled in
    }

    /**
     * Appends the pretty-formatted list of key-value pairs for this object.
     *
     * @param sb to append
     */
    public void appendFormattedOutput(StringBuilder sb) {
        // Prints in the same order as the CSV row; the groups line is fixed text, since the group
        // list is never filled.
        PrettyUtils.appendLine(sb, "Service desk id", getProject().getId());
        PrettyUtils.appendLine(sb, "Project key", getProject().getProjectKey());
        PrettyUtils.appendLine(sb, "Project id", getProject().getProjectId());
        PrettyUtils.appendLine(sb, "Id", getId());
        PrettyUtils.appendLine(sb, "Name", getName());
        PrettyUtils.appendLine(sb, "Description", getDescription());
        PrettyUtils.appendLine(sb, "Help text", getHelpText());
        PrettyUtils.appendLine(sb, "Request Type Groups", "Not available");
    }

    public String getFormattedOutput() {
        final StringBuilder sb = new StringBuilder();
        appendFormattedOutput(sb);
        return sb.toString();
    }

    //--------------------------------------------------------------------------------------------
    // Getters/setters
    //--------------------------------------------------------------------------------------------

    public RemoteProject getProject() {
        return project;
    }

    public void setProject(RemoteProject project) {
        this.project = project;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public List<RemoteRequestTypeGroup> getRequestTypeGroupList() {
        return requestTypeGroupList;
    }

    public void setRequestTypeGroupList(List<RemoteRequestTypeGroup> requestTypeGroupList) {
        this.requestTypeGroupList = requestTypeGroupList;
    }

    //--------------------------------------------------------------------------------------------
    // Rest API
    //--------------------------------------------------------------------------------------------

    public static String getRequestBase() {
        return "/servicedesk";
    }

    public static String getRequest(String projectId) {
        // For project id "5" this gives "/servicedesk/5/requesttype".
        return RemoteRequestType.getRequestBase() + "/" + projectId + "/requesttype";
    }

    public String getRequest() {
        // Uses the service desk id from the project, so a project id of 5 and a type id of 12 give
        // "/servicedesk/5/requesttype/12".
        return RemoteRequestType.getRequest(Long.toString(getProject().getId())) + "/" + getId();
    }

}
