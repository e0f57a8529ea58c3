/*
 * Runs a command-line client for a Jira Service Desk REST service: an action name from the
 * arguments is mapped to the Action enum, and handleRequest checks server, credentials and license
 * before dispatching to a helper or run routine. Helpers and delegated Jira and UPM clients are
 * created lazily on first use, bound to this client and then reused. Server information is fetched
 * once from the /info resource, merged with the Galdalin helper's data and cached, and a child
 * client reads and writes its parent's cache. Cloud-versus-server decisions, version gates and
 * user-name resolution all read from that cached ServerInfo, so each such check may first trigger
 * the remote fetch.
 */
package com.galdalin.servicedesk.cli;

import com.galdalin.servicedesk.cli.helpers.CrossClientHelper;
import com.galdalin.servicedesk.cli.helpers.CustomerHelper;
import com.galdalin.servicedesk.cli.helpers.JsdRequestHelper;
import com.galdalin.servicedesk.cli.helpers.OrganizationHelper;
import com.galdalin.servicedesk.cli.helpers.ParticipantHelper;
import com.galdalin.servicedesk.cli.helpers.ProjectHelper;
import com.galdalin.servicedesk.cli.helpers.RequestTypeHelper;
import com.galdalin.servicedesk.cli.objects.RemoteProject;
import com.galdalin.upm.cli.UpmClient;

import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.ServerInfo;
import org.ellaria.common.cli.helpers.DefaultCrossClientHelper;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteUser;
import org.ellaria.servicedesk.cli.requesthelpers.RequestHelper;

/**
 * Client for the "servicedesk" name; it adds service desk actions, options and version checks on
 * top of the generic remote client and hands Jira-level work such as user lookup and license
 * validation to a lazily built JiraClient.
 */
public class ServicedeskClient extends DefaultRemoteClient {

    /**
     * Cached result of the server information lookup; it stays null until getRemoteServerInfo or
     * getServerInfoAlternate fills it, and in a client whose parent is a ServicedeskClient it is
     * left unset because reads and writes go to the parent.
     */
    protected ServerInfo serverInfo = null;
    /**
     * Created by getJiraClient on first use; it is never reset afterwards.
     */
    protected JiraClient jiraClient;
    /**
     * Created by getUpmClient on first use and used only to obtain the cloud license message.
     */
    protected UpmClient upmClient = null;

    /**
     * Base REST path handed out by getDefaultServiceExtension.
     */
    static final String DEFAULT_SERVICE = "/rest/servicedeskapi";

    /**
     * Each helper field below starts null and is filled by its getter on first use, so code should
     * call the getter rather than read the field directly.
     */
    protected ProjectHelper projectHelper;
    protected JsdRequestHelper jsdRequestHelper;
    protected RequestTypeHelper requestTypeHelper;
    protected ParticipantHelper participantHelper;
    protected CustomerHelper customerHelper;
    protected OrganizationHelper organizationHelper;

    public ServicedeskClient(Base base) {
        super(base);
    }

    @Override
    public RequestHelper getRequestHelper() {
        // A new RequestHelper is built on every call, so a caller that needs the response code or
        // body must keep the same instance that made the request.
        return new RequestHelper(this);
    }

    public String getDefaultServiceExtension() {
        return DEFAULT_SERVICE;
    }

    public String getLicenseAddonKey() {
        return "org.ellaria.jira.cli";
    }

    @Override
    public String getLicenseRestRequest() {
        // Adds the client name to the inherited license request, so the request ends in
        // "/servicedesk".
        return super.getLicenseRestRequest() + "/" + getClientName();
    }

    /**
     * Builds the UPM client once, copying the parsed arguments, verbose and debug settings at
     * creation; later changes to these settings on this client are not copied over.
     */
    public UpmClient getUpmClient() {
        if (upmClient == null) {
            upmClient = new UpmClient(getBase());
            upmClient.setJsapResult(getJsapResult());
            upmClient.setVerbose(getVerbose());
            upmClient.setDebug(getDebug());
        }
        return upmClient;
    }

    public static void main(String[] args) {
        // A null or empty argument array is replaced with "--help", so running with no arguments
        // prints usage instead of failing to find an action.
        args = (args == null || args.length == 0) ? new String[]{"--help"} : args;
        ServicedeskClient client = new ServicedeskClient(new Base());
        ExitCode exitCode = client.doWork(args);
        // The process exit status is the numeric value of the ExitCode that doWork returns.
        System.exit(exitCode.value());
    }

    /**
     * Creates the Jira client on first call and registers this client as its license client, so
     * Jira-side license checks run on behalf of this client.
     */
    public JiraClient getJiraClient() throws ClientException, RemoteRestException {
        if (jiraClient == null) {
            jiraClient = new JiraClient(getBase());
            jiraClient.setLicenseClient(this);
            setInfoForDelegatedClient(jiraClient);
        }
        return jiraClient;
    }

