/*
 * Runs project, repository and permission actions against the stub server and checks the exact
 * command output. Each test uses its own project keys. The createProject and createRepository
 * helpers make a project with a name and a two line description, and optionally a repository in
 * it. Lookups are checked by key, name and id without regard to case. The permission tests grant
 * and revoke for a user and a group and check the listed results.
 */
package org.ellaria.stash.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Projects, repositories, and project and repository permissions.
 */
class ProjectTest extends StubTestBase {

    /**
     * JUnit supplies a fresh temporary directory for the CSV file of the append test.
     */
    @TempDir
    Path folder;

    String createProject(String key) {
        // The Java literal holds a backslash and n, which the output shows as a line break.
        return ok("--action", "createProject", "--project", key, "--name", key + " name", "--description", "First\\nSecond");
    }

    @Test
    void createProject() {
        // The key typed as cp is reported as CP, while the name keeps the text as typed plus "
        // name".
        assertTrue(createProject("cp").startsWith("Project: CP created with name: cp name. Id: "));
        // With only --name the key is taken from the name. The trailing id and period are stripped
        // so that only the fixed part is compared.
        assertEquals("Project: NAMEONLY created with name: NAMEONLY. Id: ", ok("--action", "createProject", "--name", "NAMEONLY").replaceAll("\\d+\\.\n$", ""));
        // CP is refused after cp was created, because the key was stored upper cased.
        once(fails(2, "--action", "createProject", "--project", "CP"), "Project key CP is already in use.");
    }

    @Test
    void getProjectByKeyNameOrId() {
        createProject("GP");
        String project = ok("--action", "getProject", "--project", "gp");
        assertTrue(project.startsWith("Data for project: GP\n\nKey:                 GP\nName:                GP name\nDescription:         First\nSecond\nId:                  "), project);
        // The id is cut out of the output so it can be used as a lookup value.
        String id = project.replaceAll("(?s).*Id: +(\\d+).*", "$1");
        // Name lookup ignores case: gp NAME finds GP name.
        assertEquals(project, ok("--action", "getProject", "--project", "gp NAME"));
        assertEquals(project, ok("--action", "getProject", "--project", id));
        once(fails(2, "--action", "getProject", "--project", "missing"), "Project: missing not found.");
    }

    @Test
    void updateProjectChangesOnlyGivenFields() {
        createProject("UP");
        assertEquals("Project: UP updated.\n", ok("--action", "updateProject", "--project", "UP", "--name", "Renamed"));
        assertTrue(ok("--action", "getProject", "--project", "UP").contains("Name:                Renamed\nDescription:         First\nSecond\n"));
    }

    @Test
    void deleteProject() {
        createProject("DP");
        // Delete accepts the project name in any case.
        assertEquals("Project: DP deleted.\n", ok("--action", "deleteProject", "--project", "dp name"));
        fails(2, "--action", "getProject", "--project", "DP");
    }

    @Test
    void getProjectListWithRegexAndAppend() throws Exception {
        createProject("LISTA");
        createProject("LISTB");
        String list = ok("--action", "getProjectList", "--regex", "LIST.*");
        assertTrue(list.startsWith("2 projects in list\n\"Key\",\"Name\",\"Description\",\"Id\",\"Personal\",\"URL\"\n\"LISTA\",\"LISTA name\",\"First\nSecond\","), list);
        String file = folder.resolve("projects.csv").toString();
        // The count covers only the rows the regex matched.
        assertEquals("1 projects in list. Data written to file: " + file + "\n", ok("--action", "getProjectList", "--regex", "LISTA", "--file", file, "--append"));
        ok("--action", "getProjectList", "--regex", "LISTB", "--file", file, "--append");
        String csv = Files.readString(Path.of(file));
        // The second append adds rows without a second header: Key appears only at the start of
        // the file, and LISTB is present.
        assertTrue(csv.startsWith("\"Key\",") && csv.indexOf("\"Key\"", 1) < 0 && csv.contains("\"LISTB\","), csv);
    }

    String createRepository(String key, String name) {
        createProject(key);
        return ok("--action", "createRepository", "--project", key, "--repository", name);
    }

    @Test
    void createRepository() {
        // The name My Code becomes the slug my-code.
        assertTrue(createRepository("CR", "My Code").startsWith("Repository: my-code created in project CR. Id: "));
        // Names clash without regard to case.
        once(fails(2, "--action", "createRepository", "--project", "CR", "--name", "my code"), "Repository name my code is already taken.");
        // An unknown project is reported before any repository is created.
        once(fails(2, "--action", "createRepository", "--project", "NOPE", "--name", "x"), "Project: NOPE not found.");
    }

    @Test
    void getRepositoryBySlugNameOrId() {
        String id = createRepository("GR", "My Code").replaceAll("(?s).*Id: (\\d+).*", "$1");
        String repository = ok("--action", "getRepository", "--project", "GR", "--repository", "my-code");
        assertTrue(repository.startsWith("Data for repository: my-code\n\nProject:             GR\nSlug:                my-code\nName:                My Code\nId:                  " + id), repository);
        // Both the project and the repository match in any case, and -r stands for --repository.
        assertEquals(repository, ok("--action", "getRepository", "--project", "gr", "--repository", "MY CODE"));
        assertEquals(repository, ok("--action", "getRepository", "--project", "gr", "-r", id));
        once(fails(2, "--action", "getRepository", "--project", "GR", "--repository", "other"), "Repository: other not found in project GR.");
    }

