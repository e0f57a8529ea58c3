package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;

/**
 * The base of the service desk helpers.
 */
public class Helper {

  protected final ServicedeskClient client;

  public Helper(final ServicedeskClient client) {
    this.client = client;
  }
}
