/*
 * Adds, removes and lists the participants of a service desk request. Changes first resolve the
 * request through the request helper, then send a user body from getUsersBody to the request's
 * participants endpoint. Listing builds the endpoint straight from the key, with no lookup, and
 * pages it through getRemoteUserList.
 */
package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteRequest;

import java.util.regex.Pattern;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * Participants of a request.
 */
public class ParticipantHelper extends Helper {

  public ParticipantHelper(final ServicedeskClient client) {
    super(client);
  }

  public String addOrRemoveParticipants(final String requestKey, final String participants, final boolean add)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final RemoteRequest request = client.getJsdRequestHelper().getRemoteRequest(requestKey, true);
    // POST adds and DELETE removes, with the same body and endpoint.
    send(add ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.DELETE, request.getRequestForParticipants(),
        getUsersBody(participants));
    return "Participants " + (add ? "added to" : "removed from") + " request " + request.getKey() + ".";
  }

  /**
   * The pattern matches the display name.
   */
  public String getParticipantList(final String requestKey, final int maxResults, final Pattern pattern)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    // The key is used as given here, since no request lookup is made before the list is read.
    return getUserListOutput(getRemoteUserList(RemoteRequest.getRequest(requestKey) + "/participant", maxResults, pattern, "displayName"));
  }
}
