package org.ellaria.common.cli;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the dates the server sends in the format of the dateFormat parameter.
 */
public class DateFormatHelper {
    static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    protected final CliClient client;

    public DateFormatHelper(CliClient client) {
        this.client = client;
    }

    /**
     * A Jira date such as 2020-10-06T12:00:00.000+0000 is shown in dateFormat, else as yyyy-MM-dd
     * (dateOnly) or yyyy-MM-dd HH:mm:ss. Other text is returned as it is; null gives "".
     */
    public String getJsonDateAsString(String jsonDate, boolean dateOnly) {
        if (jsonDate == null) {
            return "";
        }
        Date date;
        try {
            date = new SimpleDateFormat(JSON_DATE_FORMAT).parse(jsonDate);
        } catch (ParseException e) {
            return jsonDate;
        }
        String format = client.getString("dateFormat");
        if (StringUtils.isBlank(format)) {
            format = dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
        }
        return new SimpleDateFormat(format).format(date);
    }
}
