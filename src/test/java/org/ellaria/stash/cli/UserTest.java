/*
 * Exercises the client's user, group, SSH key and global permission actions against the class's
 * shared server, along with lists long enough to check counts and single headers. Users and groups
 * are created per test with distinct names because the server lives for the whole class. keyFile
 * writes a public key file to a temporary folder for addSshKey, and the label it appends appears
 * as the key's label in listings. The checks cover lower-casing of ids unless --preserveCase is
 * given, case-insensitive lookups, exit status 1 for bad input and 2 for objects that are not
 * found, and partial failure across comma-separated names.
 */
package org.ellaria.stash.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Users, groups, SSH keys and global permissions.
 */
class UserTest extends StubTestBase {
    /**
     * The key text ends in a space so keyFile can append a label after it.
     */
    static final String KEY = "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIHk1o0fL9cEhXlzS5i8pP4rYvVYgk4uM2Nw3mK1cS3tQ ";

    @TempDir
    Path folder;

    /**
     * Changes the key body by the label's length, appends the label and a newline, and returns the
     * written file's path.
     */
    String keyFile(String label) throws Exception {
        return Files.writeString(folder.resolve(label + ".pub"), KEY.replace("IHk1", "IHk" + label.length()) + label + "\n").toString();
    }

    @Test
    void addUserLowerCasesUnlessPreserveCase() {
        // The id Amy is stored and reported as amy.
        assertEquals("User: amy added with email: amy@x.org.\n", ok("--action", "addUser", "--userId", "Amy", "--userEmail", "amy@x.org", "--userPassword", "pw"));
        // --preserveCase keeps the id as Ben.
        ok("--action", "addUser", "--userId", "Ben", "--userEmail", "ben@x.org", "--preserveCase");
        // The lower-case lookup still finds Ben, and the report shows the stored case.
        assertTrue(ok("--action", "getUser", "--userId", "ben").contains("User id:             Ben\n"));
        // The duplicate check ignores case and names the stored id, with status 1.
        once(fails(1, "--action", "addUser", "--userId", "AMY", "--userEmail", "a@x.org"), "User: amy already exists.");
        // runAlone gives only amy's own login, so success shows the password from addUser was set.
        assertEquals(0, runAlone("--server", server(), "--user", "amy", "--password", "pw", "--action", "getUser", "--userId", "admin"));
    }

    @Test
    void getUser() {
        String user = ok("--action", "getUser", "--userId", "ADMIN");
        // The header echoes the id as typed, while the stored admin user is found regardless of
        // case.
        assertTrue(user.startsWith("Data for user id: ADMIN\n") && user.contains("Email:               admin@localhost\n"), user);
        once(fails(2, "--action", "getUser", "--userId", "nobody"), "User: nobody not found.");
    }

    @Test
    void updateUserChangesOnlyGivenFields() {
        ok("--action", "addUser", "--userId", "cat", "--userEmail", "cat@x.org", "--userFullName", "Cat");
        // Only the full name is passed, yet the message reports all of the fields, and the email
        // is kept.
        assertEquals("User: cat updated. Full name is: Cat C. Email is: cat@x.org. User is active.\n",
                ok("--action", "updateUser", "--userId", "cat", "--userFullName", "Cat C"));
        assertTrue(ok("--action", "getUser", "--userId", "cat").contains("Display name:        Cat C\nEmail:               cat@x.org\n"));
    }

    @Test
    void removeUser() {
        ok("--action", "addUser", "--userId", "dan", "--userEmail", "dan@x.org");
        assertEquals("User: dan removed.\n", ok("--action", "removeUser", "--userId", "dan"));
        fails(2, "--action", "getUser", "--userId", "dan");
        // A plus sign in the id must reach the server intact for both add and remove to match.
        ok("--action", "addUser", "--userId", "dan+lee", "--userEmail", "dl@x.org");
        assertEquals("User: dan+lee removed.\n", ok("--action", "removeUser", "--userId", "dan+lee"));
    }

    @Test
    void addAndRemoveGroup() {
        // The group name Devs is lower-cased.
        assertEquals("Group: devs added.\n", ok("--action", "addGroup", "--group", "Devs"));
        // A duplicate group is refused with status 1.
        once(fails(1, "--action", "addGroup", "--group", "devs"), "Group: devs already exists.");
        assertEquals("Group: devs removed.\n", ok("--action", "removeGroup", "--group", "devs"));
        // Removing a group that is already gone exits with status 2.
        fails(2, "--action", "removeGroup", "--group", "devs");
    }

