package org.ellaria.common.cli;

import com.martiansoftware.jsap.JSAPResult;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.cli.requesthelpers.GaldalinRequestHelper;

/**
 * A client of a remote server: its address, credentials, requests and licence resource.
 */
public abstract class DefaultRemoteClient extends CliClient {
    protected String server = "";
    protected String user = "";
    protected String password = "";
    protected String token = "";
    protected GaldalinRequestHelper galdalinRequestHelper;
    protected DateFormatHelper dateFormatHelper;

    public DefaultRemoteClient(Base base) {
        super(base);
    }

    /**
     * Takes the server and credentials given in the result, keeping inherited ones otherwise.
     */
    @Override
    public void setJsapResult(JSAPResult jsapResult) {
        super.setJsapResult(jsapResult);
        server = StringUtils.stripEnd(StringUtils.defaultIfEmpty(jsapResult.getString("server"), server), "/");
        user = StringUtils.defaultIfEmpty(jsapResult.getString("user"), user);
        password = StringUtils.defaultIfEmpty(jsapResult.getString("password"), password);
        token = StringUtils.defaultIfEmpty(jsapResult.getString("token"), token);
    }

    /**
     * Makes this client a child of the parent, with its server, credentials and settings.
     */
    public void cloneClient(DefaultRemoteClient parent) {
        parent.copyConnectionTo(this);
        parentClient = parent;
    }

    /**
     * Hands this client's server, credentials, parameters and settings to a delegated client.
     */
    public void setInfoForDelegatedClient(DefaultRemoteClient client) {
        if (jsapResult != null) {
            client.setJsapResult(jsapResult);
        }
        copyConnectionTo(client);
    }

    protected void copyConnectionTo(DefaultRemoteClient client) {
        client.server = server;
        client.user = user;
        client.password = password;
        client.token = token;
        client.setVerbose(verbose);
        client.setDebug(debug);
    }

    @Override
    protected void addParameters() {
        super.addParameters();
        addOption("server", "Server URL.");
        addParametersForCredentials();
    }

    protected void addParametersForCredentials() {
        addOption("user", "User name for the remote access.");
        addOption("password", "User password for the remote access.");
    }

    /**
     * Also the token, which Cloud takes in place of the password.
     */
    protected void addParametersForCredentialsAtlassianCloud() {
        addOption("user", "User name or email for the remote access.");
        addOption("password", "User password for the remote access.");
        addOption("token", "API token, used in place of the password.");
    }

    public void verifyRequiredServer() throws ParameterClientException {
        if (server.isEmpty()) {
            throw new ParameterClientException("Missing required parameter: server.");
        }
    }

    public void verifyRequiredTokenOrPassword() throws ParameterClientException {
        if (user.isEmpty()) {
            throw new ParameterClientException("Missing required parameter: user.");
        }
        if (password.isEmpty() && token.isEmpty()) {
            throw new ParameterClientException("Missing required parameter: password or token.");
        }
    }

    public String getServer() {
        return server;
    }

    public String getUser() {
        return user;
    }

    /**
     * The token when given, else the password.
     */
    public String getSecret() {
        return token.isEmpty() ? password : token;
    }

    public DefaultRequestHelper getRequestHelper() {
        return new DefaultRequestHelper(this);
    }

    /**
     * Prefix of requests that do not start with /rest/.
     */
    public String getDefaultServiceExtension() {
        return "";
    }

    public GaldalinRequestHelper getGaldalinRequestHelper() {
        if (galdalinRequestHelper == null) {
            galdalinRequestHelper = new GaldalinRequestHelper(this);
            // A child shows the server information its parent holds.
            if (parentClient instanceof DefaultRemoteClient) {
                galdalinRequestHelper.setServerInfo(((DefaultRemoteClient) parentClient).getGaldalinRequestHelper().getServerInfo());
            }
        }
        return galdalinRequestHelper;
    }

    public boolean okToTryGaldalinClient() {
        return true;
    }

    public DateFormatHelper getDateFormatHelper() {
        if (dateFormatHelper == null) {
            dateFormatHelper = new DateFormatHelper(this);
        }
        return dateFormatHelper;
    }

    public String getLicenseAddonKey() {
        return "org.ellaria." + getClientName() + ".cli";
    }

    public String getLicenseRestRequest() {
        return "/rest/" + getLicenseAddonKey() + "/1.0/license";
    }

    /**
     * Null here; a client that runs on Cloud gives its Cloud licence message.
     */
    protected String getCloudLicenseMessage() {
        return null;
    }
}
