package org.ellaria.common.cli.helpers;

import org.ellaria.common.cli.CliClient;

/**
 * The base for a client's helper towards other clients; the framework needs nothing more of it.
 */
public class DefaultCrossClientHelper {
    protected final CliClient client;

    public DefaultCrossClientHelper(CliClient client) {
        this.client = client;
    }
}