    public ProjectHelper getProjectHelper() {
        if (projectHelper == null) {
            projectHelper = new ProjectHelper(this);
        }
        return projectHelper;
    }

    public RequestTypeHelper getRequestTypeHelper() {
        if (requestTypeHelper == null) {
            requestTypeHelper = new RequestTypeHelper(this);
        }
        return requestTypeHelper;
    }

    public JsdRequestHelper getJsdRequestHelper() {
        if (jsdRequestHelper == null) {
            jsdRequestHelper = new JsdRequestHelper(this);
        }
        return jsdRequestHelper;
    }

    public ParticipantHelper getParticipantHelper() {
        if (participantHelper == null) {
            participantHelper = new ParticipantHelper(this);
        }
        return participantHelper;
    }

    public CustomerHelper getCustomerHelper() {
        if (customerHelper == null) {
            customerHelper = new CustomerHelper(this);
        }
        return customerHelper;
    }

    public OrganizationHelper getOrganizationHelper() {
        if (organizationHelper == null) {
            organizationHelper = new OrganizationHelper(this);
        }
        return organizationHelper;
    }

    /**
     * The crossClientHelper field is declared in a superclass; this getter fills it with the
     * service desk CrossClientHelper on first use.
     */
    public DefaultCrossClientHelper getCrossClientHelper() {
        if (crossClientHelper == null) {
            crossClientHelper = new CrossClientHelper(this);
        }
        return crossClientHelper;
    }

    /**
     * Gives a fresh client on the same Base and lets cloneClient copy state from this one, for
     * callers that need a separate client instance.
     */
    public CliClient getNewClient() {
        ServicedeskClient client = new ServicedeskClient(getBase());
        client.cloneClient(this);
        return client;
    }

    public String getClientName() {
        return "servicedesk";
    }

    /**
     * Test mode for the cloud license message is used only when the server string contains
     * "/demo-vendor" and the licenseTest option is set; both conditions must hold.
     */
    protected String getCloudLicenseMessage() {
        boolean doTesting = server.contains("/demo-vendor") && hasOption("licenseTest");
        String message = getUpmClient().getAddonHelper().getCloudLicenseMessage("org.ellaria.jira.cli", doTesting);
        return message;
    }

    /**
     * Adds one help entry per Action constant in declaration order; an action without a help case
     * contributes a null entry.
     */
    protected void addActionHelp(List<ActionHelp> list) {
        for (Action action : Action.values()) {
            list.add(getActionHelp(action.toString()));
        }
    }

    protected ActionHelp getActionHelp(String actionString) {
        Action action = Action.toAction(actionString);
        // Unknown action names give null rather than an exception, unlike getActionWithException.
        return action == null ? null : getActionHelp(action);
    }

    public boolean isValidAction(String action) {
        // A null action is rejected up front; any other string is matched case-insensitively
        // against the enum names.
        return action != null && Action.toAction(action.toUpperCase()) != null;
    }

    /**
     * Enum names are the action names in upper case; lookup upper-cases its input, so "getRequest"
     * and "GETREQUEST" both resolve to GETREQUEST.
     */
    public enum Action {
        GETCLIENTINFO, GETSERVERINFO, VALIDATELICENSE, RENDERREQUEST, RUN, RUNIF,
        RUNFROMSQL, RUNFROMCSV, RUNFROMLIST, RUNFROMORGANIZATIONLIST, RUNFROMPROJECTLIST,
        RUNFROMMYREQUESTLIST, RUNFROMCUSTOMERLIST, GETPROJECTLIST, ADDREQUESTTYPE,
        GETREQUESTTYPE, GETREQUESTTYPELIST, GETFIELDLIST, GETREQUEST, CREATEREQUEST, GETMYREQUESTLIST, ADDPARTICIPANTS,
        REMOVEPARTICIPANTS, GETPARTICIPANTLIST, ADDCUSTOMER, REMOVECUSTOMER, GETCUSTOMERLIST, ADDORGANIZATION,
        REMOVEORGANIZATION, ADDORGANIZATIONUSERS, REMOVEORGANIZATIONUSERS, GETORGANIZATIONLIST,
        GETORGANIZATIONUSERLIST;

