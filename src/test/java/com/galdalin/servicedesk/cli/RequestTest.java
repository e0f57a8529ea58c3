/*
 * Covers creating, reading and listing requests, participants and field value conversion through
 * ServicedeskClient's request helpers, against the Server and Cloud stubs. create builds a client
 * from a command line and runs createRequest inside StubTest.capture, so failures come back as err
 * text and a non-zero code. request reads one request at a detail level. Requests added here stay
 * in the shared stub state, so later lookups filter by summary, regex or project to find their
 * own.
 */
package com.galdalin.servicedesk.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.galdalin.servicedesk.cli.helpers.JsdRequestHelper;
import com.galdalin.servicedesk.cli.objects.RemoteField;
import com.galdalin.servicedesk.cli.objects.RemoteProject;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RequestTest extends StubTest {
    static final int ALL = Integer.MAX_VALUE;

    @TempDir
    Path dir;

    /**
     * Runs createRequest as handleRequest does.
     */
    static Result create(String... more) throws Exception {
        ServicedeskClient client = parse(server, more);
        return capture(() -> {
            RemoteProject project = client.getProjectHelper().getRemoteProject(client.getRequiredString("project"));
            String message = client.getJsdRequestHelper().createRequest(project, client.getRequiredString("type"), client.getString("forUser"),
                    client.getString("participants"), client.getString("organization"));
            // Code 0 needs the message to name the key and id that the helper stored in the
            // replace map under request and requestId; any other message gives 1, and a throw
            // gives -1.
            return message.equals("Request " + client.getReplaceMap().get("request") + " created with id " + client.getReplaceMap().get("requestId") + ".") ? 0 : 1;
        });
    }

    /**
     * Reads as admin on the Server stub at the given detail level.
     */
    static String request(String key, int detail) throws Exception {
        return parse(server).getJsdRequestHelper().getRequest(key, detail);
    }

    @Test
    void createRequestWithFieldsUsersAndOrganization() throws Exception {
        // The file text is appended to the description, with @project@ replaced through
        // --findReplace.
        Path file = Files.writeString(dir.resolve("more.txt"), " More @project@.");
        // "It flickers.\\nOften." plus the file text is expected back as "It flickers.", a real
        // newline, then "Often. More SD."; the quotes keep "Email,Laptop" as one value.
        Result created = create("-a", "createRequest", "--project", "SD", "--type", "Get IT help", "--summary", "Broken screen",
                "--description", "It flickers.\\nOften.", "--file", file.toString(), "--findReplace", "@project@:SD", "--field", "customfield_10010=Medium",
                "--field", "customfield_10011='Email,Laptop'", "--forUser", "alice", "--participants", "bob", "--organization", "@reporter");
        assertEquals(0, created.code(), created.err() + created.out());
        // bob can find the request because the stub lists requests in which the user is reporter
        // or participant.
        String key = parseAs("bob", server).getJsdRequestHelper().getMyRemoteRequestList(1L, null, ALL, Pattern.compile("Broken screen")).get(0).getKey();
        String detail = request(key, 2);
        for (String line : new String[] { "Reporter: alice\n", "Participants: bob\n", "Value: It flickers.\nOften. More SD.\n", "Value: Medium\n",
                "Value: Email, Laptop\n", "Jira view for " + key, "Organizations: Acme\n" }) {
            assertTrue(detail.contains(line), line + " in " + detail);
        }
        // The stub refuses any field not on the request type, so the client must drop
        // customfield_99 before sending and only warn.
        Result ignored = create("-a", "createRequest", "--project", "SD", "--type", "1", "--summary", "Extra", "--field", "customfield_99=x");
        assertEquals(0, ignored.code());
        assertTrue(ignored.out().startsWith("Warning. The following 1 fields were provided but ignored as they are not defined for this request type: customfield_99"));
    }

    @Test
    void createRequestReportsBadFields() throws Exception {
        // A missing summary alone is reported directly as err.
        assertEquals("summary is a required field for this request type.", create("-a", "createRequest", "--project", "SD", "--type", "1").err());
        assertEquals("Value 'Huge' is not valid for field customfield_10010. Valid values are: High, Medium, Low.",
                create("-a", "createRequest", "--project", "SD", "--type", "1", "--summary", "s", "--field", "customfield_10010=Huge").err());
        // With two problems each is printed to out and one summary error is given.
        Result two = create("-a", "createRequest", "--project", "SD", "--type", "1", "--field", "customfield_10011=Email,Printer");
        assertEquals("Request not created as 2 errors were detected. See above messages for details.", two.err());
        assertTrue(two.out().contains("summary is a required field") && two.out().contains("Value 'Printer' is not valid for field customfield_10011."));
    }

    @Test
    void fieldParametersOverrideInOrder() throws Exception {
        // Later parameters override earlier ones: summary goes A then B, and the quoted
        // description keeps its comma.
        create("-a", "createRequest", "--project", "IT", "--type", "3", "--fields", "summary:A,'description:x, y'", "--field1", "summary", "--value1", "B");
        // The unquoted " C " is expected back as "C", while the quoted ' z ' keeps its spaces.
        create("-a", "createRequest", "--project", "IT", "--type", "3", "--fields", "{\"summary\":\"A\"}", "--field1", "summary", "--value1", "B",
                "--field", "summary= C ", "--field", "description=' z '");
        String list = parse(server).getJsdRequestHelper().getMyRequestList("IT", "3", ALL, null, 2);
        assertTrue(list.contains("\"B\",\"admin\"") && list.contains("\"x, y\""), list);
        assertTrue(list.contains("\"C\",\"admin\"") && list.contains("\" z \""), list);
    }

    @Test
    void getRequestFormats() throws Exception {
        // The header repeats the key as given in lowercase, while the Key line shows SD-1.
        String basic = request("sd-1", 1);
        assertTrue(basic.startsWith("Data for request sd-1\nKey: SD-1\nId: 10000\nProject: SD\n") && basic.contains("Label: Impact\n"));
        String jira = request("SD-1", 2);
        // Detail 2 follows the field values with a Jira view of the same request.
        assertTrue(jira.contains("        Value: High\n\nJira view for SD-1\nKey: SD-1\n"), jira);
    }

    @Test
    void getMyRequestListFiltersAndAppends() throws Exception {
        // This client writes to mine.csv and appends rather than replaces.
        JsdRequestHelper alice = parseAs("alice", server, "--file", dir + "/mine.csv", "--append").getJsdRequestHelper();
        assertTrue(parseAs("alice", server).getJsdRequestHelper().getMyRequestList("", "", ALL, Pattern.compile("Printer.*"), 1)
                .startsWith("1 requests in list\n\"Request\",\"Id\""));
        alice.getMyRequestList("SD", "Get IT help", 1, null, 2);
        alice.getMyRequestList("SD", "", ALL, null, 2);
        List<String> lines = Files.readAllLines(dir.resolve("mine.csv"));
        // Two appended lists give three lines in all, with a single header line first.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).endsWith(",\"Participant Names\",\"description\",\"customfield_10010\",\"customfield_10011\""));
        assertTrue(lines.get(1).startsWith("\"SD-1\",\"10000\",\"SD\",\"Service Desk\",\"1\",\"Get IT help\",\"1\",\"Printer is jammed\",\"alice\"")
                && lines.get(1).endsWith(",\"High\",\"\""));
        // A request type given without a project is refused as a parameter error.
        assertThrows(CliClient.ParameterClientException.class, () -> alice.getMyRequestList("", "1", ALL, null, 1));
        // carol is neither reporter nor participant of any SD request.
        assertTrue(parseAs("carol", server).getJsdRequestHelper().getMyRequestList("SD", "", ALL, null, 1).startsWith("0 requests"));
    }

    @Test
    void runFromMyRequestList() throws Exception {
        ServicedeskClient client = parseAs("alice", server, "-a", "runFromMyRequestList", "--project", "SD", "--input",
                "-a getServerInfo --file " + dir + "/@request@-@requestId@.txt");
        assertEquals("Run completed successfully. 1 actions were successful.",
                client.getJsdRequestHelper().runFromMyRequestList("SD", "", false, false, false, client.getLimitParameter(), null));
        // @request@ and @requestId@ give SD-1 and 10000 for alice's one SD request.
        assertTrue(Files.exists(dir.resolve("SD-1-10000.txt")));
    }

    @Test
    void participantsOnServerAndCloud() throws Exception {
        ServicedeskClient onServer = parse(server, "-a", "addParticipants", "--request", "IT-1", "--participants", "alice,bob");
        assertEquals("Participants added to request IT-1.", onServer.getParticipantHelper().addOrRemoveParticipants("IT-1", "alice,bob", true));
        onServer.getParticipantHelper().addOrRemoveParticipants("IT-1", "bob", false);
        // After adding alice and bob and removing bob, alice is the only participant.
        assertTrue(onServer.getParticipantHelper().getParticipantList("IT-1", ALL, null).startsWith("1 users in list\n\"Id\",\"Key\",\"Name\",\"Email\"\n\"alice\","));
        ServicedeskClient onCloud = parse(cloud);
        onCloud.getParticipantHelper().addOrRemoveParticipants("IT-1", "carol@example.com", true);
        // Cloud adds by email and lists the participant by account id.
        assertTrue(onCloud.getParticipantHelper().getParticipantList("IT-1", ALL, Pattern.compile("Carol.*")).contains("\"5b10a0effa615349cb016cd8\""));
        assertEquals("User 'nobody' not found.", assertThrows(CliClient.ClientException.class,
                () -> onCloud.getParticipantHelper().addOrRemoveParticipants("IT-1", "nobody", true)).getMessage());
        // --summary is given so that the only failure is the unknown user to raise the request
        // for.
        ServicedeskClient forNew = parse(cloud, "--summary", "s");
        RemoteProject desk = forNew.getProjectHelper().getRemoteProject("IT");
        assertEquals("User 'new@example.com' not found.", assertThrows(CliClient.ClientException.class,
                () -> forNew.getJsdRequestHelper().createRequest(desk, "3", "new@example.com", null, null)).getMessage());
    }

    @Test
    void fieldValuesConvertByType() throws Exception {
        // A field built straight from JSON, with no request type, to test number conversion.
        RemoteField number = new RemoteField(null, JsonUtils.getJson("{\"fieldId\":\"n\",\"jiraSchema\":{\"type\":\"number\"}}"));
        RemoteField select = parse(server).getRequestTypeHelper().getRemoteFieldList("SD", "1", ALL, Pattern.compile("Impact")).get(0);
        RemoteField multi = parse(server).getRequestTypeHelper().getRemoteFieldList("SD", "1", ALL, Pattern.compile("Systems")).get(0);
        List<String> errors = new ArrayList<>();
        // Whole numbers become Long and decimals become Double, as the next line shows.
        assertEquals(5L, number.getValidValue("5", errors, false, null));
        assertEquals(2.5, number.getValidValue("2.5", errors, false, null));
        // An option is accepted by name or by id and becomes an object holding only its id.
        assertEquals("{\"id\":\"10101\"}", select.getValidValue("Medium", errors, false, null).toString());
        assertEquals("{\"id\":\"10102\"}", select.getValidValue("10102", errors, false, null).toString());
        // A multi select splits on commas, accepting names and ids mixed, and gives an array of id
        // objects.
        assertEquals("[{\"id\":\"10200\"},{\"id\":\"10202\"}]", multi.getValidValue("Email,10202", errors, false, null).toString());
        assertEquals("text", parse(server).getRequestTypeHelper().getRemoteFieldList("SD", "1", ALL, Pattern.compile("Summary")).get(0)
                .getValidValue("text", errors, true, null));
        // None of the values above were invalid, so no error was collected.
        assertTrue(errors.isEmpty());
        // With the flag false the problem is added to errors; with true, below, it is thrown.
        number.getValidValue("five", errors, false, null);
        assertEquals(List.of("Value 'five' is not a number as field n requires."), errors);
        assertThrows(CliClient.ClientException.class, () -> select.getValidValue("Huge", errors, true, null));
    }

    @Test
    void requestListPagesWithRegexAndLimit() throws Exception {
        ServicedeskClient client = parse(cloud);
        // Posts straight to the request resource, bypassing createRequest, to add 53 requests to
        // desk 2, type 4.
        for (int i = 1; i <= 53; i++) {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(DefaultRequestHelper.RequestType.POST);
            helper.setPostData(JsonUtils.getJson("{\"serviceDeskId\":\"2\",\"requestTypeId\":\"4\",\"requestFieldValues\":{\"summary\":\"Bulk " + i + "\"}}"));
            helper.makeStandardRequest("request");
        }
        JsdRequestHelper helper = client.getJsdRequestHelper();
        // All 53 come back although the stub pages by fifty.
        assertEquals(53, helper.getMyRemoteRequestList(2L, 4L, ALL, null).size());
        // Bulk \d*2 matches Bulk 2, 12, 22, 32, 42 and 52, so the sixth match, Bulk 52, lies on
        // the second page.
        assertEquals("Bulk 52", helper.getMyRemoteRequestList(2L, null, 6, Pattern.compile("Bulk \\d*2")).get(5).getSummary());
        // Desk 1 holds none of these requests.
        assertEquals(0, helper.getMyRemoteRequestList(1L, null, ALL, Pattern.compile("Bulk.*")).size());
    }
}
