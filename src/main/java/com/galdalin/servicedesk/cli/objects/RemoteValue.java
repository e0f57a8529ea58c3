package com.galdalin.servicedesk.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * A value with a display label. The value keeps whatever Java type the JSON produced, and children
 * stay null until setChildren is called.
 */
public class RemoteValue {
    protected Object value;
    protected String label;
    protected List<RemoteValue> children;

    public RemoteValue(Object value, String label) {
        this.value = value;
        this.label = label;
    }

    RemoteValue(JSONObject jsonObject) {
        // The value is taken raw rather than as a string, so numbers keep their numeric type. That
        // type matters for the lookup in findByInternalValue.
        this(jsonObject.get("value"), JsonUtils.getString(jsonObject, "label"));

    }

    /**
     * Appends the formatted header row for this object to a StringBuilder.
     *
     * @param sb to append
     */
    public static void appendCsvHeader(StringBuilder sb) {
        sb.append("\"").append("Value").append("\",");
        sb.append("\"").append("Label").append("\"");
    }

    /**
     * Appends the CSV-formatted line of values for this object.
     *
     * @param sb to append
     */
    public void appendCsv(StringBuilder sb) {
        // The CSV row uses the string form, where null becomes "", while the formatted output
        // passes the raw value.
        CliUtils.appendDoubleQuoteStringWithComma(sb, getValueAsString());
        CliUtils.appendDoubleQuoteString(sb, getLabel());
    }

    /**
     * Appends the pretty-formatted list of key-value pairs for this object.
     *
     * @param sb to append
     */
    public void appendFormattedOutput(StringBuilder sb) {
        PrettyUtils.appendLine(sb, "Value", getValue());
        PrettyUtils.appendLine(sb, "Label", getLabel());
    }

    /**
     * Returns all values in a RemoteValue list as a separated string
     * @param remoteValueList list to serialize
     * @return separated string
     */
    public static String getValueListAsString(List<RemoteValue> remoteValueList) {
        final List<String> valueStringList = new ArrayList<>();

        for (RemoteValue remoteValue : remoteValueList) {
            valueStringList.add(remoteValue.getValueAsString());
        }

        return CliUtils.listToSeparatedString(valueStringList, /* separator= */null);
    }

    /**
     * Returns all label values in a RemoteValue list as a separated string
     * @param remoteValueList list to serialize
     * @return separated string
     */
    public static String getLabelListAsString(List<RemoteValue> remoteValueList) {
        final List<String> labelStringList = new ArrayList<>();

        for (RemoteValue remoteValue : remoteValueList) {
            labelStringList.add(remoteValue.getLabel());
        }

        return CliUtils.listToSeparatedString(labelStringList, /* separator= */null);
    }

    /**
     * Looks up a RemoteValue object by internal value or label and returns it.
     *
     * @param searchValue to find
     * @param remoteValueList list to search
     * @return the RemoteValue object, or null
     *
     */
    public static RemoteValue findByValueOrLabel(Object searchValue, List<? extends RemoteValue> remoteValueList) {
        // A value match always wins over a label match. If one entry's value equals another
        // entry's label, the first of those two is returned.
        RemoteValue remoteValue = findByInternalValue(searchValue, remoteValueList);
        if (remoteValue == null) {
            // If not found, check the label
            remoteValue = findByLabel(searchValue, remoteValueList);
        }

        return remoteValue;
    }

    /**
     * Looks up a RemoteValue object by its internal value and returns it.
     *
     * @param searchValue to find
     * @param remoteValueList list to search
     * @return the RemoteValue object, or null
     *
     */
    public static RemoteValue findByInternalValue(Object searchValue, List<? extends RemoteValue> remoteValueList) {
        if (remoteValueList != null) {
            for (RemoteValue remoteValue : remoteValueList) {
                // searchValue must be non-null. The types must also agree: Long 5 does not equal
                // String "5", so that search falls through to the label lookup.
                if (searchValue.equals(remoteValue.getValue())) {
                    return remoteValue;
                }
            }
        }
        return null;
    }

    /**
     * Looks up a RemoteValue object by its label and returns it.
     *
     * @param searchValue to find
     * @param remoteValueList list to search
     * @return the RemoteValue object, or null
     *
     */
    public static RemoteValue findByLabel(Object searchValue, List<? extends RemoteValue> remoteValueList) {
        // Only non-blank strings are matched against labels. The comparison is exact and
        // case-sensitive.
        if ((remoteValueList != null) && (searchValue instanceof String) && StringUtils.isNotBlank((String)searchValue)) {
            for (RemoteValue remoteValue : remoteValueList) {
                if (((String)searchValue).equals(remoteValue.getLabel())) {
                    return remoteValue;
                }
            }
        }
        return null;
    }

    /**
     * Returns the internal value of this object as a string.
     *
     * @return string representation of internal value
     */
    public String getValueAsString() {
        // A null value gives "" rather than "null".
        return (value == null) ? "" : getValue().toString();
    }

    //--------------------------------------------------------------------------------------------
    // Getters/setters
    //--------------------------------------------------------------------------------------------

    public Object getValue() {
        return value;
    }

    /**
     * Only strings can be set here, even though the constructors accept any value type.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<RemoteValue> getChildren() {
        return children;
    }

    public void setChildren(List<RemoteValue> children) {
        this.children = children;
    }

}
