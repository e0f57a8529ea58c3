/*
 * Gives each test class its own Server and Cloud stub, both loaded from the same data file, plus
 * helpers that build ServicedeskClient command lines against them. parse and parseAs only parse
 * the arguments, while work and capture run code with System.out and System.err redirected and
 * return the exit code and both outputs as a Result.
 */
package com.galdalin.servicedesk.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.ellaria.common.cli.Base;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.JsdStub;

/**
 * Starts the server stand-in, Server and Cloud, on free ports of this machine for a test class.
 */
abstract class StubTest {
    static JsdStub server;
    static JsdStub cloud;

    record Result(int code, String out, String err) {
    }

    @BeforeAll
    static void startStubs() throws Exception {
        // Port 0 lets the system pick a free port; getPort then reads the bound one.
        server = new JsdStub(0, false, "stubs/data.json");
        cloud = new JsdStub(0, true, "stubs/data.json");
        server.start();
        cloud.start();
    }

    @AfterAll
    static void stopStubs() {
        server.stop();
        cloud.stop();
    }

    static String[] args(JsdStub stub, String... more) {
        // Every call without a named user runs as admin.
        return argsAs("admin", stub, more);
    }

    static String[] argsAs(String user, JsdStub stub, String... more) {
        // The password is the user name, which the stub checks against the user's stored password
        // or token.
        return Stream.concat(Stream.of("--server", "http://localhost:" + stub.getPort(), "--user", user, "--password", user),
                Stream.of(more)).toArray(String[]::new);
    }

    /**
     * Parses as doWork does, for the actions behind the licence check.
     */
    static ServicedeskClient parse(JsdStub stub, String... more) throws Exception {
        return parseAs("admin", stub, more);
    }

    static ServicedeskClient parseAs(String user, JsdStub stub, String... more) throws Exception {
        ServicedeskClient client = new ServicedeskClient(new Base());
        client.parse(argsAs(user, stub, more));
        return client;
    }

    /**
     * Runs a command line as main does, with what it prints; capture also gives a thrown message as err.
     */
    static Result work(String... args) {
        return capture(() -> new ServicedeskClient(new Base()).doWork(args).value());
    }

    static Result capture(Callable<Integer> call) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        // Autoflush so everything printed is in the buffers when they are read.
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            return new Result(call.call(), outBytes.toString(), errBytes.toString());
        } catch (Exception e) {
            // Any exception becomes code -1 with its message as err, so tests can assert on errors
            // without catching.
            return new Result(-1, outBytes.toString(), e.getMessage());
        } finally {
            // Restored in finally so a failing call never leaves later tests writing into these
            // buffers.
            System.setOut(out);
            System.setErr(err);
        }
    }
}
