/*
 * Exercises the organization and customer helpers of ServicedeskClient against the two stubs that
 * StubTest starts, one answering as Server and one as Cloud. Each test parses a command line,
 * takes a helper from the client and compares the exact messages and CSV lists it returns, so
 * rewording a message breaks these tests. The stubs keep their changes for the whole class, so
 * later assertions depend on earlier calls having changed the organizations, customers and request
 * SD-1. The run tests write one file per listed item into the JUnit temporary directory.
 */
package com.galdalin.servicedesk.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import com.galdalin.servicedesk.cli.helpers.CustomerHelper;
import com.galdalin.servicedesk.cli.helpers.OrganizationHelper;

import org.ellaria.common.cli.CliClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OrganizationTest extends StubTest {
    /**
     * Passed as the limit so that no list is cut short by count.
     */
    static final int ALL = Integer.MAX_VALUE;

    @TempDir
    Path dir;

    @Test
    void customersOnCloudOnly() throws Exception {
        // Server must be refused before any Cloud-only work, with a ClientException carrying
        // exactly this text.
        assertEquals("Action not available for Server.", assertThrows(CliClient.ClientException.class, () -> parse(server).verifyNotServer()).getMessage());
        ServicedeskClient client = parse(cloud, "-a", "addCustomer", "--customer", "dave@example.com", "--name", "Dave Day", "--project", "SD");
        client.verifyNotServer();
        CustomerHelper helper = client.getCustomerHelper();
        assertEquals("Customer 'dave@example.com' added. Customer added to project SD.",
                helper.addCustomer(client.getRequiredString("customer"), client.getString("name"), client.getString("project"), false));
        // Without the final flag a second add fails, because the stub's POST customer refuses an
        // email that already exists with a 400, which the client raises as
        // RemoteInvalidRequestException.
        assertThrows(CliClient.RemoteInvalidRequestException.class, () -> helper.addCustomer("dave@example.com", "", "", false));
        // With the final flag true the existing customer is accepted and still added to project
        // IT, so dave is on IT for the run below.
        assertEquals("Customer 'dave@example.com' already exists. Customer added to project IT.", helper.addCustomer("dave@example.com", "", "IT", true));
        assertTrue(helper.getCustomerList("SD", ALL, Pattern.compile("Dave.*")).startsWith("1 users in list\n\"Id\",\"Key\",\"Name\",\"Email\"\n"));
        assertEquals("Customer 'dave@example.com' removed from project SD.", helper.removeCustomer("dave@example.com", "SD"));
        // After removal from SD the same customer no longer shows in SD's list.
        assertTrue(helper.getCustomerList("SD", ALL, Pattern.compile("dave@.*")).startsWith("0 users"));
        // @customer@ in the input is replaced for each customer of IT; carol and dave, added
        // above, are the expected files.
        ServicedeskClient run = parse(cloud, "-a", "runFromCustomerList", "--project", "IT", "--input", "-a getServerInfo --file " + dir + "/@customer@.txt");
        run.getCustomerHelper().runFromCustomerList("IT", false, true, false, ALL, null);
        assertTrue(Files.exists(dir.resolve("carol@example.com.txt")) && Files.exists(dir.resolve("dave@example.com.txt")));
    }

    @Test
    void addAndRemoveOrganizationsOnSiteProjectAndRequest() throws Exception {
        ServicedeskClient client = parse(server, "-a", "addOrganization", "--organization", "Initech");
        OrganizationHelper helper = client.getOrganizationHelper();
        String added = helper.addOrganization(client.getRequiredString("organization", "name"), client.getString("project"), client.getString("request"), false);
        // Keeps only the digits of the message, which is the new id as long as the name holds
        // none; for example "added with id 3." gives "3".
        String id = added.replaceAll("\\D", "");
        assertEquals("Organization 'Initech' added with id " + id + ".", added);
        // The stub compares names without regard to case, so a duplicate name is refused.
        assertEquals("Organization 'Initech' already exists.", assertThrows(CliClient.ClientException.class, () -> helper.addOrganization("Initech", "", "", false)).getMessage());
        // The lowercase name still finds the existing organization, which is then added to both
        // project SD and request SD-1.
        assertEquals("Organization 'initech' exists with id " + id + ". Added to project SD. Added to request SD-1.", helper.addOrganization("initech", "SD", "SD-1", false));
        assertTrue(helper.getOrganizationList("SD", ALL, Pattern.compile("Ini.*")).endsWith("\"" + id + "\",\"Initech\"\n"));
        assertTrue(requestOrganizations(client).contains("Initech"));
        // Removal by id from the request only; the organization itself and its place on SD are
        // kept.
        assertEquals("Organization '" + id + "' removed from request SD-1.", helper.removeOrganization(id, "", "SD-1", false));
        assertFalse(requestOrganizations(client).contains("Initech"));
        // Acme must remain on SD-1, so removing one organization must not clear the others.
        assertTrue(requestOrganizations(client).contains("Acme"));
        assertEquals("Organization 'Initech' removed from project SD.", helper.removeOrganization("Initech", "SD", "", false));
        // A second removal from SD fails because Initech is no longer on that project.
        assertThrows(CliClient.ClientException.class, () -> helper.removeOrganization("Initech", "SD", "", false));
        assertEquals("Organization 'Initech' removed.", helper.removeOrganization("Initech", "", "", false));
        // With the final flag true a missing organization gives a message instead of an exception.
        assertEquals("Organization 'Initech' not found.", helper.removeOrganization("Initech", "", "", true));
    }

    /**
     * Reads SD-1 through the issue resource, where the stub fills customfield_10002 with id and
     * name objects for the request's organizations, so the text holds each name.
     */
    static String requestOrganizations(ServicedeskClient client) throws Exception {
        return client.getJiraClient().getIssueHelper().getRemoteIssueRestAllMeta("SD-1").getFields().get("customfield_10002").toString();
    }

    @Test
    void organizationUsersOnServerAndCloud() throws Exception {
        OrganizationHelper onServer = parse(server).getOrganizationHelper();
        assertEquals("Users added to organization 'Acme'.", onServer.addOrRemoveUsers("Acme", "carol", true));
        // Acme is reached here by its id "1", the same organization named above.
        assertTrue(onServer.getUserList("1", ALL, Pattern.compile("car.*")).startsWith("1 users in list"));
        // Removing carol again restores Acme's members, which the next line expects to be two.
        onServer.addOrRemoveUsers("1", "carol", false);
        assertTrue(onServer.getUserList("Acme", ALL, null).startsWith("2 users in list"));
        OrganizationHelper onCloud = parse(cloud).getOrganizationHelper();
        // Cloud takes emails and account ids mixed in one comma-separated list.
        onCloud.addOrRemoveUsers("Globex", "alice@example.com,5b109f2e9729b51b54dc274d", true);
        // The pattern is an account id, and the row expected to match it is Alice Archer's.
        assertTrue(onCloud.getUserList("Globex", ALL, Pattern.compile("5b10ac8d82e05b22cc7d4ef5")).contains("Alice Archer"));
        assertEquals("User 'nobody' not found.", assertThrows(CliClient.ClientException.class, () -> onCloud.addOrRemoveUsers("Globex", "nobody", true)).getMessage());
    }

    @Test
    void organizationListsAndRuns() throws Exception {
        OrganizationHelper helper = parse(server).getOrganizationHelper();
        // Globex is the only organization whose name matches G.*, so the output is exact down to
        // the quoting.
        assertEquals("1 organizations in list\n\"Id\",\"Name\"\n\"2\",\"Globex\"\n", helper.getOrganizationList("", ALL, Pattern.compile("G.*")));
        assertEquals("Acme", helper.getOrganization("1", true, parse(server).getProjectHelper().getRemoteProject("SD")).getName());
        // The test expects null, not an exception, for Globex when the flag is false.
        assertEquals(null, helper.getOrganization("Globex", false, parse(server).getProjectHelper().getRemoteProject("SD")));
        // The path is quoted because each file name joins the id and name with a space.
        ServicedeskClient run = parse(server, "-a", "runFromOrganizationList", "--input", "-a getServerInfo --file \"" + dir + "/@organizationId@ @organization@.txt\"");
        run.getOrganizationHelper().runFromOrganizationList("", false, true, false, ALL, null);
        assertTrue(Files.exists(dir.resolve("1 Acme.txt")) && Files.exists(dir.resolve("2 Globex.txt")));
    }
}
