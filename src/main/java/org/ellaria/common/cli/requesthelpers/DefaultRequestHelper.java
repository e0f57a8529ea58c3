/*
 * Sends one REST request to the client's server and keeps its status, URL, body and parsed JSON
 * for the getters to read afterwards. Callers set parameters, request type and body first, then
 * call makeStandardRequest. It builds the URL, adds authorization and JSON headers through
 * setConnectionProperties, and reads the answer. A 2xx answer is stored; any other status becomes
 * an exception whose text setErrorMessages builds from the server's error JSON. Nothing resets the
 * setters' values after a request, so a reused helper sends them again.
 */
package org.ellaria.common.cli.requesthelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;

/**
 * One REST request to the client's server and its answer.
 */
public class DefaultRequestHelper {

    public enum RequestType {
        GET, POST, PUT, DELETE
    }

    protected final DefaultRemoteClient client;
    /**
     * Query parameters are appended in the map's iteration order; null or empty adds no query
     * string.
     */
    protected Map<String, String> parameters;
    /**
     * Starts as GET; a GET never sends postData, even when it is set.
     */
    protected RequestType requestType = RequestType.GET;
    protected JSONObject postData;
    protected int responseCode;
    /**
     * Set before connecting, so it names the attempted URL even when the request fails.
     */
    protected String responseUrl;
    /**
     * responseData and responseJson are written only on a 2xx answer, so after a failure they
     * still hold the last successful answer, or null.
     */
    protected String responseData;
    protected JSONObject responseJson;
    /**
     * Cleared at the start of each request and filled only for non-2xx answers.
     */
    protected final List<String> errorList = new ArrayList<>();

    public DefaultRequestHelper(DefaultRemoteClient client) {
        this.client = client;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    /**
     * The request body, also sent with DELETE.
     */
    public void setPostData(JSONObject postData) {
        this.postData = postData;
    }

    /**
     * A request starting with /rest/ is taken from the server root, others from the client's
     * default service. A 2xx answer is kept; any other throws with the server's messages.
     */
    public void makeStandardRequest(String request) throws CliClient.ClientException, CliClient.RemoteRestException {
        // "issue/X" becomes "/issue/X", so callers may pass paths with or without a leading slash.
        String path = request.startsWith("/") ? request : "/" + request;
        StringBuilder url = new StringBuilder(client.getServer()).append(path.startsWith("/rest/") ? "" : client.getDefaultServiceExtension()).append(path);
        if (parameters != null && !parameters.isEmpty()) {
            char separator = '?';
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // Keys and values are form encoded, so a space becomes "+" and a comma "%2C"; the
                // first pair follows "?" and each later one "&".
                url.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                separator = '&';
            }
        }
        responseUrl = url.toString();
        // Errors from an earlier request on the same helper must not leak into this one's message.
        errorList.clear();
        String data;
        try {
            // A malformed URL surfaces as IllegalArgumentException from URI.create, which the
            // catch below also turns into a ClientException.
            HttpURLConnection connection = (HttpURLConnection) URI.create(responseUrl).toURL().openConnection();
            connection.setRequestMethod(requestType.name());
            setConnectionProperties(connection);
            // setDoOutput must come before getOutputStream, and closing the stream finishes the
            // body before getResponseCode is asked.
            if (postData != null && requestType != RequestType.GET) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postData.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            // Below 400 the body is on the input stream, otherwise on the error stream, which can
            // be null when the server sent no body; null is read as "".
            try (InputStream in = (responseCode < 400) ? connection.getInputStream() : connection.getErrorStream()) {
                data = (in == null) ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new CliClient.ClientException("Unable to connect to " + responseUrl + ": " + e.getMessage());
        }
        if (client.getVerbose()) {
            client.getOut().println(requestType + " " + responseUrl + " " + responseCode);
        }
        // Only 2xx counts as success; a 3xx answer is read but then reported as a failure below.
        if (responseCode >= 200 && responseCode < 300) {
            responseData = data;
            responseJson = JsonUtils.getJson(data);
            return;
        }
        setErrorMessages(data);
        // With status 401 and the server message "Authentication failed.", the text is "Request
        // failed with status 401. Authentication failed."; with no messages it ends with " for "
        // and the URL.
        String message = "Request failed with status " + responseCode
                + (errorList.isEmpty() ? " for " + responseUrl + "." : ". " + String.join(" ", errorList));
        // 401 and 400 get their own exception types; every other failing status, such as 404,
        // throws RemoteRestException.
        if (responseCode == 401) {
            throw new CliClient.RemoteNotAuthorizedException(message);
        } else if (responseCode == 400) {
            throw new CliClient.RemoteInvalidRequestException(message);
        }
        throw new CliClient.RemoteRestException(message);
    }

    protected static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * Basic authorization with the token or password, and JSON both ways.
     */
    public void setConnectionProperties(URLConnection connection) throws CliClient.ClientException, CliClient.RemoteRestException {
        // The secret, token or password, follows the user and a colon, and the pair is Base64
        // encoded from UTF-8 as HTTP Basic authorization.
        String credentials = client.getUser() + ":" + client.getSecret();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
    }

    /**
     * Reads the errorMessages list and the errors object of an error answer.
     */
    protected void setErrorMessages(String errorData) {
        try {
            // A ClientException from any of these steps is swallowed, leaving errorList empty so
            // the caller's message falls back to the URL.
            JSONObject json = client.getJsonWithVerboseLogging(errorData);
            // errorMessages is read as text and parsed again as an array; each entry is kept as
            // its string form.
            JSONArray messages = JsonUtils.getJsonArray(JsonUtils.getString(json, "errorMessages"));
            if (messages != null) {
                for (Object message : messages) {
                    addError(String.valueOf(message));
                }
            }
            // Only the values of the errors object are kept, in the object's iteration order.
            JSONObject errors = JsonUtils.getJson(JsonUtils.getString(json, "errors"));
            for (Object error : errors.values()) {
                addError(String.valueOf(error));
            }
        } catch (CliClient.ClientException ignore) {
            // Not JSON: only the status is reported.
        }
    }

    /**
     * Null and blank messages are dropped so the joined message has no empty gaps.
     */
    protected void addError(String message) {
        if (message != null && !message.isBlank()) {
            errorList.add(message);
        }
    }

    public JSONObject getResponseJson() {
        return responseJson;
    }

    /**
     * The body of a successful answer, for answers that are not JSON objects.
     */
    public String getResponseData() {
        return responseData;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseUrl() {
        return responseUrl;
    }
}
