package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteProject;

import java.util.List;
import java.util.regex.Pattern;

import org.ellaria.common.cli.CliClient;

public class ProjectHelper extends Helper {

  public ProjectHelper(final ServicedeskClient client) {
    super(client);
  }

  public String runFromProjectList(final boolean continueOnError, final boolean quiet, final boolean simulate, final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public String getProjectList(final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public RemoteProject getRemoteProject(final String text) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }
}