    @Test
    void updateRepositoryRenames() {
        createRepository("URP", "Old");
        // The message keeps the old slug and reports the new name and slug; the old slug then no
        // longer resolves.
        assertEquals("Repository: old updated. Name: New Name, slug: new-name.\n", ok("--action", "updateRepository", "--project", "URP", "--repository", "old", "--name", "New Name"));
        fails(2, "--action", "getRepository", "--project", "URP", "--repository", "old");
    }

    @Test
    void deleteRepository() {
        createRepository("DR", "gone");
        assertEquals("Repository: gone deleted from project DR.\n", ok("--action", "deleteRepository", "--project", "DR", "--repository", "gone"));
        // An empty list prints only the count line.
        assertEquals("0 repositories in list\n", ok("--action", "getRepositoryList", "--project", "DR"));
    }

    @Test
    void getRepositoryListWithRegex() {
        createRepository("RL", "Alpha");
        ok("--action", "createRepository", "--project", "RL", "--repository", "Beta");
        // The project is given by its name, and B.* keeps Beta but drops Alpha.
        String list = ok("--action", "getRepositoryList", "--project", "rl name", "--regex", "B.*");
        assertTrue(list.startsWith("1 repositories in list\n\"Project\",\"Slug\",\"Name\",\"Id\",\"SCM\",\"State\",\"Public\",\"Clone URL\"\n\"RL\",\"beta\",\"Beta\","), list);
        // The clone URL is built from the server address with the project key and slug in lower
        // case.
        assertTrue(list.endsWith(",\"git\",\"AVAILABLE\",\"No\",\"" + server() + "/scm/rl/beta.git\"\n\n"), list);
    }

    @Test
    void projectPermissions() {
        createProject("PP");
        ok("--action", "addUser", "--userId", "pat", "--userEmail", "pat@x.org");
        ok("--action", "addGroup", "--group", "readers");
        // The permission is accepted in lower case and echoed as typed; the list below shows it
        // upper cased.
        assertEquals("project_write permission granted for user 'pat'\n", ok("--action", "grantProjectPermissions", "--project", "PP", "--permission", "project_write", "--userId", "pat"));
        ok("--action", "grantProjectPermissions", "--project", "PP", "--permission", "PROJECT_READ", "--group", "readers");
        // Here the group row is listed before the user row, and the group name is shown upper
        // cased.
        assertEquals("2 project permissions in list\n\"Project\",\"Group\",\"User\",\"Permission\"\n\"PP\",\"READERS\",\"\",\"PROJECT_READ\"\n\"PP\",\"\",\"pat\",\"PROJECT_WRITE\"\n\n",
                ok("--action", "getProjectPermissionList", "--project", "pp"));
        // Revoke takes no --permission and removes the group's permission.
        assertEquals("Permission revoked for group 'readers'\n", ok("--action", "revokeProjectPermissions", "--project", "PP", "--group", "readers"));
        assertTrue(ok("--action", "getProjectPermissionList", "--project", "pp").startsWith("1 project permissions in list\n"));
        ok("--action", "revokeProjectPermissions", "--project", "PP", "--userId", "pat");
    }

    @Test
    void repositoryPermissions() {
        createRepository("RP", "code");
        ok("--action", "addUser", "--userId", "ray", "--userEmail", "ray@x.org");
        ok("--action", "addGroup", "--group", "writers");
        assertEquals("REPO_WRITE permission granted for group 'writers'\n", ok("--action", "grantRepositoryPermissions", "--project", "RP", "--repository", "code", "--permission", "REPO_WRITE", "--group", "writers"));
        ok("--action", "grantRepositoryPermissions", "--project", "RP", "--repository", "code", "--permission", "REPO_ADMIN", "--userId", "ray");
        assertEquals("2 repository permissions in list\n\"Project\",\"Repository\",\"Group\",\"User\",\"Permission\"\n\"RP\",\"code\",\"WRITERS\",\"\",\"REPO_WRITE\"\n\"RP\",\"code\",\"\",\"ray\",\"REPO_ADMIN\"\n\n",
                ok("--action", "getRepositoryPermissionList", "--project", "RP", "--repository", "code"));
        assertEquals("Permission revoked for user 'ray'\n", ok("--action", "revokeRepositoryPermissions", "--project", "RP", "--repository", "code", "--userId", "ray"));
        // With ray revoked, r.* matches no remaining row.
        assertTrue(ok("--action", "getRepositoryPermissionList", "--project", "RP", "--repository", "code", "--regex", "r.*").startsWith("0 repository permissions in list"));
    }

    @Test
    void invalidPermissionRefusedBeforeAnyRequest() {
        // An unreachable server together with exit code 1 shows the permission name is checked
        // before any request. A repository permission is refused for a project here, and the
        // reverse below.
        assertEquals(1, runAlone("--server", "http://127.0.0.1:1", "--action", "grantProjectPermissions", "--project", "X", "--permission", "REPO_READ", "--userId", "a"));
        once(err.toString(), "REPO_READ is not valid. Valid permissions are PROJECT_READ");
        assertEquals(1, runAlone("--server", "http://127.0.0.1:1", "--action", "grantRepositoryPermissions", "--project", "X", "-r", "y", "--permission", "PROJECT_READ", "--group", "a"));
        once(err.toString(), "PROJECT_READ is not valid. Valid permissions are REPO_READ");
        // With a valid permission name the missing project is reported instead, so the permission
        // is checked first and the project second.
        once(fails(2, "--action", "grantRepositoryPermissions", "--project", "X", "-r", "y", "--permission", "REPO_READ", "--group", "a"), "Project: X not found.");
    }
}
