/*
 * Exercises the client's branch, pull request and branch-permission actions against the server
 * that StubTestBase starts once for the whole class, so each test works in its own project key to
 * avoid clashing with the others. repository() builds a project holding a repository named code,
 * plus branches made by raw REST posts, and args() puts that project and repository in front of
 * every later action. ok() requires exit status 0 and returns standard output. fails() requires a
 * given status and returns error output, which once() checks for exactly one copy of the expected
 * message.
 */
package org.ellaria.stash.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Pull requests, branches and branch permissions.
 */
class PullRequestTest extends StubTestBase {

    /** A project with a repository code and the given branches beside master. */
    void repository(String key, String... branches) {
        // The project must exist before a repository can be created in it.
        ok("--action", "createProject", "--project", key);
        // The repository name is fixed as code because args() always targets that name.
        ok("--action", "createRepository", "--project", key, "--repository", "code");
        // Each branch is made through a raw POST with renderRequest, starting from master; the
        // JSON is built by concatenation, so branch names must not hold a double quote.
        for (String branch : branches) {
            ok("--action", "renderRequest", "--request", "/projects/" + key + "/repos/code/branches", "--requestType", "POST",
                    "--requestParameters", "{\"name\":\"" + branch + "\",\"startPoint\":\"master\"}");
        }
    }

    /**
     * Every action in these tests targets the repository code of the given project.
     */
    String[] args(String key, String... args) {
        return inRepository(key, "code", args);
    }

    @Test
    void getBranchDefaultAndNamed() {
        repository("GB", "feature");
        // With no --branch, getBranch reports the repository's default branch, master.
        String master = ok(args("GB", "--action", "getBranch"));
        // The header and each label use a fixed layout with values in one aligned column, so a
        // change to padding breaks this prefix check.
        assertTrue(master.startsWith("Data for Branch: refs/heads/master\n\nProject:             GB\nRepository:          code\nId:                  refs/heads/master\nName:                master\n"), master);
        // Only the default branch is expected to show Default as Yes, and the report ends with a
        // blank line.
        assertTrue(master.endsWith("Default:             Yes\n\n"), master);
        // The full ref id in a different case still finds feature, so the lookup accepts the
        // refs/heads/ form and ignores case.
        assertTrue(ok(args("GB", "--action", "getBranch", "--branch", "refs/heads/FEATURE")).contains("Name:                feature\n"));
        // In these tests a missing branch gives exit status 2, while a bad option value gives
        // status 1.
        once(fails(2, args("GB", "--action", "getBranch", "--branch", "nope")), "Branch: nope not found.");
    }

    @Test
    void getBranchListOrderAndRegex() {
        // beta is created before alpha, so the default, modification order differs from
        // alphabetical order.
        repository("BL", "beta", "alpha");
        String modified = ok(args("BL", "--action", "getBranchList"));
        // The count includes master. alpha comes first because it was created last, giving alpha,
        // beta, then master.
        assertTrue(modified.startsWith("3 branches in list\n\"Project\",\"Repository\",\"Id\",\"Name\",\"Latest Changeset\",\"Default\"\n\"BL\",\"code\",\"refs/heads/alpha\","), modified);
        assertTrue(modified.indexOf("beta") < modified.indexOf("master"), modified);
        // Lower-case alphabetical is accepted. The pattern mixes a bare name and a full ref id,
        // and both branches are expected to be selected.
        String alphabetical = ok(args("BL", "--action", "getBranchList", "--order", "alphabetical", "--regex", "(alpha|refs/heads/master)"));
        assertTrue(alphabetical.startsWith("2 branches in list\n") && alphabetical.indexOf("alpha") < alphabetical.indexOf("master") && !alphabetical.contains("beta"), alphabetical);
        // An unknown ordering is upper-cased in the message, which lists the valid orderings, and
        // the run exits with status 1.
        once(fails(1, args("BL", "--action", "getBranchList", "--order", "NEWEST")), "NEWEST is not valid. Valid orderings are ALPHABETICAL, MODIFICATION");
    }

