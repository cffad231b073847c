/*
 * Exercises the client's batch actions, which turn a file, a list, CSV rows, SQL rows or the
 * server's projects, repositories, branches and pull requests into a series of client actions.
 * Each action is echoed with a Run: prefix, has --common appended and has @name@ placeholders
 * filled from the current source entry, and the run ends with a summary of counts. The tests check
 * substitution, quoting, the stop on the first failure unless --continue is given, and --simulate,
 * which only echoes. Action and data files are written to a temporary folder that JUnit provides.
 */
package org.ellaria.stash.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Running many actions: from a file, a list, a CSV file, an SQL query and the server's lists.
 */
class RunTest extends StubTestBase {

    /**
     * JUnit injects a fresh temporary directory for each test, so file names can repeat across
     * tests.
     */
    @TempDir
    Path folder;

    /**
     * Writes the text and returns the file's path as a string, ready to pass to --file.
     */
    String file(String name, String text) throws Exception {
        return Files.writeString(folder.resolve(name), text).toString();
    }

    @Test
    void runActionFile() throws Exception {
        // A one-line public key file for the addSshKey action in the run file below.
        String key = file("key.pub", "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIKq0jGm7bT1sQy5wR8uXe2zV4cN6pL0oD3fH9aJ1bE7k run\n");
        // The file holds a comment line, a blank line, double- and single-quoted values and the
        // placeholders @who@ and @sshKeyId@; @sshKeyId@ has no --findReplace and is expected to
        // take the id of the key added earlier in the run.
        String actions = file("actions.txt", "# users\n--action addUser --userId @who@ --userEmail \"@who@@x.org\" --userFullName 'Run User'\n\n"
                + "--action addSshKey --userId @who@ --file " + key + "\n--action setBuildStatus --id 1a2b --key k --state FAILED --url u\n--action removeSshKey --id @sshKeyId@\n");
        String output = ok("--action", "run", "--file", actions, "--findReplace", "@who@:runner", "--common", "--dateFormat yyyy");
        // The comment line is echoed as is, and each action is echoed with the common text added
        // at its end and its quotes kept.
        assertTrue(output.startsWith("# users\nRun: --action addUser --userId runner --userEmail \"runner@x.org\" --userFullName 'Run User' --dateFormat yyyy\nUser: runner added"), output);
        // Only the four actions count; the comment and blank lines do not, and the summary ends
        // with a space before the newline.
        assertTrue(output.contains("Run: --action removeSshKey --id ") && output.endsWith("\nRun completed successfully. 4 actions were successful \n"), output);
        // No keys remain, which shows that @sshKeyId@ was replaced by the id of the key just
        // added.
        assertEquals("0 SSH keys in list\n", ok("--action", "getSshKeyList", "--userId", "runner"));
        // The single-quoted full name stayed one argument.
        assertTrue(ok("--action", "getUser", "--userId", "runner").contains("Display name:        Run User\n"));
    }

    @Test
    void failureStopsRunUnlessContinue() throws Exception {
        // The middle action fails, so the third is reached only when the run continues.
        String actions = file("fail.txt", "--action addGroup --group stop1\n--action getUser --userId ghost\n--action addGroup --group stop2\n");
        // The run stops at the failure with status 1, and the summary counts one failure and one
        // success.
        once(fails(1, "--action", "run", "--file", actions), "User: ghost not found.\n1 actions failed, 1 actions were successful \n");
        // stop2 was never created, so listing its users exits with status 2.
        fails(2, "--action", "getUserList", "--group", "stop2");
        // On the second pass stop1 already exists, so with --continue two actions fail and only
        // stop2 succeeds.
        assertTrue(fails(1, "--action", "run", "--file", actions, "--continue", "--quiet").endsWith("2 actions failed, 1 actions were successful \n"));
        // --quiet leaves standard output empty even though actions ran.
        assertEquals("", out.toString());
        ok("--action", "getUserList", "--group", "stop2");
    }

