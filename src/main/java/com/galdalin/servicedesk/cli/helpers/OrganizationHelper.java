package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteOrganization;
import com.galdalin.servicedesk.cli.objects.RemoteProject;
import com.galdalin.servicedesk.cli.objects.RemoteUser;

import java.util.List;
import java.util.regex.Pattern;

import org.ellaria.common.cli.CliClient;

public class OrganizationHelper extends Helper {

  public OrganizationHelper(final ServicedeskClient client) {
    super(client);
  }

  public String runFromOrganizationList(final String projectText, final boolean continueOnError, final boolean quiet, final boolean simulate, final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public String addOrganization(final String name, final String projectText, final String requestKey, final boolean continueOnError) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public String removeOrganization(final String name, final String projectText, final String requestKey, final boolean continueOnError) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public String getOrganizationList(final String projectText, final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public String addOrRemoveUsers(final String organizationText, final String participants, final boolean add) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public String getUserList(final String organizationText, final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public List<RemoteUser> getUserList(final RemoteOrganization organization, final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public List<RemoteOrganization> getRemoteOrganizationList(final RemoteProject project, final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public RemoteOrganization getOrganization(final String text, final boolean throwIfMissing, final RemoteProject project) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }
}
