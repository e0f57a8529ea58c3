/*
 * Asks the connector add-on's serverInfo resource once per helper, caches the answer in a
 * ServerInfo, and formats that info as labelled lines for the client's output. getServerInfo
 * creates the cache before sending, so after a failed request later calls return that unfilled
 * ServerInfo without asking again. getServerInfoWithFormat reads the cache through getServerInfo
 * and hands the lines to standardFinishNew.
 */
package org.ellaria.common.cli.requesthelpers;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.cli.ServerInfo;

/**
 * The vendor connector add-on on the server, and the server information the client holds.
 */
public class GaldalinRequestHelper extends DefaultRequestHelper {
    /**
     * Starts with /rest/, so makeStandardRequest takes it from the server root, not from the
     * client's default service.
     */
    static final String SERVER_INFO_REQUEST = "/rest/galdalin/1.0/serverInfo";

    protected ServerInfo serverInfo;
    /**
     * True only after a 2xx answer was read; it stays false when the request failed, even though
     * serverInfo is then set.
     */
    protected boolean serverInfoAvailable;

    public GaldalinRequestHelper(DefaultRemoteClient client) {
        super(client);
    }

    /**
     * Asks the connector once; without an answer the info is empty.
     */
    public ServerInfo getServerInfo() {
        if (serverInfo == null) {
            serverInfo = new ServerInfo();
            try {
                // The request uses whatever request type, parameters and body are currently set on
                // this helper.
                makeStandardRequest(SERVER_INFO_REQUEST);
                JSONObject json = getResponseJson();
                serverInfo.setConnectorAvailable(true);
                serverInfo.setConnectorVersion(JsonUtils.getString(json, "connectorVersion"));
                serverInfo.setTitle(JsonUtils.getString(json, "title"));
                serverInfo.setTime(JsonUtils.getString(json, "time"));
                serverInfo.setLicenseMessage(JsonUtils.getString(json, "licenseMessage"));
                serverInfoAvailable = true;
            } catch (CliClient.ClientException | CliClient.RemoteRestException e) {
                if (client.getVerbose()) {
                    client.getOut().println("Connector not available: " + e.getMessage());
                }
            }
        }
        return serverInfo;
    }

    public boolean isServerInfoAvailable() {
        return serverInfoAvailable;
    }

    /**
     * Replaces the cache; passing null makes the next getServerInfo ask the server again.
     */
    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public String getServerInfoWithFormat() throws CliClient.ClientException {
        ServerInfo info = getServerInfo();
        StringBuilder sb = new StringBuilder();
        PrettyUtils.appendLine(sb, "Product", info.getProduct());
        PrettyUtils.appendLine(sb, "Version", info.getVersion());
        PrettyUtils.appendLine(sb, "Platform version", info.getPlatformVersion());
        PrettyUtils.appendLine(sb, "Build", info.getBuild());
        // The build date goes through the client's date helper rather than being printed as raw
        // JSON text.
        PrettyUtils.appendLine(sb, "Build date", client.getDateFormatHelper().getJsonDateAsString(info.getBuildDate(), false));
        PrettyUtils.appendLine(sb, "Base URL", info.getBaseUrl());
        PrettyUtils.appendLine(sb, "Cloud", CliUtils.getYesNo(info.isCloud()));
        // Null means the licence state is unknown, shown as a blank value instead of No.
        PrettyUtils.appendLine(sb, "Licensed for use", info.getProductIsLicensed() == null ? "" : CliUtils.getYesNo(info.getProductIsLicensed()));
        PrettyUtils.appendLine(sb, "License message", info.getLicenseMessage());
        PrettyUtils.appendLine(sb, "Connector available", CliUtils.getYesNo(info.getConnectorAvailable()));
        // The connector rows use appendLineNotBlank, unlike the rows above, which use appendLine.
        PrettyUtils.appendLineNotBlank(sb, "Connector version", info.getConnectorVersion());
        PrettyUtils.appendLineNotBlank(sb, "Title", info.getTitle());
        PrettyUtils.appendLineNotBlank(sb, "Time", info.getTime());
        PrettyUtils.appendLine(sb, "Response time", info.getResponseTime() + " ms");
        return client.standardFinishNew("", sb);
    }
}
