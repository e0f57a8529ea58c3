/*
 * Adapts the shared default request helper for the servicedesk client: connections it prepares
 * also carry an experimental-API opt-in header, and error payloads are parsed as JSON so their
 * messages are collected as errors.
 */
package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;

import java.net.URLConnection;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;

public class RequestHelper extends DefaultRequestHelper {


    public RequestHelper(ServicedeskClient client) {
        super(client);
    }

    @Override
    public void setConnectionProperties(URLConnection connection) throws CliClient.ClientException, CliClient.RemoteRestException {
        super.setConnectionProperties(connection);
        // Added after the base properties are set.
        connection.setRequestProperty("X-ExperimentalApi", "opt-in");
    }

    protected void setErrorMessages(String errorData) {
        try {
            JSONObject jsonResponse = client.getJsonWithVerboseLogging(errorData);
            // Unchecked cast: a non-list value throws here, and the catch below swallows it.
            List<String> list = (List<String>) jsonResponse.get("errorMessages");
            if (list != null) {
                for (String message : list) {
                    addError(message);
                }
            }

            // Read whether or not the list existed, so both the list and single-message forms are
            // collected.
            String message = JsonUtils.getString(jsonResponse, "errorMessage");
            addError(message);
        } catch (Exception ignore) {
            // Failures are silent unless debug is on, and errors already added stay in place.
            if (client.getDebug()) {
                ignore.printStackTrace();
            }
        }
    }

}
