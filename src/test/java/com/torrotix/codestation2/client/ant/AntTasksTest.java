/*
 * Runs the targets of examples/build.xml through an in-process Ant Project and checks what each
 * one leaves under the per-test work directory, in the fixture's home repository and in the
 * collected log. Before each test the server URL, token and work directory are set as user
 * properties, and only then is the build file configured, so every target sees those values. The
 * last test builds RetrieveTask and CleanTask by hand and checks the BuildException message for
 * missing fields and for a bad token.
 */
package com.torrotix.codestation2.client.ant;

import static com.torrotix.codestation2.client.StandInFixture.files;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.torrotix.codestation2.client.StandInFixture;

/**
 * The four tasks run in Ant from the example build file, against the stand-in server.
 */
public class AntTasksTest {

    @Rule
    public StandInFixture fx = new StandInFixture();

    private Project ant;
    private File work;
    private final StringBuilder log = new StringBuilder();

    @Before
    public void loadExample() {
        work = fx.dir("ant");
        ant = new Project();
        // User properties cannot be overridden by a property task in the build file, so these test
        // values win over any defaults it sets.
        ant.setUserProperty("cs.server", fx.url);
        ant.setUserProperty("cs.token", StandInFixture.TOKEN);
        ant.setUserProperty("work", work.getPath());
        // The override replaces DefaultLogger's printing, so nothing reaches the console. It keeps
        // only messages whose priority is MSG_INFO or more urgent (error, warning, info), and
        // drops verbose and debug messages.
        ant.addBuildListener(new DefaultLogger() {
            @Override
            public void messageLogged(BuildEvent event) {
                if (event.getPriority() <= Project.MSG_INFO) {
                    log.append(event.getMessage()).append('\n');
                }
            }
        });
        // init loads Ant's built-in task and type definitions, and it has to run before
        // configureProject parses the file.
        ant.init();
        // The path is relative, so it is resolved against the JVM's working directory, and the
        // tests must run from the project root.
        ProjectHelper.configureProject(ant, new File("examples/build.xml"));
    }

    @Test
    public void resolve() throws Exception {
        ant.executeTarget("resolve");
        TreeSet<String> resolved = files(new File(work, "resolve"));
        assertTrue(resolved.toString(), resolved.containsAll(Arrays.asList("lib/libfoo-1.1.0.jar", "tools/tool.sh", "doc/libfoo/README.txt")));
        // Both resolve outputs must hold exactly the same set of relative paths, not just the
        // three checked above.
        assertEquals(resolved, files(new File(work, "resolve-file")));
        assertTrue(new File(work, "resolved-deps.xml").isFile());
        assertTrue(log.toString(), log.toString().contains("Retrieve all deps finished"));
    }

    @Test
    public void retrieve() throws Exception {
        ant.executeTarget("retrieve");
        assertEquals(new TreeSet<>(Arrays.asList("libfoo-1.1.0.jar", "libfoo-api-1.1.0.jar", "libfoo_-_build-jars.bom")),
                files(new File(work, "retrieve-bl")));
        assertTrue(files(new File(work, "retrieve-stamp")).contains("README.txt"));
    }

    @Test
    public void publishAndClean() throws Exception {
        File repo = new File(fx.home, ".codestation/repo");
        ant.executeTarget("publish");
        // Publishing leaves exactly one file in the repository, filed under 101/dist.
        assertEquals(new TreeSet<>(Arrays.asList("101/dist/app.txt")), files(repo));
        ant.executeTarget("clean");
        // list() returns null for a missing directory, so this also requires that clean empties
        // the repository without removing it.
        assertEquals(0, repo.list().length);
    }

    @Test
    public void refusedAttributesAndServerErrors() {
        RetrieveTask retrieve = new RetrieveTask();
        retrieve.setProject(ant);
        // This String overload sets the task's project attribute, while the Project overload on
        // the line before attaches the Ant project.
        retrieve.setProject("libfoo");
        try {
            retrieve.execute();
            fail();
        }
        catch (BuildException e) {
            assertEquals("Required field(s) left blank: workflow, setName or you may provide a localConfig to use instead.", e.getMessage());
        }

        CleanTask clean = new CleanTask();
        clean.setProject(ant);
        clean.setServer(fx.url);
        // A real server URL paired with a bad token, so the failure comes from the credential
        // check.
        clean.setAuthToken("wrong");
        clean.setProject("libfoo");
        clean.setWorkflow("build");
        try {
            clean.execute();
            fail();
        }
        catch (BuildException e) {
            assertEquals("Invalid Codestation credentials", e.getMessage());
        }
    }
}
