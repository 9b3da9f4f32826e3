/*
 * Runs the command-line program through StandInFixture.run and checks the exit status (0 for help,
 * 1 for each refusal) and the text on standard output or standard error. It covers an unknown
 * command, case-insensitive command names, help in XML mode, two commands at once, offline
 * combined with force, and missing credentials.
 */
package com.torrotix.codestation2.client.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.torrotix.codestation2.client.StandInFixture;
import com.torrotix.codestation2.client.StandInFixture.Run;

/**
 * The command lists load, and the command line is refused where the program says it must be.
 */
public class CommandLineTest {

    @Test
    public void helpPrintsUsageAndUnknownCommandsFail() throws Exception {
        Run help = StandInFixture.run(null, "help");
        assertEquals(0, help.status);
        assertTrue(help.out.contains("codestation [options] command"));

        // A token is given so that the missing-credentials refusal tested below is not the one
        // that fires.
        Run unknown = StandInFixture.run(null, "-authToken", "t", "nosuchcommand");
        assertEquals(1, unknown.status);
        assertTrue(unknown.err, unknown.err.contains("Error: No such command: nosuchcommand"));

        // Command names are matched whatever their letter case.
        Run clean = StandInFixture.run(null, "-authToken", "t", "CLEAN", "-p", "x");
        // Giving only -p with no workflow is refused, because the project and workflow must come
        // together or not at all.
        assertEquals(1, clean.status);
        assertTrue(clean.err, clean.err.contains("Must specify either a specific project and workflow, or neither"));
    }

    @Test
    public void refusedCombinations() throws Exception {
        Run xmlHelp = StandInFixture.run(null, "-xml", "help");
        assertEquals(1, xmlHelp.status);
        assertTrue(xmlHelp.err.contains("not valid in xml mode"));

        Run twoCommands = StandInFixture.run(null, "-authToken", "t", "clean", "publish");
        // Only the status is fixed here, not the message.
        assertEquals(1, twoCommands.status);

        Run offlineAndForce = StandInFixture.run(null, "-authToken", "t", "-offline", "-force", "clean");
        assertEquals(1, offlineAndForce.status);
        // This pair is refused while the options are parsed, before any command runs.
        assertTrue(offlineAndForce.err.contains("Unable to parse command line"));

        Run noCredentials = StandInFixture.run(null, "clean");
        assertEquals(1, noCredentials.status);
        assertTrue(noCredentials.err, noCredentials.err.contains("No Codestation credentials have been supplied"));
    }
}
