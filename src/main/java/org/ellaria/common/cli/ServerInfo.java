/*
 * Holds what is known about the server, filled through setters and read through getters; nothing
 * here fetches the values. The only logic is the Cloud licence check, which keeps one message per
 * server. checkAndSetLicenseMessage asks the client for a new message only when the holder is
 * marked as Cloud and either the server differs from the one last checked or
 * forceCloudLicenseCheck was called since then. setCloud(true) must therefore come before the
 * check, or the check does nothing.
 */
package org.ellaria.common.cli;

/**
 * What the client learns about the server: its product and version from the server itself, and
 * the connector and licence details where they are available.
 */
public class ServerInfo {
    protected String product;
    protected String version;
    protected String platformVersion;
    /**
     * A boxed Boolean, so unlike the primitive flags it starts as null until it is set.
     */
    protected Boolean productIsLicensed;
    protected String build;
    protected String buildDate;
    protected String baseUrl;
    protected boolean cloud;
    protected boolean licenseStatus;
    protected String licenseMessage;
    protected boolean connectorAvailable;
    protected String connectorVersion;
    protected String title;
    protected String time;
    protected long responseTime;
    // The server whose Cloud licence message is held, and whether the next check must ask again.
    protected String licenseCheckedServer;
    protected boolean forceLicenseCheck;

    /**
     * On Cloud, asks the client for the licence message once per server, or again when forced.
     */
    public void checkAndSetLicenseMessage(String server, DefaultRemoteClient client) {
        // For example, the first call for server s1 asks the client, a second call for s1 keeps
        // the stored message, and a call for s2 asks again. licenseCheckedServer starts as null,
        // so the first call always asks; server must not be null, because equals is called on it.
        if (cloud && (forceLicenseCheck || !server.equals(licenseCheckedServer))) {
            licenseCheckedServer = server;
            // The force flag is cleared before the client is asked, so one forceCloudLicenseCheck
            // call covers only one check.
            forceLicenseCheck = false;
            // The stored message is replaced even by null, which
            // DefaultRemoteClient.getCloudLicenseMessage returns unless a subclass overrides it.
            licenseMessage = client.getCloudLicenseMessage();
        }
    }

    public void forceCloudLicenseCheck() {
        // Takes effect only at the next checkAndSetLicenseMessage call, and only while cloud is
        // true; until then the flag stays set.
        forceLicenseCheck = true;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public Boolean getProductIsLicensed() {
        return productIsLicensed;
    }

    public void setProductIsLicensed(Boolean productIsLicensed) {
        this.productIsLicensed = productIsLicensed;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean isCloud() {
        return cloud;
    }

    public void setCloud(boolean cloud) {
        this.cloud = cloud;
    }

    /**
     * The Cloud check changes only licenseMessage; licenseStatus changes only through
     * setLicenseStatus.
     */
    public boolean getLicenseStatus() {
        return licenseStatus;
    }

    public void setLicenseStatus(boolean licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    public String getLicenseMessage() {
        return licenseMessage;
    }

    public void setLicenseMessage(String licenseMessage) {
        this.licenseMessage = licenseMessage;
    }

    public boolean getConnectorAvailable() {
        return connectorAvailable;
    }

    public void setConnectorAvailable(boolean connectorAvailable) {
        this.connectorAvailable = connectorAvailable;
    }

    public String getConnectorVersion() {
        return connectorVersion;
    }

    public void setConnectorVersion(String connectorVersion) {
        this.connectorVersion = connectorVersion;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }
}
