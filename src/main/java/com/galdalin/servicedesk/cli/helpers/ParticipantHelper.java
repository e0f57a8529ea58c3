package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;

import java.util.List;
import java.util.regex.Pattern;

import org.ellaria.common.cli.CliClient;

public class ParticipantHelper extends Helper {

  public ParticipantHelper(final ServicedeskClient client) {
    super(client);
  }

  public String addOrRemoveParticipants(final String requestKey, final String participants, final boolean add) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public String getParticipantList(final String requestKey, final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }
}
