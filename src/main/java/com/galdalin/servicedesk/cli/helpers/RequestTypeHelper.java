package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteField;
import com.galdalin.servicedesk.cli.objects.RemoteProject;
import com.galdalin.servicedesk.cli.objects.RemoteRequestType;

import java.util.List;
import java.util.regex.Pattern;

import org.ellaria.common.cli.CliClient;

public class RequestTypeHelper extends Helper {

  public RequestTypeHelper(final ServicedeskClient client) {
    super(client);
  }

  public String addRequestType(final String projectText, final String name, final String issueType, final String description, final String helpText) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public String getRequestType(final String projectText, final String typeText) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public String getRequestTypeList(final String projectText, final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public String getFieldList(final String projectText, final String typeText, final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public List<RemoteField> getRemoteFieldList(final RemoteRequestType requestType, final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public List<RemoteField> getRemoteFieldList(final String projectText, final String typeText, final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public RemoteRequestType getRemoteRequestType(final RemoteProject project, final String text, final boolean throwIfMissing) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }
}
