/*
 * Checks the program as a whole: the help text, client and server info, errors for bad actions and
 * flags, error bodies that are not JSON, renderRequest with find and replace, and the CSV and
 * command line splitting the program depends on. Most cases run against the stub server; one test
 * starts its own HTTP server that answers every request with 502.
 */
package org.ellaria.stash.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.time.Year;
import java.util.Arrays;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CsvUtilities;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Help, client and server info, renderRequest, and the framework rules the jobs rest on.
 */
class ProgramTest extends StubTestBase {

    @Test
    void helpListsEveryAction() {
        String help = ok("--help").toLowerCase();
        assertTrue(help.startsWith("usage: stash"), help);
        for (StashClient.Action action : StashClient.Action.values()) {
            // LOGIN, LOGOUT and NOTFOUND are left out. Every other action must appear on a line of
            // its own in the lower cased help.
            if (!Arrays.asList("LOGIN", "LOGOUT", "NOTFOUND").contains(action.name())) {
                assertTrue(help.contains("\n" + action.name().toLowerCase() + "\n"), action.name());
            }
        }
        assertTrue(help.contains("\ngetpermissionlist\n\tlist global permissions."));
    }

    @Test
    void getClientInfo() {
        assertEquals("stash client, version 1.0.0\n", ok("--action", "getClientInfo"));
    }

    @Test
    void invalidActionAndParameters() {
        once(fails(1, "--action", "bogus"), "Invalid action specified: bogus.");
        once(fails(1, "--action", "getUser"), "Missing required parameter: userId.");
        // Either of two parameters satisfies the rule, so the message names both.
        once(fails(1, "--action", "grantPermissions", "--permission", "ADMIN"), "Missing required parameter: group or userId.");
        String error = fails(1, "--action", "getUser", "--bogus");
        // An unknown flag prints the error together with the usage text.
        assertTrue(error.contains("Error: Unknown flag 'bogus'.") && error.contains("Usage: stash"), error);
    }

    @Test
    void getServerInfo() {
        // Formatting the date as yyyy lets it be compared with the year at run time.
        assertEquals("Stash version: 2.12.0, build: 21200, date: " + Year.now() + "\n", ok("--action", "getServerInfo", "--dateFormat", "yyyy"));
        // A wrong password gives exit code 2 and an authentication message.
        assertEquals(2, runAlone("--server", server(), "--user", "admin", "--password", "wrong", "--action", "getServerInfo"));
        once(err.toString(), "Authentication failed.");
    }

    @Test
    void errorBodyThatIsNotJson() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // Only paths under /rest/api/ get an HTML body. Others get none, and -1 in
            // sendResponseHeaders means no response body.
            byte[] body = exchange.getRequestURI().getPath().startsWith("/rest/api/") ? "<html>Bad gateway</html>".getBytes() : new byte[0];
            exchange.sendResponseHeaders(502, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        String server = "http://127.0.0.1:" + proxy.getAddress().getPort();
        try {
            assertEquals(2, runAlone("--server", server, "--action", "getProjectList"));
            // An error body that is not JSON is printed raw.
            assertEquals("<html>Bad gateway</html>\n", err.toString());
            assertEquals(2, runAlone("--server", server, "--service", "/other", "--action", "getProjectList"));
            assertEquals("502 Bad Gateway\n", err.toString());
        } finally {
            proxy.stop(0);
        }
        // After stop the port refuses connections, and the error names the request URL under
        // /rest/api/1.0.
        assertEquals(2, runAlone("--server", server, "--action", "getProjectList"));
        once(err.toString(), "Request to " + server + "/rest/api/1.0/projects");
    }

    @Test
    void renderRequest() {
        // The description holds a comma and a colon, so the later find value must be quoted.
        ok("--action", "createProject", "--project", "RR", "--description", "one, two: three");
        ok("--action", "createRepository", "--project", "RR", "--repository", "code");
        // A POST with a JSON body creates a branch, and the raw reply is returned.
        String branch = ok("--action", "renderRequest", "--request", "/projects/RR/repos/code/branches", "--requestType", "POST",
                "--requestParameters", "{\"name\":\"feature\",\"startPoint\":\"master\"}");
        assertTrue(branch.startsWith("{") && branch.contains("\"displayId\":\"feature\""), branch);
        // Pairs are split on commas and each pair on a colon. The quoted find keeps its comma and
        // colon, so 'one, two: three' becomes replaced and RR becomes XY.
        String projects = ok("--action", "renderRequest", "--request", "/projects", "--requestParameters", "limit=1",
                "--findReplace", "'one, two: three':replaced,RR:XY");
        assertTrue(projects.contains("\"description\":\"replaced\"") && projects.contains("\"key\":\"XY\""), projects);
        assertTrue(projects.contains("\"limit\":1"), projects);
        // A full URL is accepted as the request, and the regex replaces each 40 character hex hash
        // with SHA.
        String regex = ok("--action", "renderRequest", "--request", server() + "/rest/api/1.0/projects/RR/repos/code/branches",
                "--findReplaceRegex", "[0-9a-f]{40}:SHA");
        assertTrue(regex.contains("\"latestChangeset\":\"SHA\""), regex);
        // PATCH is refused as a request type with exit code 1.
        once(fails(1, "--action", "renderRequest", "--request", "/projects", "--requestType", "PATCH"), "Invalid request type: PATCH");
    }

    @Test
    void csvFieldsKeepQuotedDelimiters() {
        // Fields are trimmed, a quoted field keeps its comma, two single quotes give one quote,
        // and a trailing comma adds an empty last field.
        assertEquals(Arrays.asList("a", "b,c", "it's", ""), CsvUtilities.csvDataAsList(" a , 'b,c','it''s',", ",", '\'', '\n'));
        // With a comma delimiter the quote does not enclose the whole field, so the text is kept
        // as written, quotes included.
        assertEquals(Arrays.asList("'x:y':z"), CsvUtilities.csvDataAsList("'x:y':z", ",", '\'', '\n'));
        // With a colon delimiter the quoted x:y stays one field and z follows, which is the split
        // that find and replace uses.
        assertEquals(Arrays.asList("x:y", "z"), CsvUtilities.csvDataAsList("'x:y':z", ":", '\'', '\n'));
        assertTrue(CsvUtilities.csvDataAsList("", ",", '\'', '\n').isEmpty());
    }

    @Test
    void runLineSplitsOnQuotes() {
        // Double or single quotes group words, and a quote of the other kind inside is kept. A run
        // of spaces separates once, and two double quotes give an empty argument.
        assertArrayEquals(new String[] {"--action", "createProject", "--name", "Run one", "--description", "A \"q\" d", "--common", ""},
                CliClient.splitLine("--action  createProject --name \"Run one\" --description 'A \"q\" d' --common \"\""));
    }
}
