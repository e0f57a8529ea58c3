package com.galdalin.servicedesk.cli.objects;

import java.io.PrintStream;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;

public class RemoteField {

    public RemoteField(RemoteRequestType requestType, JSONObject jsonObject) {
        throw new UnsupportedOperationException();
    }

    public String getId() {
        throw new UnsupportedOperationException();
    }

    public boolean isRequired() {
        throw new UnsupportedOperationException();
    }

    public RemoteSchema getSchema() {
        throw new UnsupportedOperationException();
    }

    public Object getValidValue(Object value, List<String> errorList, boolean throwException, PrintStream debugOut) throws CliClient.ClientException {
        throw new UnsupportedOperationException();
    }

    public String getStringValue(RemoteFieldValue fieldValue, boolean internalValue, PrintStream debugOut) {
        throw new UnsupportedOperationException();
    }
}