    @Test
    void simulateRunsNothing() throws Exception {
        String actions = file("simulate.txt", "--action addGroup --group sim\n");
        // Simulate echoes each action with a Simulate: prefix, runs nothing and still counts it as
        // successful.
        assertEquals("Simulate: --action addGroup --group sim\n\nRun completed successfully. 1 actions were successful \n",
                ok("--action", "run", "--file", actions, "--simulate"));
        ok("--action", "runFromList", "--list", "sim", "--common", "--action addGroup --group @entry@", "--simulate");
        // The group sim is absent, so neither simulated run created it.
        fails(2, "--action", "getUserList", "--group", "sim");
    }

    @Test
    void runFromList() throws Exception {
        // Entries are split on commas and the quotes around l2 are removed before @entry@ is
        // replaced.
        String output = ok("--action", "runFromList", "--list", "l1,'l2'", "--common", "--action addGroup --group @entry@");
        assertTrue(output.startsWith("Run: --action addGroup --group l1\nGroup: l1 added.\nRun: --action addGroup --group l2\n"), output);
        String actions = file("list.txt", "--action addUserToGroup --userId admin --group @entry@\n");
        // With --file, the file's actions run once for each list entry, here adding admin to both
        // groups made above.
        assertTrue(ok("--action", "runFromList", "--list", "l1,l2", "--file", actions).endsWith("2 actions were successful \n"));
        assertTrue(ok("--action", "getUserList", "--group", "l2").contains("\"l2\",\"admin\""));
    }

    @Test
    void runFromCsv() throws Exception {
        // The header row names the options; the quoted value keeps its comma, and csv2 has an
        // empty full name.
        String csv = file("users.csv", "userId,userEmail,userFullName\ncsv1,csv1@x.org,\"Csv, One\"\ncsv2,csv2@x.org,\n");
        // @userId@ in the common text takes that row's userId value.
        String output = ok("--action", "runFromCsv", "--file", csv, "--common", "--action addUser --userPassword @userId@pw");
        // Each non-empty column becomes its option with the value in double quotes, in column
        // order, before the common text, so row one gives --userPassword csv1pw.
        assertTrue(output.startsWith("Run: --userId \"csv1\" --userEmail \"csv1@x.org\" --userFullName \"Csv, One\" --action addUser --userPassword csv1pw\n"), output);
        // The empty full-name column is left out instead of being passed as an empty value.
        assertTrue(output.contains("Run: --userId \"csv2\" --userEmail \"csv2@x.org\" --action addUser --userPassword csv2pw\n"), output);
        // runAlone sends no admin login, so success here shows that csv2 was created with password
        // csv2pw.
        assertEquals(0, runAlone("--server", server(), "--user", "csv2", "--password", "csv2pw", "--action", "getServerInfo"));
    }

