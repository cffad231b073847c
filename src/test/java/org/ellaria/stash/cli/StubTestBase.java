package org.ellaria.stash.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.ellaria.stash.stub.StashServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stand-in server once per test class and runs the client through StashClient.doWork,
 * capturing what it prints.
 */
abstract class StubTestBase {
    static StashServer stub;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream systemOut;
    PrintStream systemErr;

    @BeforeAll
    static void startStub() throws Exception {
        stub = StashServer.start(0, "admin", "admin");
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    @BeforeEach
    void capture() {
        systemOut = System.out;
        systemErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setOut(systemOut);
        System.setErr(systemErr);
    }

    String server() {
        return "http://127.0.0.1:" + stub.getPort();
    }

    /** Runs the client against the stub as admin and returns the exit status. */
    int run(String... args) {
        List<String> list = new ArrayList<>(Arrays.asList("--server", server(), "--user", "admin", "--password", "admin"));
        list.addAll(Arrays.asList(args));
        return runAlone(list.toArray(new String[0]));
    }

    /** Runs the client with the arguments alone and returns the exit status. */
    int runAlone(String... args) {
        out.reset();
        err.reset();
        return new StashClient().doWork(args).value();
    }

    /** Runs an action that must succeed and returns its output. */
    String ok(String... args) {
        int code = run(args);
        assertEquals(0, code, "exit status; error output: " + err);
        return out.toString();
    }

    /** Runs an action that must fail with the given exit status and returns its error output. */
    String fails(int code, String... args) {
        assertEquals(code, run(args), "exit status; output: " + out);
        return err.toString();
    }

    /** Asserts that the error output holds the message exactly once. */
    static void once(String error, String message) {
        assertEquals(1, error.split(Pattern.quote(message), -1).length - 1, error);
    }

    /** The arguments after --project and --repository. */
    static String[] inRepository(String project, String repository, String... args) {
        List<String> list = new ArrayList<>(Arrays.asList("--project", project, "--repository", repository));
        list.addAll(Arrays.asList(args));
        return list.toArray(new String[0]);
    }
}