    @Test
    void addUserToGroupAndGetUserList() {
        ok("--action", "addUser", "--userId", "eve", "--userEmail", "eve@x.org", "--userFullName", "Eve");
        // A missing group gives status 1 here, not 2, unless --autoGroup is given.
        once(fails(1, "--action", "addUserToGroup", "--userId", "eve", "--group", "qa"), "Group: qa not found.");
        // --autoGroup creates the group, and the message reports both steps.
        assertEquals("Group: qa added. User: eve added to group: qa.\n", ok("--action", "addUserToGroup", "--userId", "eve", "--group", "qa", "--autoGroup"));
        ok("--action", "addGroup", "--group", "ops");
        assertEquals("User: eve added to group: ops.\n", ok("--action", "addUserToGroup", "--userId", "eve", "--group", "ops"));
        String list = ok("--action", "getUserList", "--group", "qa");
        // A group list starts with a count naming the group, then a CSV header and rows.
        assertTrue(list.startsWith("1 users in qa\n\"Group\",\"User\",\"Name\",\"Email\",\"Id\",\"Directory\",\"Active\"\n\"qa\",\"eve\",\"Eve\",\"eve@x.org\","), list);
    }

    @Test
    void removeUserFromGroup() {
        ok("--action", "addUser", "--userId", "fay", "--userEmail", "fay@x.org");
        ok("--action", "addUserToGroup", "--userId", "fay", "--group", "web", "--autoGroup");
        assertEquals("User: fay removed from group: web.\n", ok("--action", "removeUserFromGroup", "--userId", "fay", "--group", "web"));
        // Removing a user who is not in the group is not an error; the message says so.
        assertEquals("User: fay was not in group: web.\n", ok("--action", "removeUserFromGroup", "--userId", "fay", "--group", "web"));
        // The group remains after its last member leaves; it just lists zero users.
        assertEquals("0 users in web\n", ok("--action", "getUserList", "--group", "web"));
    }

    @Test
    void sshKeys() throws Exception {
        ok("--action", "addUser", "--userId", "gus", "--userEmail", "gus@x.org");
        String added = ok("--action", "addSshKey", "--userId", "gus", "--file", keyFile("laptop"));
        assertTrue(added.startsWith("Key added for user gus with id: "), added);
        // The message holds no other digits, so stripping non-digits leaves only the key id.
        String id = added.replaceAll("\\D", "");
        ok("--action", "addSshKey", "--userId", "gus", "--file", keyFile("desk"));
        ok("--action", "addSshKey", "--userId", "gus", "--file", keyFile("server"));
        String list = ok("--action", "getSshKeyList", "--userId", "gus");
        // Rows follow the order of addition, so laptop comes first, and its label is the text
        // appended by keyFile.
        assertTrue(list.startsWith("3 SSH keys in list\n\"User\",\"Id\",\"Label\",\"Key\"\n\"gus\",\"" + id + "\",\"laptop\",\"ssh-ed25519 "), list);
        // The pattern is expected to select the desk key alone.
        assertTrue(ok("--action", "getSshKeyList", "--userId", "gus", "--regex", "d.*").startsWith("1 SSH keys in list\n"));
        // A numeric id removes a key without naming the user.
        assertEquals("SSH key with id " + id + " removed.\n", ok("--action", "removeSshKey", "--id", id));
        // A label instead of a numeric id needs --userId to find the key.
        assertEquals("SSH key with label desk removed for gus.\n", ok("--action", "removeSshKey", "--id", "desk", "--userId", "gus"));
        once(fails(2, "--action", "removeSshKey", "--id", "desk", "--userId", "gus"), "SSH key: desk not found for gus.");
        // Without --userId a label can't be resolved, and the run exits with status 1.
        once(fails(1, "--action", "removeSshKey", "--id", "desk"), "Missing required parameter: userId.");
        assertTrue(ok("--action", "getSshKeyList", "--userId", "gus").startsWith("1 SSH keys in list\n"));
        // removeSshKeys clears every key the user still has.
        assertEquals("SSH keys removed for user gus.\n", ok("--action", "removeSshKeys", "--userId", "gus"));
        assertEquals("0 SSH keys in list\n", ok("--action", "getSshKeyList", "--userId", "gus"));
    }

