/*
 * Exercises the publish, publishAll and clean commands against a fresh server and an empty local
 * repository under the test's home directory. Each test builds a libfoo working tree with
 * libfoo(), runs the command line through fx.cli, and checks the exit status, the error text and
 * the repository listing from files(). The repository files sit under 201/<set>/, the layout the
 * assertions expect for libfoo's build workflow.
 */
package com.torrotix.codestation2.client;

import static com.torrotix.codestation2.client.StandInFixture.files;
import static com.torrotix.codestation2.client.StandInFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;

import com.torrotix.codestation2.client.StandInFixture.Run;

/**
 * Publish a project's sets to the local repository, and clean it.
 */
public class PublishCleanTest {

    /**
     * JUnit wraps each test in the rule's before() and after(), so every test starts with its own
     * data copy, server and home directory.
     */
    @Rule
    public StandInFixture fx = new StandInFixture();

    /**
     * Of these three files only x.jar reaches the jars set and guide.md the docs set, so x.txt
     * shows that a set takes only the files its config matches.
     */
    private File libfoo() throws Exception {
        File work = fx.dir("libfoo");
        write(new File(work, "build/libs/x.jar"), "x");
        write(new File(work, "build/libs/x.txt"), "not in the set");
        write(new File(work, "build/docs/guide.md"), "guide");
        return work;
    }

    @Test
    public void publishThenClean() throws Exception {
        File work = libfoo();
        File repo = new File(fx.home, ".codestation/repo");
        // Naming one set publishes only that set's files.
        assertEquals(0, fx.cli(work, "publish", "-p", "libfoo", "-w", "build", "-set", "jars").status);
        assertEquals(new TreeSet<>(Arrays.asList("201/jars/x.jar")), files(repo));

        // publishAll adds the docs set beside the jars already published.
        assertEquals(0, fx.cli(work, "publishAll", "-p", "libfoo", "-w", "build").status);
        assertEquals(new TreeSet<>(Arrays.asList("201/docs/guide.md", "201/jars/x.jar")), files(repo));
        // Publishing one set leaves the other sets in the repository.
        assertEquals(0, fx.cli(work, "publish", "-p", "libfoo", "-w", "build", "-set", "jars").status);
        assertEquals(new TreeSet<>(Arrays.asList("201/docs/guide.md", "201/jars/x.jar")), files(repo));

        // Cleaning one project and workflow deletes its whole directory in the repository.
        assertEquals(0, fx.cli(work, "clean", "-p", "libfoo", "-w", "build").status);
        assertFalse(new File(repo, "201").exists());

        // Without -set, publish puts both sets in again, two files in all.
        assertEquals(0, fx.cli(work, "publish", "-p", "libfoo", "-w", "build").status);
        assertEquals(2, files(repo).size());
        // A bare clean empties the repository but keeps the repo directory itself, as the last two
        // checks show.
        Run cleanAll = fx.cli(work, "clean");
        assertEquals(0, cleanAll.status);
        assertTrue(cleanAll.err.contains("Removing all localy published artifacts"));
        assertTrue(repo.isDirectory());
        assertEquals(0, repo.list().length);
    }

    @Test
    public void refusals() throws Exception {
        File work = libfoo();
        Run unknownSet = fx.cli(work, "publish", "-p", "libfoo", "-w", "build", "-set", "nope");
        assertEquals(1, unknownSet.status);
        assertTrue(unknownSet.err, unknownSet.err.contains("Did not find a Config with name nope"));

        Run noProject = fx.cli(work, "publishAll", "-w", "build");
        assertEquals(1, noProject.status);
        assertTrue(noProject.err.contains("Project name is required"));

        // A project without a workflow is refused; only the exit status is checked.
        Run projectOnly = fx.cli(work, "clean", "-p", "libfoo");
        assertEquals(1, projectOnly.status);

        Run unknownProject = fx.cli(work, "clean", "-p", "nope", "-w", "build");
        assertEquals(1, unknownProject.status);
        assertTrue(unknownProject.err, unknownProject.err.contains("Project nope not found"));
    }
}