    @Test
    void runFromSql() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after this connection closes, so
        // runFromSql can still read the table.
        String url = "jdbc:h2:mem:run;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url, "admin", "admin"); Statement statement = connection.createStatement()) {
            statement.execute("create table staff (id varchar(20), mail varchar(40))");
            statement.execute("insert into staff values ('sql1', 'sql1@x.org'), ('sql2', 'sql2@x.org')");
        }
        // The quoted aliases keep their lower-case camel form in H2, so the columns match the
        // option names userId and userEmail.
        String output = ok("--action", "runFromSql", "--driver", "org.h2.Driver", "--url", url, "--sql", "select id as \"userId\", mail as \"userEmail\" from staff order by id",
                "--common", "--action addUser");
        // Rows are processed in the query's order, so sql1 comes first.
        assertTrue(output.startsWith("Run: --userId \"sql1\" --userEmail \"sql1@x.org\" --action addUser\nUser: sql1 added"), output);
        assertTrue(ok("--action", "getUser", "--userId", "sql2").contains("Email:               sql2@x.org\n"));
        // A query on a missing table exits with status 1 and a Database error: message.
        assertTrue(fails(1, "--action", "runFromSql", "--driver", "org.h2.Driver", "--url", url, "--sql", "select * from missing").startsWith("Database error: "));
    }

    @Test
    void runFromProjectList() throws Exception {
        ok("--action", "createProject", "--project", "RPA");
        ok("--action", "createProject", "--project", "RPB");
        // @project@ becomes the project key and @projectId@ its numeric id, which the next check
        // relies on through the from-digits pattern.
        String actions = file("project.txt", "--action createRepository --project @project@ --repository from-@projectId@\n");
        assertTrue(ok("--action", "runFromProjectList", "--regex", "RP[AB]", "--file", actions).endsWith("2 actions were successful \n"));
        // The pattern from-\d+ finds the repository only if @projectId@ was replaced by digits.
        assertTrue(ok("--action", "getRepositoryList", "--project", "RPB", "--regex", "from-\\d+").startsWith("1 repositories in list\n"));
        // The second pass fails on RPA because its repository already exists, and the run stops
        // before RPB, as the output check shows.
        String stopped = fails(1, "--action", "runFromProjectList", "--regex", "RP[AB]", "--file", actions);
        assertTrue(stopped.endsWith("1 actions failed \n") && !out.toString().contains("--project RPB"), stopped);
    }

    @Test
    void runFromRepositoryList() {
        ok("--action", "createProject", "--project", "RRL");
        ok("--action", "createRepository", "--project", "RRL", "--repository", "One");
        ok("--action", "createRepository", "--project", "RRL", "--repository", "Two");
        // The project is given in lower case and still found. The pattern selects Two only, and
        // its project id, repository id and name fill the placeholders.
        String output = ok("--action", "runFromRepositoryList", "--project", "rrl", "--regex", "T.*",
                "--common", "--action getRepository --project @projectId@ --repository @repositoryId@ --name @repositoryName@");
        // getRepository reports the repository as two in lower case, and One is not processed.
        assertTrue(output.contains("Data for repository: two\n") && !output.contains("repository: one"), output);
    }

    @Test
    void runFromPullRequestListAndBranchList() {
        ok("--action", "createProject", "--project", "RPL");
        ok("--action", "createRepository", "--project", "RPL", "--repository", "code");
        for (String branch : new String[] {"f1", "f2"}) {
            // These branches are posted without a start point.
            ok("--action", "renderRequest", "--request", "/projects/RPL/repos/code/branches", "--requestType", "POST", "--requestParameters", "{\"name\":\"" + branch + "\"}");
        }
        // The pattern f. with alphabetical order handles f1 before f2, so their pull requests get
        // ids 1 and 2; @branch@ gives the name and @branchId@ the full ref id.
        String branches = ok("--action", "runFromBranchList", "--project", "RPL", "--repository", "code", "--regex", "f.", "--order", "ALPHABETICAL",
                "--common", "--action createPullRequest --project @project@ --repository @repository@ --name 'PR @branch@' --from @branchId@ --to master");
        assertTrue(branches.contains("--name 'PR f1' --from refs/heads/f1 --to master\n") && branches.endsWith("2 actions were successful \n"), branches);
        // The pattern selects pull requests by name, so only PR f2 is declined, via its
        // @pullRequestId@.
        String pullRequests = ok("--action", "runFromPullRequestList", "--project", "RPL", "--repository", "code", "--regex", "PR f2",
                "--common", "--action declinePullRequest --project @project@ --repository @repositoryId@ --pullRequest @pullRequestId@");
        // PR f2 has id 2 because the alphabetical order above created it second.
        assertTrue(pullRequests.contains("Pull request 2 declined.\n"), pullRequests);
        String open = ok("--action", "getPullRequestList", "--project", "RPL", "--repository", "code");
        assertTrue(open.startsWith("1 pull requests in list\n") && open.contains("\"PR f1\""), open);
        // Without a pattern every branch is listed, but --simulate keeps getBranch from running,
        // so no branch report appears.
        assertFalse(ok("--action", "runFromBranchList", "--project", "RPL", "--repository", "code", "--common", "--action getBranch", "--simulate").contains("Data for"));
    }
}
