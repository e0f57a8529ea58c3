/*
 * Asks the add-on manager for the licence of one add-on and turns the answer into a short message
 * for the user, returning errors as text instead of throwing them.
 */
package com.galdalin.upm.cli.helpers;

import com.galdalin.upm.cli.UpmClient;

import java.util.Map;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;

public class AddonHelper {
    protected final UpmClient client;

    public AddonHelper(UpmClient client) {
        this.client = client;
    }

    /**
     * The licence state of an add-on as a message. A failure becomes the message.
     */
    public String getCloudLicenseMessage(String addonKey, boolean testing) {
        try {
            DefaultRequestHelper helper = client.getRequestHelper();
            // The testing parameter is set only when testing is true; otherwise no parameters are
            // set here.
            if (testing) {
                helper.setParameters(Map.of("testing", "true"));
            }
            helper.makeStandardRequest("/" + addonKey + "-key/license");
            JSONObject json = helper.getResponseJson();
            String message = JsonUtils.getString(json, "message");
            // A server message wins; without one, valid picks the text, so valid true gives
            // "Licensed." and false gives "Not licensed.".
            return (message != null) ? message : JsonUtils.getBoolean(json, "valid") ? "Licensed." : "Not licensed.";
        } catch (CliClient.ClientException | CliClient.RemoteRestException e) {
            return e.getMessage();
        }
    }
}
