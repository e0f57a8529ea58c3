/*
 * Gives the inherited cross-client helper its service desk client and adds no behaviour of its
 * own.
 */
package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;

import org.ellaria.common.cli.helpers.DefaultCrossClientHelper;

public class CrossClientHelper extends DefaultCrossClientHelper {

  public CrossClientHelper(final ServicedeskClient client) {
    super(client);
  }
}