    @Test
    void grantAndRevokePermissions() {
        ok("--action", "addUser", "--userId", "hal", "--userEmail", "hal@x.org");
        ok("--action", "addUser", "--userId", "ida", "--userEmail", "ida@x.org");
        ok("--action", "addGroup", "--group", "admins");
        // One user gives a single-line message naming the user in quotes.
        assertEquals("PROJECT_CREATE permission granted for user 'hal'\n", ok("--action", "grantPermissions", "--permission", "PROJECT_CREATE", "--userId", "hal"));
        // Comma-separated groups are granted one by one, and a summary counts them.
        String many = ok("--action", "grantPermissions", "--permission", "ADMIN", "--group", "admins,stash-users");
        assertTrue(many.endsWith("2 permissions granted successfully.\n"), many);
        String list = ok("--action", "getPermissionList");
        // Rows are Group, User, Permission, with group names in upper case.
        assertTrue(list.contains("\"ADMINS\",\"\",\"ADMIN\"\n") && list.contains("\"\",\"hal\",\"PROJECT_CREATE\"\n"), list);
        // With no --permission given, the user's global permission is revoked.
        assertEquals("Permission revoked for user 'hal'\n", ok("--action", "revokePermissions", "--userId", "hal"));
        assertFalse(ok("--action", "getPermissionList", "--regex", "h.*").contains("hal"));
        assertTrue(ok("--action", "revokePermissions", "--group", "admins,stash-users").endsWith("2 permissions revoked successfully.\n"));
    }

    @Test
    void permissionErrors() {
        // The server address points at port 1 and no login is given, so status 1 comes from
        // checking the permission name before any request.
        assertEquals(1, runAlone("--server", "http://127.0.0.1:1", "--action", "grantPermissions", "--permission", "OWNER", "--userId", "admin"));
        once(err.toString(), "OWNER is not valid. Valid permissions are LICENSED_USER");
        ok("--action", "addUser", "--userId", "jo", "--userEmail", "jo@x.org");
        // jo is granted but ghost is not, so the run exits with status 1 and reports one error.
        once(fails(1, "--action", "grantPermissions", "--permission", "ADMIN", "--userId", "jo,ghost"), "1 errors occurred adding permission.");
        // Standard output still lists each user's result and counts the one grant that succeeded.
        assertTrue(out.toString().contains("ADMIN permission granted for users 'jo'\nPermission not changed for user 'ghost'\n1 permissions granted successfully.\n"), out.toString());
        // With a single unknown user the failure is a not-found error with status 2, unlike the
        // mixed case above.
        once(fails(2, "--action", "grantPermissions", "--permission", "ADMIN", "--userId", "ghost"), "User: ghost not found.");
    }

    @Test
    void listsPageThroughAllEntriesWithOneHeader() throws Exception {
        StringBuilder list = new StringBuilder("m1");
        // Builds m1 through m27, so each list below must report all 27 entries.
        for (int i = 2; i <= 27; i++) {
            list.append(",m").append(i);
        }
        // --quiet keeps the setup output out of the checks below.
        ok("--action", "runFromList", "--list", list.toString(), "--common", "--action addUser --userId @entry@ --userEmail @entry@@x.org", "--quiet");
        ok("--action", "runFromList", "--list", list.toString(), "--common", "--action addUserToGroup --userId @entry@ --group many --autoGroup", "--quiet");
        String users = ok("--action", "getUserList", "--group", "many");
        assertTrue(users.startsWith("27 users in many\n") && users.indexOf("\"Group\"", 20) < 0 && users.contains("\"many\",\"m27\","), users);
        for (int i = 1; i <= 26; i++) {
            // Labels k, kk and so on up to 26 letters give 26 lengths, so every key file has a
            // different key body.
            ok("--action", "addSshKey", "--userId", "m1", "--file", keyFile("k".repeat(i)));
        }
        String keys = ok("--action", "getSshKeyList", "--userId", "m1");
        // 26 SSH keys in list plus its newline is 20 characters, so a search from 30 skips the
        // first header.
        assertTrue(keys.startsWith("26 SSH keys in list\n") && keys.indexOf("\"User\"", 30) < 0, keys);
        // Upper-casing the list gives project keys PM1 through PM27.
        ok("--action", "runFromList", "--list", list.toString().toUpperCase(), "--common", "--action createProject --project P@entry@", "--quiet");
        String projects = ok("--action", "getProjectList", "--regex", "PM.*");
        // The count line is 20 characters, so a search from 30 looks only past the start of the
        // first header.
        assertTrue(projects.startsWith("27 projects in list\n") && projects.indexOf("\"Key\"", 30) < 0, projects);
    }
}
