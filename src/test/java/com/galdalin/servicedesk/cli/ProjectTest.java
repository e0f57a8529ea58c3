/*
 * Checks project, request type and field lookups of ServicedeskClient against the Server and Cloud
 * stubs. Output is compared as exact CSV text, so column order and quoting matter. Projects and
 * request types are resolved by several identifiers and without regard to case. The paging test
 * adds more than fifty request types so lists must span more than one stub page of at most fifty.
 */
package com.galdalin.servicedesk.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import com.galdalin.servicedesk.cli.helpers.RequestTypeHelper;
import com.galdalin.servicedesk.cli.objects.RemoteField;
import com.galdalin.servicedesk.cli.objects.RemoteProject;
import com.galdalin.servicedesk.cli.objects.RemoteRequestType;

import org.ellaria.common.cli.CliClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectTest extends StubTest {
    @TempDir
    Path dir;

    @Test
    void getProjectList() throws Exception {
        ServicedeskClient client = parse(server, "-a", "getProjectList", "--regex", "S.*", "--limit", "5");
        // Of the projects, only SD matches S.*, so the limit of 5 never cuts the list.
        assertEquals("1 projects in list\n\"Id\",\"Project Key\",\"Project Id\",\"Name\"\n\"1\",\"SD\",\"10000\",\"Service Desk\"\n",
                client.getProjectHelper().getProjectList(client.getJsapResult().getInt("limit"), client.getRegexPattern()));
    }

    @Test
    void runFromProjectListReplacesTheProjectVariables() throws Exception {
        // The file name is quoted because it has spaces; the four variables are replaced for each
        // project.
        ServicedeskClient client = parse(server, "-a", "runFromProjectList", "--input",
                "-a getServerInfo --file \"" + dir + "/@project@ @projectId@ @serviceDeskId@ @serviceDesk@.txt\"");
        client.runFromSetUp();
        assertEquals("Run completed successfully. 2 actions were successful.",
                client.getProjectHelper().runFromProjectList(false, false, false, client.getLimitParameter(), client.getRegexPattern()));
        // Each name follows the template order: project key, project id, service desk id, then
        // project name.
        assertTrue(Files.exists(dir.resolve("SD 10000 1 Service Desk.txt")) && Files.exists(dir.resolve("IT 10001 2 IT Help.txt")));
    }

    @Test
    void addGetAndListRequestTypes() throws Exception {
        ServicedeskClient client = parse(server, "-a", "addRequestType", "--project", "sd", "--name", "Order a desk", "--issueType", "10002");
        RequestTypeHelper helper = client.getRequestTypeHelper();
        String added = helper.addRequestType("sd", "Order a desk", "10002", client.getString("description"), client.getString("helpText"));
        // Matched by pattern because the stub gives the new type an id one above the highest it
        // holds.
        assertTrue(added.matches("Request type 'Order a desk' added with id \\d+\\."), added);
        String id = added.replaceAll("\\D", "");
        assertTrue(helper.getRequestType("SD", id).contains("Name: Order a desk\n"));
        // The project is found by its name and the request type by its name in a different case.
        assertTrue(helper.getRequestType("Service Desk", "order a DESK").contains("Id: " + id + "\n"));
        assertEquals("Project 'XX' not found.", assertThrows(CliClient.ClientException.class, () -> helper.getRequestType("XX", "1")).getMessage());
        assertEquals("Request type 'Nope' not found.", assertThrows(CliClient.ClientException.class, () -> helper.getRequestType("SD", "Nope")).getMessage());
        String list = helper.getRequestTypeList("SD", Integer.MAX_VALUE, Pattern.compile("Order.*"));
        // Only the new type matches Order.*, so the list holds one row that carries its id and
        // name.
        assertTrue(list.startsWith("1 request types in list\n\"Service Desk Id\",\"Project Key\"") && list.contains(",\"" + id + "\",\"Order a desk\","), list);
    }

    @Test
    void getFieldListForOneTypeOneProjectOrAll() throws Exception {
        RequestTypeHelper helper = parse(server).getRequestTypeHelper();
        // Valid values are joined with a comma and a space; a multi select shows type array with
        // item type option.
        assertEquals("4 fields in list\n\"Service Desk Id\",\"Request Type Id\",\"Field Id\",\"Name\",\"Required\",\"Type\",\"Item Type\",\"Valid Values\"\n"
                + "\"1\",\"1\",\"summary\",\"Summary\",\"Yes\",\"string\",\"\",\"\"\n"
                + "\"1\",\"1\",\"description\",\"Description\",\"No\",\"string\",\"\",\"\"\n"
                + "\"1\",\"1\",\"customfield_10010\",\"Impact\",\"No\",\"option\",\"\",\"High, Medium, Low\"\n"
                + "\"1\",\"1\",\"customfield_10011\",\"Systems\",\"No\",\"array\",\"option\",\"Email, Network, Laptop\"\n",
                helper.getFieldList("SD", "Get IT help", Integer.MAX_VALUE, null));
        // An empty request type covers every type of IT, and two Summary rows are expected.
        assertTrue(helper.getFieldList("IT", "", Integer.MAX_VALUE, Pattern.compile("Sum.*")).startsWith("2 fields in list"));
        List<RemoteField> impact = helper.getRemoteFieldList("@all", "@all", Integer.MAX_VALUE, Pattern.compile("Impact"));
        // @all covers every project and type; Impact appears on two request types of desk 1 and
        // two of desk 2.
        assertEquals(List.of(1L, 1L, 2L, 2L), impact.stream().map(field -> field.getRequestType().getProject().getId()).toList());
        // The type name narrows @all projects to the one type of that name.
        assertEquals(1, helper.getRemoteFieldList("@all", "Request an account", Integer.MAX_VALUE, Pattern.compile("Impact")).size());
    }

    @Test
    void projectsAreFoundByEachOfTheirNames() throws Exception {
        ServicedeskClient client = parse(server);
        // The same project must be found by service desk id, project id, key in lowercase and
        // project name.
        for (String name : new String[] { "2", "10001", "it", "IT Help" }) {
            RemoteProject project = client.getProjectHelper().getRemoteProject(name);
            assertEquals("IT", project.getProjectKey());
        }
    }

    @Test
    void pagingGoesPastFiftyWithLimitAndRegex() throws Exception {
        ServicedeskClient client = parse(cloud);
        // These types stay in the Cloud stub for the rest of this class.
        for (int i = 1; i <= 55; i++) {
            client.getRequestTypeHelper().addRequestType("IT", "Bulk " + i, "10001", "", "");
        }
        RemoteProject it = client.getProjectHelper().getRemoteProject("IT");
        List<RemoteRequestType> limited = client.getRequestTypeHelper().getRemoteRequestTypeList(it, 52, Pattern.compile("Bulk \\d+"));
        // A limit of 52 needs a second stub page, since each page holds at most fifty.
        assertEquals(52, limited.size());
        // The 52nd item is Bulk 52, so creation order is kept across pages.
        assertEquals("Bulk 52", limited.get(51).getName());
        // 57 means the 55 added types plus two that IT already held.
        assertEquals(57, client.getRequestTypeHelper().getRemoteRequestTypeList(it, Integer.MAX_VALUE, null).size());
        // Lookup by name ignores case and reaches types beyond the first page.
        assertEquals("Bulk 55", client.getRequestTypeHelper().getRemoteRequestType(it, "bulk 55", true).getName());
    }
}
