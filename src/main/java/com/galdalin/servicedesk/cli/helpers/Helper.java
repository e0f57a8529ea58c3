package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.entities.IdNameEntity;

/**
 * The base of the service desk helpers: the client, list paging and user bodies.
 */
public class Helper {

  protected final ServicedeskClient client;

  public Helper(final ServicedeskClient client) {
    this.client = client;
  }

  /**
   * Pages through a service desk list 50 at a time. An entry is kept when there is no pattern or
   * the value of one of the keys matches it, until maxResults are kept or the last page is read.
   */
  protected List<JSONObject> getList(final String request, final int maxResults, final Pattern pattern, final String... keys)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final List<JSONObject> list = new ArrayList<>();
    final Map<String, String> params = new HashMap<>();
    params.put("limit", "50");
    int start = 0;
    while(list.size() < maxResults) {
      params.put("start", Integer.toString(start));
      final DefaultRequestHelper rh = client.getRequestHelper();
      rh.setParameters(params);
      rh.makeStandardRequest(request);
      final JSONArray array = JsonUtils.getJsonArray(JsonUtils.getString(rh.getResponseJson(), "values"));
      for(final Object entry : array) {
        if(list.size() < maxResults && matches((JSONObject)entry, pattern, keys)) {
          list.add((JSONObject)entry);
        }
      }
      if(array.isEmpty() || JsonUtils.getBoolean(rh.getResponseJson(), "isLastPage")) {
        break;
      }
      start += array.size();
    }
    return list;
  }

  /**
   * The entry whose id is the text, or whose name is the text in any case. When missing, null or a
   * ClientException naming the kind of entry.
   */
  protected static <T extends IdNameEntity> T findByIdOrName(final List<T> list, final String text, final boolean throwIfMissing,
      final String kind) throws CliClient.ClientException {
    for(final T entry : list) {
      if(text.equals(entry.getIdString()) || text.equalsIgnoreCase(entry.getName())) {
        return entry;
      }
    }
    if(throwIfMissing) {
      throw new CliClient.ClientException(kind + " " + CliUtils.quoteString(text) + " not found.");
    }
    return null;
  }

  protected static boolean matches(final JSONObject json, final Pattern pattern, final String... keys) {
    if(pattern == null) {
      return true;
    }
    for(final String key : keys) {
      final String value = JsonUtils.getString(json, key);
      if(value != null && pattern.matcher(value).matches()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sends a request with a body and gives the answer.
   */
  protected JSONObject send(final DefaultRequestHelper.RequestType type, final String request, final JSONObject body)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final DefaultRequestHelper rh = client.getRequestHelper();
    rh.setRequestType(type);
    rh.setPostData(body);
    rh.makeStandardRequest(request);
    return rh.getResponseJson();
  }

  /**
   * Users as a request body names them: by name on Server, by account id on Cloud.
   */
  @SuppressWarnings("unchecked")
  protected JSONObject getUsersBody(final String users) throws CliClient.ClientException, CliClient.RemoteRestException {
    final JSONObject body = new JSONObject();
    if(client.isCloud()) {
      body.put("accountIds", CsvUtilities.csvDataAsJsonArray(client.getParticipantsForCloud(users)));
    } else {
      body.put("usernames", CsvUtilities.csvDataAsJsonArray(users));
    }
    return body;
  }

  protected List<RemoteUser> getRemoteUserList(final String request, final int maxResults, final Pattern pattern, final String... keys)
      throws CliClient.ClientException, CliClient.RemoteRestException {
    final List<RemoteUser> list = new ArrayList<>();
    for(final JSONObject json : getList(request, maxResults, pattern, keys)) {
      list.add(new RemoteUser(json));
    }
    return list;
  }

  protected String getUserListOutput(final List<RemoteUser> userList) throws CliClient.ClientException {
    final StringBuilder output = new StringBuilder();
    RemoteUser.appendCsvHeader(output);
    output.append('\n');
    for(final RemoteUser user : userList) {
      user.appendCsv(output);
      output.append('\n');
    }
    return client.standardFinishNew(userList.size() + " users in list", output);
  }
}