    @Test
    void createAndGetPullRequest() {
        repository("PR", "feature");
        // Reviewers must be existing users, so rev is added before the pull request names it.
        ok("--action", "addUser", "--userId", "rev", "--userEmail", "rev@x.org");
        // The double backslash leaves a literal backslash-n in the argument, which the client
        // turns into a real newline, as the next check shows. The first pull request in a
        // repository gets id 1.
        assertEquals("Pull request created with id: 1.\n", ok(args("PR", "--action", "createPullRequest", "--name", "Add feature", "--description", "One\\nTwo",
                "--from", "feature", "--to", "refs/heads/master", "--reviewers", "rev")));
        String pullRequest = ok(args("PR", "--action", "getPullRequest", "--pullRequest", "1"));
        // A new pull request starts at version 0, and its author is admin, the login that run()
        // supplies.
        assertTrue(pullRequest.startsWith("Data for pull request: 1\n\nProject:             PR\nRepository:          code\nId:                  1\nName:                Add feature\nDescription:         One\nTwo\nState:               OPEN\nVersion:             0\nFrom branch:         feature\nTo branch:           master\nAuthor:              admin\nReviewers:           rev\n"), pullRequest);
        // Looking up by name in another case must give output identical to the lookup by id.
        assertEquals(pullRequest, ok(args("PR", "--action", "getPullRequest", "--pullRequest", "add FEATURE")));
        once(fails(2, args("PR", "--action", "createPullRequest", "--name", "x", "--from", "nope", "--to", "master")), "Branch: nope not found.");
        // An unknown reviewer stops creation with status 2 rather than being dropped.
        once(fails(2, args("PR", "--action", "createPullRequest", "--name", "x", "--from", "feature", "--to", "master", "--reviewers", "ghost")), "Reviewer ghost is not a user.");
        once(fails(2, args("PR", "--action", "getPullRequest", "--pullRequest", "7")), "Pull request: 7 not found.");
    }

    @Test
    void updatePullRequest() {
        repository("UPR", "feature");
        // The pull request starts with a description and reviewer admin, so the checks below can
        // show what an update keeps and what it clears.
        ok(args("UPR", "--action", "createPullRequest", "--name", "Old", "--description", "Kept", "--from", "feature", "--to", "master", "--reviewers", "admin"));
        // The pull request is found by its name; only --name is changed.
        assertEquals("Pull request 1 updated.\n", ok(args("UPR", "--action", "updatePullRequest", "--pullRequest", "Old", "--name", "New")));
        // An empty --reviewers clears the reviewer list rather than leaving it untouched.
        ok(args("UPR", "--action", "updatePullRequest", "--pullRequest", "1", "--reviewers", ""));
        String pullRequest = ok(args("UPR", "--action", "getPullRequest", "--pullRequest", "1"));
        // The description survives both updates, and the version goes 0, then 1, then 2, one step
        // per update.
        assertTrue(pullRequest.contains("Name:                New\nDescription:         Kept\nState:               OPEN\nVersion:             2\n") && pullRequest.contains("Reviewers:           \n"), pullRequest);
    }

    @Test
    void declineAndMergePullRequest() {
        repository("DM", "one", "two");
        ok(args("DM", "--action", "createPullRequest", "--name", "First", "--from", "one", "--to", "master"));
        ok(args("DM", "--action", "createPullRequest", "--name", "Second", "--from", "two", "--to", "master"));
        // A snapshot of the default branch report is taken so the merge's effect can be compared.
        String before = ok(args("DM", "--action", "getBranch"));
        // Decline finds the pull request by its name in lower case.
        assertEquals("Pull request 1 declined.\n", ok(args("DM", "--action", "declinePullRequest", "--pullRequest", "first")));
        assertEquals("Pull request 2 merged.\n", ok(args("DM", "--action", "mergePullRequest", "--pullRequest", "2")));
        // The report must change after the merge, which shows that the target branch moved.
        assertTrue(!before.equals(ok(args("DM", "--action", "getBranch"))), "merge moves the target branch");
        // A declined pull request can neither be merged nor updated, and both attempts exit with
        // status 2.
        once(fails(2, args("DM", "--action", "mergePullRequest", "--pullRequest", "1")), "Pull request 1 is DECLINED and can not be changed.");
        once(fails(2, args("DM", "--action", "updatePullRequest", "--pullRequest", "1", "--name", "x")), "Pull request 1 is DECLINED");
    }

    @Test
    void getPullRequestList() {
        repository("PL", "a", "b");
        ok(args("PL", "--action", "createPullRequest", "--name", "Alpha", "--from", "a", "--to", "master"));
        ok(args("PL", "--action", "createPullRequest", "--name", "Beta", "--from", "b", "--to", "master"));
        // Beta is declined so the list can show that only open pull requests appear by default.
        ok(args("PL", "--action", "declinePullRequest", "--pullRequest", "Beta"));
        // --dateFormat yyyy makes the date columns a year only.
        String list = ok(args("PL", "--action", "getPullRequestList", "--dateFormat", "yyyy"));
        // The prefix stops at the quote that opens the Created column, because the year depends on
        // when the test runs.
        assertTrue(list.startsWith("1 pull requests in list\n\"Project\",\"Repository\",\"Id\",\"Name\",\"Description\",\"State\",\"From Branch\",\"To Branch\",\"Author\",\"Reviewers\",\"Created\",\"Updated\"\n\"PL\",\"code\",\"1\",\"Alpha\",\"\",\"OPEN\",\"a\",\"master\",\"admin\",\"\",\""), list);
    }

