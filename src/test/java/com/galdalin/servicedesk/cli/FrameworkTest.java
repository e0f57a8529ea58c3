/*
 * Runs the service desk client end to end against the test servers that StubTest supplies as
 * server and cloud. work runs a command line and returns exit code, output and error text; parse
 * builds a ServicedeskClient whose helpers are called directly. The tests cover help, server info,
 * licence refusal, parameter errors, run counting, appending to files, column selection, find and
 * replace, release comparison and how HTTP status codes map to exceptions.
 */
package com.galdalin.servicedesk.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrameworkTest extends StubTest {
    /**
     * JUnit gives each test a fresh directory, so files written by one test never reach another.
     */
    @TempDir
    Path dir;

    @Test
    void helpListsActionsAndParameters() {
        Result result = work("--help");
        assertEquals(0, result.code());
        assertTrue(result.out().contains("addRequestType - Add request type.") && result.out().contains("Required parameters: project, name, issueType"));
        assertTrue(result.out().contains("--server <server>") && result.out().contains("client.\n\ngetServerInfo - Get information about the Jira and Service Desk server.\n    Optional"));
        assertTrue(result.out().contains("999 - all\n\nvalidateLicense - "));
        assertFalse(result.out().contains("renderRequest"));
    }

    @Test
    void getClientInfoNeedsNoServer() {
        // No server arguments are given, so this action must work without connecting.
        Result result = work("--action", "getClientInfo");
        assertEquals(0, result.code());
        assertTrue(result.out().startsWith("servicedesk client version: "));
    }

    @Test
    void getServerInfo() {
        Result result = work(args(server, "-a", "getServerInfo"));
        assertEquals(0, result.code(), result.err());
        // Default output is one summary line ending with the server's base URL, which depends on
        // the port the test server got.
        assertEquals("Jira Service Desk version: 4.5.0, platform version: 8.5.0, build: 5f3b2d9c0e7a41d8b6c2a9e4f1d07b3c8a6e2f15, "
                + "build date: 2020-10-06, url: http://localhost:" + server.getPort(), result.out().trim());
        // outputFormat 2 switches to one labelled line per value, as getServerInfoWithFormat
        // builds it.
        String detail = work(args(server, "-a", "getServerInfo", "--outputFormat", "2")).out();
        assertTrue(detail.contains("\nCloud: No\n") && detail.contains("\nConnector version: 1.0.0\n") && detail.contains("\nLicense message: Not licensed.\n"));
        String cloudDetail = work(args(cloud, "-a", "getServerInfo", "--outputFormat", "2")).out();
        assertTrue(cloudDetail.contains("\nCloud: Yes\n"));
        assertTrue(cloudDetail.contains("License message: Not licensed: no license is installed for org.ellaria.jira.cli.\n"));
        // A wrong base path must end in the required-release error with exit code 1.
        Result missing = work("--server", "http://localhost:" + server.getPort() + "/none", "--user", "admin", "--password", "admin", "-a", "getServerInfo");
        assertEquals(1, missing.code());
        assertTrue(missing.err().startsWith("Service Desk 3.2 or higher is required"));
    }

    @Test
    void licenceIsCheckedAndRefused() {
        // getClientInfo needs no licence, so a refused run shows the check comes before its input
        // is reached.
        for (String action : new String[] { "validateLicense", "getProjectList", "run" }) {
            Result result = work(args(server, "-a", action, "--input", "-a getClientInfo"));
            assertEquals(1, result.code());
            assertTrue(result.err().startsWith("The servicedesk client is not licensed for use on this server."), result.err());
        }
    }

    @Test
    void mistakesGiveMessages() {
        // Missing connection parameters are named in the error text.
        assertEquals("Missing required parameter: server.", work("-a", "getServerInfo", "--user", "a", "--password", "b").err().trim());
        assertEquals("Missing required parameter: password or token.", work("-a", "getServerInfo", "--server", "http://x", "--user", "a").err().trim());
        assertTrue(work(args(server, "-a", "bogus")).err().startsWith("Action 'bogus' is not valid."));
        Result wrongPassword = work("--server", "http://localhost:" + server.getPort(), "--user", "admin", "--password", "bad", "-a", "getServerInfo");
        assertEquals(1, wrongPassword.code());
        // The 401 message carries the server's own error text after the status, as
        // makeStandardRequest builds it.
        assertEquals("Request failed with status 401. Authentication failed.", wrongPassword.err().trim());
    }

    @Test
    void runCountsAndStopsAtTheFirstFailure() throws Exception {
        // Each "\\n" is a literal backslash and n, which the run helper splits on; the comment and
        // empty line are skipped, leaving getClientInfo, getProjectList and getServerInfo.
        String lines = "-a getClientInfo\\n# comment\\n\\n-a getProjectList\\n-a getServerInfo";
        // getProjectList is refused by the licence check, so with false as first argument the run
        // stops there: one success, one error.
        Exception stopped = assertThrows(CliClient.ClientException.class, () -> parse(server, "-a", "run", "--input", lines).getRunHelper().run(false, true, false));
        assertEquals("Run completed with 1 errors and 1 successful actions.", stopped.getMessage());
        // With true the run goes on, and getServerInfo adds a second success.
        Exception continued = assertThrows(CliClient.ClientException.class, () -> parse(server, "-a", "run", "--input", lines).getRunHelper().run(true, true, false));
        assertEquals("Run completed with 1 errors and 2 successful actions.", continued.getMessage());
        // With these flags all three actions succeed, and the result is returned, not thrown.
        assertEquals("Run completed successfully. 3 actions were successful.", parse(server, "-a", "run", "--input", lines).getRunHelper().run(false, false, true));
        // "SD" does not match "I.*", so the run is skipped and its input never runs.
        ServicedeskClient runIf = parse(server, "-a", "runIf", "--value", "SD", "--regex", "I.*", "--input", "-a getProjectList");
        assertTrue(runIf.getRunHelper().runIf("SD", runIf.getRegexPattern(), false, false, false).startsWith("Run skipped"));
    }

    @Test
    void runFromListCsvAndSql() throws Exception {
        // The list splits into "a" and "b,c", the single quotes keeping the comma; each entry
        // replaces @entry@, writing a.txt and b,c.txt.
        ServicedeskClient list = parse(server, "-a", "runFromList", "--list", "a,'b,c'", "--input", "-a getServerInfo --file " + dir + "/@entry@.txt");
        assertEquals("Run completed successfully. 2 actions were successful.", list.getRunHelper().runFromList(false, false, false));
        assertTrue(Files.readString(dir.resolve("b,c.txt")).startsWith("Jira Service Desk version: 4.5.0"));

        // Each row after the header is one action with its columns as parameters; the second row
        // leaves outputFormat and file empty.
        Files.writeString(dir.resolve("rows.csv"), "action,outputFormat,file\ngetServerInfo,2," + dir + "/csv.txt\ngetClientInfo,,\n");
        ServicedeskClient csv = parse(server, "-a", "runFromCsv", "--file", dir + "/rows.csv");
        assertEquals("Run completed successfully. 2 actions were successful.", csv.getRunHelper().runFromCsv(false, false, false));
        assertTrue(Files.readString(dir.resolve("csv.txt")).contains("\nVersion: 4.5.0\n"));

        // An in-memory H2 query yields two rows with action and file columns, one action per row.
        String sql = "SELECT * FROM (VALUES ('getServerInfo', '" + dir + "/sql.txt'), ('getProjectList', '')) AS T(\"action\", \"file\")";
        ServicedeskClient db = parse(server, "-a", "runFromSql", "--url", "jdbc:h2:mem:runs", "--sql", sql, "--continue");
        // getProjectList is refused again while getServerInfo writes sql.txt, giving one error and
        // one success.
        Exception failed = assertThrows(CliClient.ClientException.class, () -> db.getRunHelper().runFromSql(db.getDatabaseParameters(), true, true, false));
        assertEquals("Run completed with 1 errors and 1 successful actions.", failed.getMessage());
        assertTrue(Files.exists(dir.resolve("sql.txt")));
    }

    @Test
    void appendKeepsOrClearsTheFile() throws Exception {
        Path file = Files.writeString(dir.resolve("out.txt"), "old\n");
        String lines = "-a getServerInfo --file " + file + " --append\\n-a getServerInfo --file " + file + " --append";
        parse(server, "-a", "run", "--input", lines).getRunHelper().run(false, true, false);
        // The old line plus one appended line from each action gives 3 lines.
        assertEquals(3, Files.readAllLines(file).size());
        // With clearFileBeforeAppend the old line is gone, leaving only the 2 new lines.
        ServicedeskClient clearing = parse(server, "-a", "run", "--input", lines, "--clearFileBeforeAppend");
        clearing.runFromSetUp();
        clearing.getRunHelper().run(false, true, false);
        List<String> cleared = Files.readAllLines(file);
        assertEquals(2, cleared.size());
        assertFalse(cleared.contains("old"));
    }

    @Test
    void columnsAreSelectedByNameOrNumber() throws Exception {
        // Columns are chosen by name or by 1-based number, so "Name,1" puts Name first and then
        // Id, the first column.
        ServicedeskClient client = parse(server, "--columns", "Name,1");
        // Values with doubled quotes come through unchanged.
        assertEquals("\"Name\",\"Id\"\n\"a \"\"b\"\"\",\"1\"\n", client.standardFinishNew("", new StringBuilder("\"Id\",\"Name\"\n\"1\",\"a \"\"b\"\"\"\n")));
        // A column name not in the header is a parameter error.
        assertThrows(CliClient.ParameterClientException.class, () -> parse(server, "--columns", "Key").standardFinishNew("", new StringBuilder("\"Id\"\n")));
    }

    @Test
    void findReplaceOrderAndQuotedLists() throws Exception {
        // findReplace pairs are old:new, and single quotes keep "a,b" as one key.
        ServicedeskClient client = parse(server, "--findReplace", "one:two,'a,b:c'", "--findReplaceRegex", "t(w)o:$1");
        client.getReplaceMap().put("v", "one");
        // "@v@ a,b" becomes "one a,b" from the replace map, then "two a,b" and "two c" from the
        // plain pairs, then "w c" from the regex with its group.
        assertEquals("w c", client.findReplace("@v@ a,b"));
        // Empty items are dropped, items are trimmed, and a quote inside an item such as it's is
        // kept.
        assertEquals(List.of("a", "b,c", "it's", "d"), CsvUtilities.csvDataAsListWithSingleQuote("a, 'b,c',, it's ,'d'"));
    }

    @Test
    void versionsCompareAsNumbers() throws Exception {
        ServicedeskClient client = parse(server);
        // Against release 4.5.0, 4.5 and 3.10 pass but 4.10 fails, so parts compare as numbers: 10
        // is above 5.
        assertTrue(client.validateServiceDeskRelease("4.5", false, null) && client.validateServiceDeskRelease("3.10", false, null));
        assertFalse(client.validateServiceDeskRelease("4.10", false, null));
        // With true a failing check throws, and the extra text ends the message.
        Exception tooOld = assertThrows(CliClient.ClientException.class, () -> client.validateServiceDeskRelease("5", true, "for this"));
        assertEquals("Jira Service Desk 5 or higher is required for this.", tooOld.getMessage());
        // Cloud passes any release, even 5000.
        assertTrue(parse(cloud).validateServiceDeskRelease("5000", false, null));
    }

    @Test
    void errorStatusesMapToExceptions() throws Exception {
        DefaultRequestHelper helper = parse(server).getRequestHelper();
        // An unknown path gives 404, which maps to the plain RemoteRestException.
        assertThrows(CliClient.RemoteRestException.class, () -> helper.makeStandardRequest("/nothing"));
        assertEquals(404, helper.getResponseCode());
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(new JSONObject());
        // A POST with an empty object gets status 400, mapped to RemoteInvalidRequestException.
        assertThrows(CliClient.RemoteInvalidRequestException.class, () -> helper.makeStandardRequest("/organization"));
        ServicedeskClient wrong = new ServicedeskClient(new org.ellaria.common.cli.Base());
        // A wrong password gives 401 and RemoteNotAuthorizedException.
        wrong.parse(new String[] { "--server", "http://localhost:" + server.getPort(), "--user", "admin", "--password", "bad" });
        assertThrows(CliClient.RemoteNotAuthorizedException.class, () -> wrong.getRequestHelper().makeStandardRequest("/info"));
    }
}
