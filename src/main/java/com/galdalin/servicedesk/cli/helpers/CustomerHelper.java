/*
 * Manages service desk customers: it creates them by email, adds them to or removes them from a
 * project's customer list, lists a project's customers and runs a set of action lines once for
 * each listed customer. Every project-scoped call first resolves the project text through the
 * client's project helper, then targets the /servicedesk/{id}/customer endpoint built by
 * getRequest. Requests go through the inherited send. Member bodies come from getUsersBody, so the
 * same customer text is sent as usernames on Server and is converted by the client into account
 * ids on Cloud.
 */
package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteProject;
import com.galdalin.servicedesk.cli.objects.RemoteUser;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * Customers (Cloud): portal users identified by email, and the projects they belong to.
 */
public class CustomerHelper extends Helper {

  public CustomerHelper(final ServicedeskClient client) {
    super(client);
  }

  /**
   * Creates the customer, then adds it to the project when one is given. With continueOnError an
   * existing customer is no error.
   */
  @SuppressWarnings("unchecked")
  public String addCustomer(final String customer, final String name, final String projectText, final boolean continueOnError)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final JSONObject postData = new JSONObject();
    postData.put("email", customer);
    postData.put("displayName", StringUtils.isBlank(name) ? customer : name);
    String message = "Customer " + CliUtils.quoteString(customer);
    try {
      send(DefaultRequestHelper.RequestType.POST, "/customer", postData);
      message += " added.";
    } catch(final CliClient.RemoteInvalidRequestException e) {
      if(!continueOnError) {
        throw e;
      }
      message += " already exists.";
    }
    // The project step runs whether the create call succeeded or was rejected under
    // continueOnError; a blank project text skips it.
    if(StringUtils.isNotBlank(projectText)) {
      final RemoteProject project = client.getProjectHelper().getRemoteProject(projectText);
      send(DefaultRequestHelper.RequestType.POST, getRequest(project), getUsersBody(customer));
      message += " Customer added to project " + project.getProjectKey() + ".";
    }
    return message;
  }

  /**
   * Removes the customer only from the project's customer list and does not delete the customer
   * record. An unknown project text throws ClientException from the project lookup.
   */
  public String removeCustomer(final String customer, final String projectText) throws CliClient.ClientException,
      CliClient.RemoteRestException {
    final RemoteProject project = client.getProjectHelper().getRemoteProject(projectText);
    send(DefaultRequestHelper.RequestType.DELETE, getRequest(project), getUsersBody(customer));
    return "Customer " + CliUtils.quoteString(customer) + " removed from project " + project.getProjectKey() + ".";
  }

  /**
   * The pattern matches the email or the display name.
   */
  protected List<RemoteUser> getRemoteCustomerList(final String projectText, final int maxResults, final Pattern pattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    // Pages through the project's customers with the inherited getList and keeps at most
    // maxResults entries.
    return getRemoteUserList(getRequest(client.getProjectHelper().getRemoteProject(projectText)), maxResults, pattern,
        "emailAddress", "displayName");
  }

  public String getCustomerList(final String projectText, final int maxResults, final Pattern pattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    return getUserListOutput(getRemoteCustomerList(projectText, maxResults, pattern));
  }

  /**
   * Fetches the filtered list first. For each customer it sets the customer replacement variable
   * to the email and runs the same lines, and the counts add up across all customers into one
   * completion message. Afterwards the replace map entry still holds the last customer's email.
   */
  public String runFromCustomerList(final String projectText, final boolean continueOnError, final boolean quiet, final boolean simulate,
      final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    final TrackingCounts counts = new TrackingCounts();
    final List<String> lineList = client.getRunFromLineList();
    for(final RemoteUser customer : getRemoteCustomerList(projectText, maxResults, pattern)) {
      client.getReplaceMap().put("customer", customer.getEmailAddress());
      client.getRunHelper().runLines(lineList, counts, continueOnError, quiet, simulate);
    }
    return client.getRunActionCompletionMessage(counts, quiet);
  }

  /**
   * Builds the endpoint from the service desk id, not from the project id or key.
   */
  protected static String getRequest(final RemoteProject project) {
    return "/servicedesk/" + project.getIdString() + "/customer";
  }
}
