/*
 * Client for the add-on manager REST path that does its work only through other code:
 * handleRequest rejects every action, and requests go through the AddonHelper, which holds this
 * client. getNewClient builds a fresh instance on the same Base and passes this client to
 * cloneClient.
 */
package com.galdalin.upm.cli;

import com.galdalin.upm.cli.helpers.AddonHelper;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.DefaultRemoteClient;

/**
 * The server's add-on manager REST API, used by other clients as a delegate; never parsed on its
 * own.
 */
public class UpmClient extends DefaultRemoteClient {
    protected AddonHelper addonHelper;

    public UpmClient(Base base) {
        super(base);
    }

    @Override
    public String getDefaultServiceExtension() {
        return "/rest/plugins/1.0";
    }

    @Override
    public String getClientName() {
        return "upm";
    }

    @Override
    public CliClient getNewClient() {
        UpmClient client = new UpmClient(getBase());
        client.cloneClient(this);
        return client;
    }

    @Override
    public String handleRequest(String action) throws ClientException {
        // Every action name is invalid here, so a command line aimed at this client always fails.
        throw new InvalidActionClientException(getActionNotFoundMessage(action));
    }

    public AddonHelper getAddonHelper() {
        // Created on the first call and then reused, so all callers share one helper.
        if (addonHelper == null) {
            addonHelper = new AddonHelper(this);
        }
        return addonHelper;
    }
}
