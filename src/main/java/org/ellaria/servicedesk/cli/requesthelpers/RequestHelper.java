package org.ellaria.servicedesk.cli.requesthelpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;

import java.net.URLConnection;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * Needed for casting the raw JSON value to List<String>.
 */
@SuppressWarnings("unchecked")
public class RequestHelper extends DefaultRequestHelper {

	public RequestHelper(ServicedeskClient client) {
		super(client);
	}

	/**
	 * Don't forget to call this method from subclasses by super.setConnectionProperies
	 */
	@Override
	public void setConnectionProperties(URLConnection connection) throws CliClient.ClientException, CliClient.RemoteRestException {
		// Base properties come first, then the opt-in header.
		super.setConnectionProperties(connection);
		/* opt in to the experimental Service Desk REST API */
		connection.setRequestProperty("X-ExperimentalApi", "opt-in");
	}
	
	protected void setErrorMessages(String errorData) {
		try {
			// Any parse failure or non-string array entry jumps to the catch below; errors added
			// before that point are kept.
			JSONObject jsonResponse = client.getJsonWithVerboseLogging(errorData);
			// reading JSON array 'errorMessages': ['']
			List<String> list = (List<String>) jsonResponse.get("errorMessages");
			if (list != null) {
				for (String message : list)
					addError(message);
			}
			// reading JSON string 'errorMessage': ''.
			String message = JsonUtils.getString(jsonResponse, "errorMessage");
			// A single 'errorMessage' is reported after any 'errorMessages' entries.
			addError(message);
		} catch (Exception ignore) {
			// here we are reaching if error data does not contain or error is not properly formatted
			if (client.getDebug())
				ignore.printStackTrace();
		}
	}
}