    @Test
    void grantBranchPermissions() {
        // No extra branches are needed; permissions are set on master and on patterns.
        repository("GBP");
        ok("--action", "addGroup", "--group", "leads");
        // A permission for an exact branch name is granted to a group.
        String created = ok(args("GBP", "--action", "grantBranchPermissions", "--branch", "master", "--group", "leads"));
        assertTrue(created.startsWith("Branch permissions granted for branch master. Permission id: ") && created.endsWith(" was created.\n"), created);
        // All non-digits are stripped to get the id, e.g. Permission id: 12 was created. gives 12;
        // this works only because the message for master holds no other digits.
        String id = created.replaceAll("\\D", "");
        // Lower-case pattern is accepted as a type, and the message says branch pattern.
        assertTrue(ok(args("GBP", "--action", "grantBranchPermissions", "--branch", "release/*", "--type", "pattern", "--userId", "admin"))
                .startsWith("Branch permissions granted for branch pattern release/*."));
        // A second grant on the same branch without --replace fails with status 2 instead of
        // adding a duplicate.
        once(fails(2, args("GBP", "--action", "grantBranchPermissions", "--branch", "master", "--userId", "admin")), "A branch permission for master already exists.");
        once(fails(2, args("GBP", "--action", "grantBranchPermissions", "--branch", "dev", "--userId", "ghost")), "User ghost does not exist.");
        // With --replace the existing permission is updated in place and keeps the id captured
        // above.
        assertEquals("Branch permissions granted for branch master. Permission id: " + id + " was updated.\n",
                ok(args("GBP", "--action", "grantBranchPermissions", "--branch", "master", "--userId", "admin", "--group", "leads", "--replace")));
        // An unknown type is upper-cased in the message and gives status 1.
        once(fails(1, args("GBP", "--action", "grantBranchPermissions", "--branch", "x", "--type", "tag", "--userId", "admin")), "TAG is not valid.");
    }

    @Test
    void updateRevokeAndListBranchPermissions() {
        repository("UBP");
        ok("--action", "addGroup", "--group", "ops");
        // The dot does not match a newline, so the pattern's trailing newline takes in the end of
        // the line and only the digits remain, e.g. Permission id: 4 was created. plus a newline
        // gives 4.
        String id = ok(args("UBP", "--action", "grantBranchPermissions", "--branch", "hotfix/*", "--type", "PATTERN", "--userId", "admin")).replaceAll(".*id: (\\d+).*\n", "$1");
        String other = ok(args("UBP", "--action", "grantBranchPermissions", "--branch", "master", "--group", "ops")).replaceAll(".*id: (\\d+).*\n", "$1");
        // The update is addressed by id alone, so the message shows an empty branch name before
        // the period.
        assertEquals("Branch permissions granted for branch . Permission id: " + id + " was updated.\n", ok(args("UBP", "--action", "updateBranchPermissions", "--id", id, "--group", "ops", "--userId", "admin")));
        // Each permission lists one row per user and per group, so two permissions give three
        // rows; group names are shown in upper case and the list ends with a blank line.
        assertEquals("3 branch permissions in list\n\"Project\",\"Repository\",\"Id\",\"Group\",\"User\"\n\"UBP\",\"code\",\"" + id + "\",\"\",\"admin\"\n\"UBP\",\"code\",\"" + id + "\",\"OPS\",\"\"\n\"UBP\",\"code\",\"" + other + "\",\"OPS\",\"\"\n\n",
                ok(args("UBP", "--action", "getBranchPermissionList")));
        // The raw branch-permissions service shows the pattern permission stored with type
        // PATTERN.
        assertTrue(ok("--action", "renderRequest", "--service", "/rest/branch-permissions", "--request", "/projects/UBP/repos/code/restricted").contains("\"type\":\"PATTERN\""));
        // Revoking by branch name reports the id it removed.
        assertEquals("Branch permissions revoked for branch master, id " + other + ".\n", ok(args("UBP", "--action", "revokeBranchPermissions", "--branch", "master")));
        assertEquals("Branch permissions revoked for id " + id + ".\n", ok(args("UBP", "--action", "revokeBranchPermissions", "--id", id)));
        // Once revoked, the same branch is not found and the action exits with status 2.
        once(fails(2, args("UBP", "--action", "revokeBranchPermissions", "--branch", "master")), "Branch permission for master not found.");
        // An empty list prints only the count line.
        assertEquals("0 branch permissions in list\n", ok(args("UBP", "--action", "getBranchPermissionList")));
    }
}
