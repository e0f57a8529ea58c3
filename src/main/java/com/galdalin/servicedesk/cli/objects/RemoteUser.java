/*
 * Wraps a service desk user that the parent user class reads from JSON, and adds CSV output and
 * joined lists of user ids or display names. appendCsvHeader and appendCsv write the same four
 * columns in the same order, so a caller writes the header once and then one row per user.
 */
package com.galdalin.servicedesk.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;

/**
 * A service desk user: a customer, participant or organization member.
 */
public class RemoteUser extends org.ellaria.jira.cli.objects.RemoteUser {

    public RemoteUser(JSONObject jsonObject) {
        super(jsonObject);
    }

    public static void appendCsvHeader(StringBuilder sb) {
        // The column order must match appendCsv.
        sb.append("\"Id\",\"Key\",\"Name\",\"Email\"");
    }

    public void appendCsv(StringBuilder sb) {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getUserId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getUserKey());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getDisplayName());
        // The last column has no trailing comma and no line break is added, so the caller
        // separates rows itself.
        CliUtils.appendDoubleQuoteString(sb, getEmailAddress());
    }

    /**
     * Keeps the list order; each user contributes one entry, even when its id is null or repeated.
     */
    public static String getUserListAsUserIdString(List<RemoteUser> userList) {
        final List<String> list = new ArrayList<>();
        for (RemoteUser user : userList) {
            list.add(user.getUserId());
        }
        return CliUtils.listToSeparatedString(list);
    }

    public static String getUserListAsDisplayNameString(List<RemoteUser> userList) {
        final List<String> list = new ArrayList<>();
        for (RemoteUser user : userList) {
            list.add(user.getDisplayName());
        }
        return CliUtils.listToSeparatedString(list);
    }
}
