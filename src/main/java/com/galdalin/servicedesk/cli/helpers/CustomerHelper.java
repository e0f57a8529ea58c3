package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;

import java.util.List;
import java.util.regex.Pattern;

import org.ellaria.common.cli.CliClient;

public class CustomerHelper extends Helper {

  public CustomerHelper(final ServicedeskClient client) {
    super(client);
  }

  public String runFromCustomerList(final String projectText, final boolean continueOnError, final boolean quiet, final boolean simulate, final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public String addCustomer(final String customer, final String name, final String projectText, final boolean continueOnError) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public String removeCustomer(final String customer, final String projectText) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }

  public String getCustomerList(final String projectText, final int maxResults, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
    throw new UnsupportedOperationException();
  }
}