        /**
         * Catches any exception from valueOf, which covers both an unknown name and a null string,
         * and maps it to null.
         */
        private static Action toAction(String string) {
            try {
                return valueOf(string.toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Same lookup as toAction, but a failed match becomes an InvalidActionClientException
         * carrying the shared "action not found" message.
         */
        private static Action getActionWithException(String string) throws InvalidActionClientException {
            try {
                return valueOf(string.toUpperCase());
            } catch (Exception e) {
                throw new InvalidActionClientException(CliClient.getActionNotFoundMessage(string));
            }
        }
    }

    /**
     * Dispatches one action and returns its text result; an unknown action name throws before any
     * server contact.
     */
    public String handleRequest(String actionString) throws ClientException, RemoteRestException {
        Action action = Action.getActionWithException(actionString);
        // getClientInfo is answered before the server and credential checks, so it works with no
        // server configured.
        if (action.equals(Action.GETCLIENTINFO)) {
            return getClientInfo();
        }

        // Server and credential checks come before any remote call below; every action after this
        // point needs both.
        verifyRequiredServer();
        verifyRequiredTokenOrPassword();
        // The Jira license is validated for every action except license validation itself and
        // server info; the flag passed is true when the action name starts with "run", e.g.
        // "runFromCsv".
        switch (action) {
            case VALIDATELICENSE:
            case GETSERVERINFO:
                break;
            default:
                try {
                    getJiraClient().validateLicense(actionString.toLowerCase().startsWith("run"));
                } catch (RemoteNotAuthorizedException e) {
                    if (getVerbose()) {
                        getOut().println("Ignoring not authorized message at least temporarily as it could be a portal only user. " + e.getMessage());
                    }
                }
                break;
        }
        switch (action) {
            case VALIDATELICENSE:
                // validateLicense is called here with true for every explicit license check, and
                // its text becomes the action result.
                return getJiraClient().validateLicense(true);
            case GETSERVERINFO:
                return getServerInfo();
            // Each run-style case calls runFromSetUp first and passes the continue, quiet and
            // simulate flags as true only when the user gave them on the command line.
            case RUN:
                runFromSetUp();
                return getRunHelper().run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNIF:
                runFromSetUp();
                return getRunHelper().runIf(getRequiredString("value"), getRegexPattern(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMSQL:
                runFromSetUp();
                return getRunHelper().runFromSql(getDatabaseParameters(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMCSV:
                runFromSetUp();
                return getRunHelper().runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMLIST:
                runFromSetUp();
                return getRunHelper().runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMPROJECTLIST:
                runFromSetUp();
                // The list-based runs pass the limit option and the regex pattern as selection
                // criteria, e.g. a limit of 10 processes at most ten projects.
                return getProjectHelper().runFromProjectList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"), getLimitParameter(), getRegexPattern());
            case RUNFROMORGANIZATIONLIST:
                runFromSetUp();
                return getOrganizationHelper().runFromOrganizationList(getString("project"), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"), getLimitParameter(), getRegexPattern());
            case RUNFROMMYREQUESTLIST:
                runFromSetUp();
                return getJsdRequestHelper().runFromMyRequestList(getString("project"), getString("type"), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"), getLimitParameter(), getRegexPattern());
            case RUNFROMCUSTOMERLIST:
                runFromSetUp();
                // Running over customers needs a project, whereas the organization and my-request
                // runs accept a missing project from getString.
                return getCustomerHelper().runFromCustomerList(getRequiredString("project"), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"), getLimitParameter(), getRegexPattern());
            case GETPROJECTLIST:
                // Plain list actions read the limit straight from the parsed arguments and filter
                // with the same regex pattern.
                return getProjectHelper().getProjectList(jsapResult.getInt("limit"), getRegexPattern());
            case ADDREQUESTTYPE:
                return getRequestTypeHelper().addRequestType(getRequiredString("project"), getRequiredString("name"), getRequiredString("issueType"),
                        getString("description"), getString("helpText"));
            case GETREQUESTTYPE:
                return getRequestTypeHelper().getRequestType(getRequiredString("project"), getRequiredString("type"));
            case GETREQUESTTYPELIST:
                return getRequestTypeHelper().getRequestTypeList(getRequiredString("project"), jsapResult.getInt("limit"), getRegexPattern());
            case GETFIELDLIST:
                return getRequestTypeHelper().getFieldList(getString("project"), getString("type"), jsapResult.getInt("limit"), getRegexPattern());
            case GETREQUEST:
                return getJsdRequestHelper().getRequest(getRequiredString("request"), getInteger("outputFormat"));
            case CREATEREQUEST: {
                // The project is resolved to a RemoteProject first, so an unknown project fails
                // before the request is created.
                RemoteProject remoteProject = getProjectHelper().getRemoteProject(getRequiredString("project"));
                return getJsdRequestHelper().createRequest(remoteProject, getRequiredString("type"), getString("forUser"), getString("participants"), getString("organization"));
            }
            case GETMYREQUESTLIST:
                return getJsdRequestHelper().getMyRequestList(getString("project"), getString("type"), jsapResult.getInt("limit"), getRegexPattern(), getInteger("outputFormat"));
            case ADDPARTICIPANTS:
                // Adding and removing participants share one helper method; the boolean picks the
                // direction, true to add and false to remove.
                return getParticipantHelper().addOrRemoveParticipants(getRequiredString("request"), getRequiredString("participants"), true);
            case REMOVEPARTICIPANTS:
                return getParticipantHelper().addOrRemoveParticipants(getRequiredString("request"), getRequiredString("participants"), false);
            case GETPARTICIPANTLIST:
                return getParticipantHelper().getParticipantList(getRequiredString("request"), jsapResult.getInt("limit"), getRegexPattern());
            case ADDCUSTOMER:
                // Customer actions first check for Cloud, so on a server deployment they throw
                // before any customer call.
                verifyNotServer();
                return getCustomerHelper().addCustomer(getRequiredString("customer"), getString("name"), getString("project"), jsapResult.userSpecified("continue"));
            case REMOVECUSTOMER:
                verifyNotServer();
                return getCustomerHelper().removeCustomer(getRequiredString("customer"), getRequiredString("project"));
            case GETCUSTOMERLIST:
                verifyNotServer();
                return getCustomerHelper().getCustomerList(getRequiredString("project"), jsapResult.getInt("limit"), getRegexPattern());
            case ADDORGANIZATION: {
                // Organization actions require Jira Service Desk 3.3 or later; a lower reported
                // version throws here, while a Cloud instance always passes because
                // checkJiraRelease accepts Cloud.
                validateServiceDeskRelease("3.3", true, null);
                // The organization can be given with either the organization or the name option,
                // and getRequiredString receives both names.
                return getOrganizationHelper().addOrganization(getRequiredString("organization", "name"), getString("project"), getString("request"),
                        jsapResult.userSpecified("continue"));
            }
            case REMOVEORGANIZATION: {
                validateServiceDeskRelease("3.3", true, null);
                return getOrganizationHelper().removeOrganization(getRequiredString("organization", "name"), getString("project"), getString("request"),
                        jsapResult.userSpecified("continue"));
            }
            case GETORGANIZATIONLIST: {
                validateServiceDeskRelease("3.3", true, null);
                return getOrganizationHelper().getOrganizationList(getString("project"), jsapResult.getInt("limit"), getRegexPattern());
            }
            case ADDORGANIZATIONUSERS: {
                validateServiceDeskRelease("3.3", true, null);
                return getOrganizationHelper().addOrRemoveUsers(getRequiredString("organization"), getRequiredString("participants"), true);
            }
            case REMOVEORGANIZATIONUSERS: {
                validateServiceDeskRelease("3.3", true, null);
                return getOrganizationHelper().addOrRemoveUsers(getRequiredString("organization"), getRequiredString("participants"), false);
            }
            case GETORGANIZATIONUSERLIST: {
                validateServiceDeskRelease("3.3", true, null);
                return getOrganizationHelper().getUserList(getRequiredString("organization"), jsapResult.getInt("limit"), getRegexPattern());
            }
            // Actions with no case here, such as RENDERREQUEST, fall through and return the empty
            // string.
            default:
        }
        return "";
    }

    /**
     * Calling isCloud triggers the server information lookup if it has not already been done.
     */
    protected void verifyNotCloud() throws ClientException, RemoteRestException {
        if (isCloud()) {
            throw new ClientException("Action not available for Cloud.");
        }
    }

    protected void verifyNotServer() throws ClientException, RemoteRestException {
        if (!isCloud()) {
            throw new ClientException("Action not available for Server.");
        }
    }

    /**
     * Builds the help entry for one action; the shared field option list is added to
     * createRequest's optional parameters.
     */
    protected ActionHelp getActionHelp(Action action) {
        String fields = "field, fields, field1, value1, field2, value2";
        switch (action) {
            case VALIDATELICENSE:
                return actionHelpForValidateLicense();
            case GETSERVERINFO:
                // The last argument lists the output formats the action accepts, numbered 1, 2 and
                // 999.
                return new ActionHelp("getServerInfo", "Get information about the Jira and Service Desk server.",
                        "", "outputFormat, dateFormat, file, append, encoding", "1 - basic, 2 - detai, 999 - all");
            case RUN:
                return getRunHelper().actionHelpForRun();
            case RUNIF:
                return getRunHelper().actionHelpForRunIf();
            case RUNFROMSQL:
                return getRunHelper().actionHelpForRunFromSql();
            case RUNFROMCSV:
                return getRunHelper().actionHelpForRunFromCsv();
            case RUNFROMLIST:
                return getRunHelper().actionHelpForRunFromList();
            case RUNFROMPROJECTLIST:
                return new ActionHelp("runFromProjectList", "Run actions for each project from a list based on selection criteria similar to getProjectList.",
                        "", "limit, regex, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex",
                        "", "serviceDesk, serviceDeskId, project, projectId");
            case RUNFROMORGANIZATIONLIST:
                return new ActionHelp("runFromOrganizationList", "Run actions for each organization from a list based on selection criteria similar to getOrganizationList.",
                        "", "project, limit, regex, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex",
                        "", "organization, organizationId");
            case RUNFROMMYREQUESTLIST:
                return new ActionHelp("runFromMyRequestList", "Run actions for each request from a list based on selection criteria similar to getMyRequestList.",
                        "", "project, type, limit, regex, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex",
                        "", "request, requestId");
            case RUNFROMCUSTOMERLIST:
                return new ActionHelp("runFromCustomerList", "Run actions for each customer associated with a project with filtering similar to getCustomerList.",
                        "", "project, limit, regex, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex",
                        "", "customer");
            case GETPROJECTLIST:
                return new ActionHelp("getProjectList", "List service desk projects with optional filtering by regex on project key.",
                        "", "regex, file, columns, encoding");
            case ADDREQUESTTYPE:
                return new ActionHelp("addRequestType", "Add request type. The Jira issue type id must be valid for the project.",
                        "project, name, issueType", "description, helpText");
            case GETREQUESTTYPE:
                return new ActionHelp("getRequestType", "Get request type.",
                        "project, type", "");
            case GETREQUESTTYPELIST:
                return new ActionHelp("getRequestTypeList", "List project's request types with optional filtering by regex on name.",
                        "project", "regex, file, columns, encoding");
            case GETFIELDLIST:
                return new ActionHelp("getFieldList", "List fields with optional filtering by regex on field name. Specify specific project and/or type to filter selections, otherwise they default to @all.",
                        "", "project, type, regex, file, columns, encoding");
            case GETREQUEST:
                return new ActionHelp("getRequest", "Get a request by key or id.",
                        "request", "file, encoding", "1 - basic, 2 - Jira view, 999 - all");
            case CREATEREQUEST:
                return new ActionHelp("createRequest", "Create a request for a service desk project.",
                        "project, type", "summary, description, forUser, organization, file, encoding, " + fields, "", "request, requestId");
            case GETMYREQUESTLIST:
                return new ActionHelp("getMyRequestList", "List requests the user is the reporter or a participatant with optional regex filtering on summary. You can also filter by service desk project and request type.",
                        "", "project, type, regex, limit, outputFormat, file, columns, encoding", "1 - basic, 2 - fields, 999 - all");
            case ADDPARTICIPANTS:
                return new ActionHelp("addParticipants", "Add one or more participants to a request.",
                        "request, participants", "");
            case REMOVEPARTICIPANTS:
                return new ActionHelp("removeParticipants", "Remove one or more participants from a request.",
                        "request, participants", "");
            case GETPARTICIPANTLIST:
                return new ActionHelp("getParticipantList", "List a request's participants with optional filtering by regex on name.",
                        "request", "regex, limit, file, encoding, columns, encoding");
            case ADDCUSTOMER:
                return new ActionHelp("addCustomer", "Cloud only. Add a customer globally as a portal only user or customer to a project. For adding a global customer, you must use an email address perhaps with an optional display name. If a project is provided, the new or existing customer will be added to the project.",
                        "customer", "name, project", "");
            case REMOVECUSTOMER:
                return new ActionHelp("removeCustomer", "Remove customer from a project.",
                        "customer, project", "");
            case GETCUSTOMERLIST:
                return new ActionHelp("getCustomerList", "Cloud only. List a project's customers with optional filtering by regex on customer email or name.",
                        "project", "regex, limit, file, columns, encoding");
            case ADDORGANIZATION:
                return new ActionHelp("addOrganization", "Add a new organization to the site or add an existing organization to a project.",
                        "organization", "project, continue");
            case REMOVEORGANIZATION:
                return new ActionHelp("removeOrganization", "Remove an organization from the site or from a project.",
                        "organization", "project, continue");
            case GETORGANIZATIONLIST:
                return new ActionHelp("getOrganizationList", "List site organizations or project specific organizations with optional filtering by regex on name.",
                        "", "project, regex, limit, file, columns, encoding");
            case ADDORGANIZATIONUSERS:
                return new ActionHelp("addOrganizationUsers", "Add uses to an organization.",
                        "organization, participants", "");
            case REMOVEORGANIZATIONUSERS:
                return new ActionHelp("removeOrganizationUsers", "Remove users from an organization.",
                        "organization, participants", "");
            case GETORGANIZATIONUSERLIST:
                return new ActionHelp("getOrganizationUserList", "List users in an organizations with optional filtering by regex on user id.",
                        "organization", "regex, limit, file, columns, encoding");
            case GETCLIENTINFO:
                return actionHelpForGetClientInfo();
        }
        // Reached for actions with no help case, such as RENDERREQUEST.
        return null;
    }

    /**
     * Supplies the default key columns when list output is written to a database table; an unknown
     * name throws, and actions not listed get an empty string.
     */
    protected String getDefaultDbTableKeys(String actionString) throws InvalidActionClientException {
        Action action = Action.getActionWithException(actionString);
        switch (action) {
            case GETPROJECTLIST:
            case GETREQUESTTYPELIST:
            case GETORGANIZATIONUSERLIST:
                return "id";
            case GETFIELDLIST:
                // Field rows are keyed by two columns together, service desk id and field id,
                // since a field id can appear under more than one service desk.
                return "service_desk_id,field_id";
            case GETPARTICIPANTLIST:
                return "request";
            case GETCLIENTINFO:
                return "client,version,name";
        }
        return "";
    }

    @Override
    protected void addParameters() {
        // Inherited options are registered first, and the service desk specific ones are added
        // after them.
        super.addParameters();
        addOption("project", "Service desk project name, key, or id. Also known as a service desk.");
        addOption("name", "Name.");
        addOption("request", "Request key or id.");
        addOption("type", "Request type name or id.");
        addOption("issueType", "Jira issue type id.");
        addServiceDeskUniqueParameters();
        addOption("summary", "Summary of a request.");
        addOption("description", "Description of a request.");
        addOption("components", "Comma separated list of component names or ids.");
        addOption("priority", "Request priority - name or id.");
        // Unlike the other options, "field" may be given several times, each as a field=value pair
        // split at the first equal sign.
        addOptionMultipleDeclarations("field", "Use to set fields using field=value syntax. The first equal sign (=) delineates the field name from it's value. This provides a more convenient and expandable way to set fields as an alternative to the fields and numbered field parameters. Values are trimmed unless single quoted and single quoted strings will have single quotes removed.");
        addOption("fields", "Deprecated. Use the multiple field parameters. Use to specify request fields. A comma separated list of key:value pairs. Single quote the key:value pair if it contains a comma (,) or line breaks. An alternative is to use a JSON formatted string to represent the list of key:value pairs.");
        // The numbered field and value options work in pairs; fieldN names a field and valueN
        // gives its value, for N from 1 to 8.
        addOption("field1", "Field name. Value is specified by the value1 parameter.");
        addOption("field2", "Field name. Value is specified by the value2 parameter.");
        addOption("field3", "Deprecated. Field name. Value is specified by the value3 parameter.");
        addOption("field4", "Deprecated. Field name. Value is specified by the value4 parameter.");
        addOption("field5", "Deprecated. Field name. Value is specified by the value5 parameter.");
        addOption("field6", "Deprecated. Field name. Value is specified by the value6 parameter.");
        addOption("field7", "Deprecated. Field name. Value is specified by the value7 parameter.");
        addOption("field8", "Deprecated. Field name. Value is specified by the value8 parameter.");
        addOption("value1", "Value corresponding to the field1 parameter name.");
        addOption("value2", "Value corresponding to the field2 parameter name.");
        addOption("value3", "Deprecated. Value corresponding to the field3 parameter name.");
        addOption("value4", "Deprecated. Value corresponding to the field4 parameter name.");
        addOption("value5", "Deprecated. Value corresponding to the field5 parameter name.");
        addOption("value6", "Deprecated. Value corresponding to the field6 parameter name.");
        addOption("value7", "Deprecated. Value corresponding to the field7 parameter name.");
        addOption("value8", "Deprecated. Value corresponding to the field8 parameter name.");
    }

    /**
     * Registers the options that belong only to service desk actions: help text, customer,
     * participants, organization and forUser.
     */
    protected void addServiceDeskUniqueParameters() {
        addOption("helpText", "Help text.");
        addOption("customer", "A customer identified by an email address and name. Usually means a portal only user, but, in some cases, may also include full users.");
        addOption("participants", "A comma separated list of user ids for request participation or as organization members.");
        addOption("organization", "Organization name or id representing a grouping of users primarily for access permissions.");
        addOption("forUser", "Request is made on behalf of another user.");
    }

    /**
     * Credential options come only from the cloud credential set, replacing the inherited choice.
     */
    protected void addParametersForCredentials() {
        addParametersForCredentialsAtlassianCloud();
    }

    @Override
    protected String getAppendParameterDescription() {
        // Prepends the service desk fields that support appending to the inherited description
        // text.
        return "Append values to existing values for version fields, components field, and custom fields supporting multiple values. " + super.getAppendParameterDescription();
    }

    /**
     * Returns the raw limit option; the list and run actions pass it straight to the helpers.
     */
    public int getLimitParameter() {
        return jsapResult.getInt("limit");
    }

    public RemoteUser getJiraUser(String user, boolean throwException) throws RemoteRestException, ClientException {
        // User lookup goes through the Jira client's user helper, and throwException decides
        // whether a missing user throws or yields null.
        return getJiraClient().getUserHelper().getUser2(null, user, null, throwException);
    }

    /**
     * Returns the form a service desk call expects: the user key on Cloud and the user id on a
     * server, or null when the user is not found and throwException is false.
     */
    public String getServiceDeskUserName(String user, boolean throwException) throws ClientException, RemoteRestException {
        RemoteUser remoteUser = getJiraUser(user, throwException);
        if (remoteUser != null) {
            return isCloud() ? remoteUser.getUserKey() : remoteUser.getUserId();
        }
        return null;
    }

    /**
     * Lookup never throws for a missing user in the first step; the fallback below decides what
     * happens instead.
     */
    public String getServiceDeskUserName(String user) throws ClientException, RemoteRestException {
        String name = getServiceDeskUserName(user, false);
        if (name == null) {
            // Input that looks like an email, anything matching ".+@.+" such as "a@b", is passed
            // through unchanged, since it may name a customer unknown to Jira; any other unknown
            // value throws "User ... not found.".
            if (user.matches(".+@.+")) {
                name = user;
            } else {
                throw new ClientException("User " + CliUtils.quoteString(user) + " not found.");
            }
        }
        return name;
    }

    /**
     * Turns a comma-separated participant list into Cloud user keys; single-quoted entries keep
     * embedded commas, and any unknown user throws because lookup runs with throwException true.
     */
    public String getParticipantsForCloud(String participants) throws ClientException, RemoteRestException {
        List<String> users = CsvUtilities.csvDataAsListWithSingleQuote(participants);
        RemoteUser remoteUser = null;
        StringBuilder builder = new StringBuilder();
        for (String user : users) {
            remoteUser = getJiraUser(user, true);
            // Each key is followed by a comma, so two users resolving to keys k1 and k2 give
            // "k1,k2,".
            builder.append(remoteUser.getUserKey()).append(',');
        }
        return builder.toString();
    }

    /**
     * An outputFormat above 1 gives the formatted report from the Galdalin helper; format 1 gives
     * a one-line summary built from the cached server information.
     */
    public String getServerInfo() throws ClientException, RemoteRestException {
        ServerInfo info = getRemoteServerInfo();
        if (jsapResult.getInt("outputFormat") > 1) {
            // On Cloud, a fresh license check is forced before the detailed report so the license
            // message it shows is current.
            if (isCloud()) {
                info.forceCloudLicenseCheck();
                info.checkAndSetLicenseMessage(server, this);
            }
            return getGaldalinRequestHelper().getServerInfoWithFormat();
        } else {
            StringBuilder builder = new StringBuilder();
            // Summary layout: "Jira Service Desk version: V, platform version: P, build: B, build
            // date: D, url: U", with the build date formatted by the date format helper.
            builder.append("Jira Service Desk version: ").append(getRemoteServerInfo().getVersion());
            builder.append(", platform version: ").append(getRemoteServerInfo().getPlatformVersion());
            builder.append(", build: ").append(getRemoteServerInfo().getBuild());
            builder.append(", build date: ").append(getDateFormatHelper().getJsonDateAsString(getRemoteServerInfo().getBuildDate(), true));
            builder.append(", url: ").append(getRemoteServerInfo().getBaseUrl());
            return standardFinishNew("", builder);
        }
    }

    /**
     * Returns the cached server information, fetching it only when the cache is empty; a client
     * whose parent is a ServicedeskClient always delegates to the parent, so both share one cache.
     */
    public ServerInfo getRemoteServerInfo() throws ClientException, RemoteRestException {
        if (serverInfo == null) {
            if (parentClient != null && parentClient instanceof ServicedeskClient) {
                return ((ServicedeskClient) parentClient).getRemoteServerInfo();
            }
            // When the Galdalin helper may be used, its info is stored first, and
            // getServerInfoAlternate then builds a new object from /info, merges the Galdalin
            // connector data into it and replaces the cached field; its return value is not
            // needed.
            if (okToTryGaldalinClient()) {
                setRemoteServerInfo(getGaldalinRequestHelper().getServerInfo());
                getServerInfoAlternate();
            } else {
                setRemoteServerInfo(getServerInfoAlternate());
            }
        }
        // The license message is checked against the current server string on every call,
        // including calls that hit the cache.
        serverInfo.checkAndSetLicenseMessage(server, this);
        return serverInfo;
    }

    /**
     * Writes go to the parent client when there is a ServicedeskClient parent, keeping one shared
     * cache for the whole client chain.
     */
    public void setRemoteServerInfo(ServerInfo serverInfo) {
        if (parentClient != null && parentClient instanceof ServicedeskClient) {
            ((ServicedeskClient) parentClient).setRemoteServerInfo(serverInfo);
        } else {
            this.serverInfo = serverInfo;
        }
    }

    /**
     * Builds server information from the service desk /info resource; the cached field is set to
     * the new object at once, before the request is made, so isCloud calls made while it is built
     * read this partly filled object.
     */
    public ServerInfo getServerInfoAlternate() throws ClientException, RemoteRestException {
        serverInfo = new ServerInfo();
        String request = "/info";
        long responseTime = System.currentTimeMillis();
        // The helper is kept in a local variable because getRequestHelper returns a new instance
        // each time, and the response code, URL and JSON must come from the instance that made the
        // request.
        DefaultRequestHelper helper = getRequestHelper();
        try {
            helper.makeStandardRequest(request);
        } catch (RemoteRestException e) {
            // A 404 means the /info resource is missing and is reported as a version requirement;
            // every other failure is rethrown unchanged.
            if (helper.getResponseCode() == 404) {
                throw new ClientException("Service Desk 3.2 or higher is required to be installed on the Jira server. The following did not return data: " + helper.getResponseUrl() + ".");
            }
            throw e;
        }
        // The measured time covers only the /info request, not the Galdalin lookups that follow.
        responseTime = System.currentTimeMillis() - responseTime;
        JSONObject json = helper.getResponseJson();
        serverInfo.setProduct("Jira Service Desk");
        serverInfo.setVersion(JsonUtils.getString(json, "version"));
        serverInfo.setPlatformVersion(JsonUtils.getString(json, "platformVersion"));
        serverInfo.setProductIsLicensed(JsonUtils.getBooleanOrNull(json, "isLicensedForUse"));
        serverInfo.setBuild(JsonUtils.getString(json, "buildChangeSet"));
        String buildDate = JsonUtils.getString(json, "buildDate");
        JSONObject buildDateJson = JsonUtils.getJsonOrNull(buildDate);
        // The build date may itself be a JSON string; when it parses as JSON, its "jira" member is
        // used, otherwise the raw string is kept.
        serverInfo.setBuildDate(buildDateJson != null ? JsonUtils.getString(buildDateJson, "jira") : buildDate);
        // The base URL is taken from the self link in "_links" by cutting at "/rest/", so a self
        // value of "X/rest/servicedeskapi/info" gives "X".
        String self = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(json, "_links")), "self");
        int index = self.indexOf("/rest/");
        // A self link that starts with "/rest/" or does not contain it leaves the base URL unset.
        if (index > 0) {
            serverInfo.setBaseUrl(self.substring(0, index));
        }
        // Cloud is assumed when the platform version passes the check against "1000" or has no dot
        // at all, e.g. a platform version of "1001" with no dot counts as Cloud.
        serverInfo.setCloud(checkJiraRelease("1000", serverInfo.getPlatformVersion()) || !serverInfo.getPlatformVersion().contains("."));
        // License status is set from isCloud, which reads the object being built here.
        serverInfo.setLicenseStatus(isCloud());
        // Connector details come from the Galdalin helper only when it has server info. Otherwise
        // the connector is marked unavailable.
        if (getGaldalinRequestHelper().isServerInfoAvailable()) {
            ServerInfo galdalinServerInfo = getGaldalinRequestHelper().getServerInfo();
            serverInfo.setConnectorAvailable(galdalinServerInfo.getConnectorAvailable());
            serverInfo.setLicenseMessage(galdalinServerInfo.getLicenseMessage());
            serverInfo.setConnectorVersion(galdalinServerInfo.getConnectorVersion());
            serverInfo.setTitle(galdalinServerInfo.getTitle());
            serverInfo.setTime(galdalinServerInfo.getTime());
        } else {
            serverInfo.setConnectorAvailable(false);
            // Gives "Not available for this Cloud instance." when license status is true, and
            // plain "Not available" otherwise.
            serverInfo.setLicenseMessage("Not available" + (serverInfo.getLicenseStatus() ? " for this Cloud instance." : ""));
        }
        serverInfo.setResponseTime(responseTime);
        // Hands the finished object back to the Galdalin helper, so both sources report the same
        // ServerInfo.
        getGaldalinRequestHelper().setServerInfo(serverInfo);
        return serverInfo;
    }

    /**
     * Checks the reported service desk version against a minimum; a missing version always throws,
     * whatever throwException says.
     */
    public boolean validateServiceDeskRelease(String minimumRelease, boolean throwException, String messageSegment) throws ClientException, RemoteRestException {
        String release = getRemoteServerInfo().getVersion();
        if (release == null) {
            throw new ClientException("Unexpected error retrieving the Jira Service Desk version.");
        } else if (!checkJiraRelease(minimumRelease, release)) {
            if (throwException) {
                // With messageSegment "for this action" and minimum "3.3" the message reads "Jira
                // Service Desk 3.3 or higher is required for this action.".
                throw new ClientException("Jira Service Desk " + minimumRelease + " or higher is required" + (messageSegment != null ? " " + messageSegment : "") + ".");
            }
            return false;
        }
        return true;
    }

    /**
     * Compares dot-separated release strings with CliUtils; any Cloud instance passes whatever the
     * version, because isCloud is ORed into the result.
     */
    protected boolean checkJiraRelease(String minimumRelease, String jiraRelease) throws ClientException, RemoteRestException {
        if (verbose) {
            getOut().println("check Jira release: " + jiraRelease);
        }
        return CliUtils.compareSeparatedGreaterThanOrEqual(jiraRelease, minimumRelease, ".") || isCloud();
    }

    /**
     * Same test as verifyNotServer with a different message; both fetch server information on
     * first use.
     */
    protected void requiresCloud() throws ClientException, RemoteRestException {
        if (!isCloud()) {
            throw new ClientException("This action is only available for Cloud at this time.");
        }
    }

    /**
     * Reads the cloud flag from the cached server information, so the first call may make the
     * remote /info request.
     */
    public boolean isCloud() throws ClientException, RemoteRestException {
        return getRemoteServerInfo().isCloud();
    }
}
