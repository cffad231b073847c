/*
 * Runs the command line against the stub server to check hook lookup, hook configuration, enabling
 * and disabling hooks, hook lists, and build statuses on a changeset. Before each test a fresh
 * project is created with a repository named code, and hook() adds that project and repository to
 * the arguments.
 */
package org.ellaria.stash.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Year;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Repository hooks and build statuses.
 */
class HookBuildTest extends StubTestBase {
    /**
     * The full hook key is used both as a lookup value and inside expected output; the stub
     * reports the name Notify URL for it.
     */
    static final String NOTIFY = "org.ellaria.stash.hooks:notify-url";
    /**
     * Static so the counter carries across the separate test instances, giving keys HK1, HK2 and
     * so on with no clash between tests.
     */
    static int count = 0;
    String key;

    /** A new project with a repository code for each test. */
    @BeforeEach
    void repository() {
        // Pre-increment, so the first test uses HK1.
        key = "HK" + ++count;
        ok("--action", "createProject", "--project", key);
        ok("--action", "createRepository", "--project", key, "--repository", "code");
    }

    String[] hook(String... args) {
        return inRepository(key, "code", args);
    }

    @Test
    void getHookByKeyOrName() {
        String hook = ok(hook("--action", "getHook", "--hook", NOTIFY));
        assertTrue(hook.startsWith("Data for hook: " + NOTIFY + "\n\nProject:             " + key + "\nRepository:          code\nKey:                 " + NOTIFY + "\nName:                Notify URL\n"), hook);
        assertTrue(hook.endsWith("Enabled:             No\nConfigured:          No\nConfiguration:       {}\n\n"), hook);
        // A name lookup ignores case: notify url finds the hook named Notify URL.
        assertTrue(ok(hook("--action", "getHook", "--hook", "notify url")).contains("Key:                 " + NOTIFY + "\n"));
        // A miss is reported with the text as given, both for a key and for a name.
        once(fails(2, hook("--action", "getHook", "--hook", "other.plugin:missing")), "other.plugin:missing hook not found.");
        once(fails(2, hook("--action", "enableHook", "--hook", "Missing Hook")), "Missing Hook hook not found.");
    }

    @Test
    void updateHookConfiguration() {
        assertEquals("Notify URL hook updated.\n", ok(hook("--action", "updateHook", "--hook", "Notify URL", "--config", "{\"url\":\"http://localhost/ci\"}")));
        // The stored configuration is printed as JSON with each slash escaped as a backslash and
        // slash.
        assertTrue(ok(hook("--action", "getHook", "--hook", NOTIFY)).contains("Configured:          Yes\nConfiguration:       {\"url\":\"http:\\/\\/localhost\\/ci\"}\n"));
        String list = ok(hook("--action", "getHookList", "--outputFormat", "2", "--regex", "Notify.*"));
        // With outputFormat 2 the list gains a Configuration column, and the quotes inside the
        // JSON are doubled by CSV quoting.
        assertTrue(list.endsWith(",\"1.0\",\"No\",\"Yes\",\"{\"\"url\"\":\"\"http:\\/\\/localhost\\/ci\"\"}\"\n\n"), list);
        // url=x is not JSON. Exit code 1 and the config message show that the config check fails,
        // even though the server port serves nothing.
        assertEquals(1, runAlone("--server", "http://127.0.0.1:1", "--action", "updateHook", "--project", key, "-r", "code", "--hook", NOTIFY, "--config", "url=x"));
        once(err.toString(), "Invalid config parameter.");
    }

    @Test
    void enableAndDisableHook() {
        assertEquals(NOTIFY + " hook enabled.\n", ok(hook("--action", "enableHook", "--hook", NOTIFY)));
        assertTrue(ok(hook("--action", "getHook", "--hook", NOTIFY)).contains("Enabled:             Yes\n"));
        // The message echoes the hook text as typed, here the lower case name.
        assertEquals("notify url hook disabled.\n", ok(hook("--action", "disableHook", "--hook", "notify url")));
        assertTrue(ok(hook("--action", "getHook", "--hook", NOTIFY)).contains("Enabled:             No\n"));
    }

    @Test
    void getHookListFormatsAndEnabled() {
        String list = ok(hook("--action", "getHookList"));
        // The default format lists both hooks and has no Configuration column.
        assertTrue(list.startsWith("2 hooks in list\n\"Project\",\"Repository\",\"Key\",\"Name\",\"Type\",\"Description\",\"Version\",\"Enabled\",\"Configured\"\n\"" + key + "\",\"code\",\"org.ellaria.stash.hooks:reject-force-push\","), list);
        ok(hook("--action", "enableHook", "--hook", "Reject Force Push"));
        // --enabled keeps only Reject Force Push, the one hook enabled just above.
        String enabled = ok(hook("--action", "getHookList", "--enabled", "--outputFormat", "2"));
        assertTrue(enabled.startsWith("1 hooks in list\n\"Project\",\"Repository\",\"Key\",\"Name\",\"Type\",\"Description\",\"Version\",\"Enabled\",\"Configured\",\"Configuration\"\n"), enabled);
        assertTrue(enabled.endsWith("\"Yes\",\"No\",\"{}\"\n\n"), enabled);
    }

    @Test
    void setBuildStatusAndList() {
        // Pulls the latest changeset hash out of the getBranch output with a regex run over the
        // whole text.
        String changeset = ok(hook("--action", "getBranch")).replaceAll("(?s).*Latest changeset: +([0-9a-f]+).*", "$1");
        assertEquals("Build status set for changeset " + changeset + " with key: b1\n",
                ok("--action", "setBuildStatus", "--id", changeset, "--key", "b1", "--state", "inprogress", "--url", "http://ci/1", "--name", "Build"));
        // Same key b1 again: afterwards the list has a single b1 row holding this state, URL and
        // description, so a repeated key replaces the earlier status. The backslash n in the
        // description shows up as a line break.
        ok("--action", "setBuildStatus", "--id", changeset, "--key", "b1", "--state", "SUCCESSFUL", "--url", "http://ci/2", "--name", "Build", "--description", "a\\nb");
        ok("--action", "setBuildStatus", "--id", changeset, "--key", "t1", "--state", "FAILED", "--url", "http://ci/3", "--name", "Tests");
        // The regex B.* keeps the Build row and not Tests, and dateFormat yyyy lets the date be
        // compared with the current year.
        assertEquals("1 build status entries in list\n\"Id\",\"Key\",\"State\",\"URL\",\"Name\",\"Description\",\"Date\"\n\"" + changeset
                + "\",\"b1\",\"SUCCESSFUL\",\"http://ci/2\",\"Build\",\"a\nb\",\"" + Year.now() + "\"\n\n",
                ok("--action", "getBuildStatusList", "--id", changeset, "--regex", "B.*", "--dateFormat", "yyyy"));
        assertTrue(ok("--action", "getBuildStatusList", "--id", changeset).startsWith("2 build status entries in list\n"));
        // Lower case inprogress was accepted above, but PASSED is refused with exit code 1 and a
        // list of the valid states.
        once(fails(1, "--action", "setBuildStatus", "--id", changeset, "--key", "b", "--state", "PASSED", "--url", "u"), "PASSED is not valid. Valid states are SUCCESSFUL, FAILED, INPROGRESS");
    }
}
