/*
 * Tests dependency resolution, which reads a project's dependency document from the server, a file
 * or standard input and delivers each dependency's artifact sets into the directories the document
 * names. Most tests run the command line through fx.cli and compare the working tree with files().
 * setFiltersChooseSetsAndFiles calls CodestationFacade directly so it can pass set and file filter
 * objects. Build life numbers pick seed data: app's 1001 goes with libfoo's 2001 (1.0.0 jars), and
 * the latest goes with 2002 (1.1.0 jars).
 */
package com.torrotix.codestation2.client;

import static com.torrotix.codestation2.client.StandInFixture.files;
import static com.torrotix.codestation2.client.StandInFixture.read;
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
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.codestation2.common.artifactsetfilter.ArtifactSetFilter;

/**
 * Resolve a project's dependencies into the workspace.
 */
public class ResolveDependenciesTest {

    /**
     * The expected tree for app's latest build. Each set lands in its delivery directory together
     * with a BOM named project-set.bom.
     */
    private static final TreeSet<String> APP_DEPENDENCIES = new TreeSet<>(Arrays.asList(
            "doc/libfoo/README.txt", "doc/libfoo/libfoo-docs.bom",
            "lib/libfoo-1.1.0.jar", "lib/libfoo-api-1.1.0.jar", "lib/libfoo-jars.bom",
            "tools/third-party-bin.bom", "tools/tool.sh"));

    @Rule
    public StandInFixture fx = new StandInFixture();

    @Test
    public void resolvesEveryDependencySetIntoItsDirectory() throws Exception {
        File work = fx.dir("app");
        // With no build life given, the latest app build is resolved, which brings in libfoo
        // 1.1.0.
        Run run = fx.cli(work, "resolveDependencies", "-p", "app", "-w", "build");
        assertEquals(run.err, 0, run.status);
        assertEquals(APP_DEPENDENCIES, files(work));
        assertEquals("libfoo 1.1.0 classes\n", read(new File(work, "lib/libfoo-1.1.0.jar")));
        // The dependency document is cached under the home directory, in a folder named
        // project_-_workflow.
        assertTrue(new File(fx.home, ".codestation/cache/app_-_build/cs.xml").isFile());
    }

    @Test
    public void buildLifeFixesTheDependencies() throws Exception {
        // Build life 1001 was made before libfoo's 2002, so it depends on 2001.
        File work = fx.dir("app");
        // Pinning app's build life also pins the libfoo build life that app build was made
        // against.
        assertEquals(0, fx.cli(work, "resolveDependencies", "-p", "app", "-w", "build", "-bl", "1001").status);
        assertTrue(files(work).contains("lib/libfoo-1.0.0.jar"));

        // A build life together with a stamp is refused with status 1.
        Run both = fx.cli(work, "resolveDependencies", "-p", "app", "-w", "build", "-bl", "1001", "-stamp", "1.0");
        assertEquals(1, both.status);
        assertTrue(both.err.contains("Can not specify both stamp/status and build life"));
        Run noProject = fx.cli(work, "resolveDependencies", "-w", "build");
        assertEquals(1, noProject.status);
        assertTrue(noProject.err.contains("Project name is required"));
    }

    @Test
    public void localDocumentWithOutputFedBack() throws Exception {
        File work = fx.dir("app");
        // The seed's profile document is copied into the tree so it can be passed with -f instead
        // of being fetched by project name.
        write(new File(work, "deps.xml"), read(new File(fx.data, "profiles/101.xml")));
        File out = new File(work, "out.xml");
        // -o writes the resolved document back out, with the chosen build life ids filled in as
        // build-life-id attributes.
        Run run = fx.cli(work, "resolveDependencies", "-f", new File(work, "deps.xml").getPath(), "-o", out.getPath());
        assertEquals(run.err, 0, run.status);
        assertTrue(files(work).containsAll(APP_DEPENDENCIES));
        String written = read(out);
        assertTrue(written, written.contains("build-life-id=\"2002\""));

        File again = fx.dir("again");
        // "-f -" reads the document from standard input. The output of the first run is enough on
        // its own to rebuild the same tree in an empty directory.
        Run fromStdin = fx.cliWith(written, again, "resolveDependencies", "-f", "-");
        assertEquals(fromStdin.err, 0, fromStdin.status);
        assertEquals(APP_DEPENDENCIES, files(again));

        // A -f path that does not exist fails with status 1 and a "not found" message.
        Run missing = fx.cli(work, "resolveDependencies", "-f", new File(work, "missing.xml").getPath());
        assertEquals(1, missing.status);
        assertTrue(missing.err, missing.err.contains("not found"));

        // The document reaches the server as UTF-8, so a name outside ASCII comes back whole.
        File accented = fx.dir("accented");
        // Only the docs delivery directory is renamed. The check reads the -o output, since the
        // name travels to the server and back.
        write(new File(accented, "deps.xml"), read(new File(fx.data, "profiles/101.xml")).replace("doc/libfoo", "doc/bibliothèque"));
        Run utf8 = fx.cli(accented, "resolveDependencies", "-f", new File(accented, "deps.xml").getPath(), "-o", out.getPath());
        assertEquals(utf8.err, 0, utf8.status);
        assertTrue(read(out), read(out).contains("doc/bibliothèque"));
    }

    @Test
    public void anEmptySetGivesNoFilesAndTheNextSetStillArrives() throws Exception {
        // Build life 2003 holds jars only, so the server answers its docs as empty (420).
        write(new File(fx.data, "sets/2003/jars/libfoo-1.2.0.jar"), "beta");
        // Pins libfoo to 2003 with the docs delivery before the jars delivery, so the empty docs
        // set comes first and the jars must still be delivered after it.
        String document = "<project xmlns='http://www.torrotix.com/schema/cs/project-dependencies/1.0' name='x'>"
                + "<dependencies><dependency><ah-project name='libfoo' workflow='build'/><criteria build-life-id='2003'/>"
                + "<delivery artifact-set='docs'><directory>doc</directory></delivery>"
                + "<delivery artifact-set='jars'><directory>lib</directory></delivery></dependency>"
                + "</dependencies></project>";
        // Runs once through the cache and once with -noCache, each in its own directory.
        for (boolean noCache : new boolean[] { false, true }) {
            File work = fx.dir("work-" + noCache);
            Run run = noCache ? fx.cliWith(document, work, "resolveDependencies", "-f", "-", "-noCache")
                    : fx.cliWith(document, work, "resolveDependencies", "-f", "-");
            assertEquals(run.err, 0, run.status);
            assertTrue(run.err, run.err.contains("Artifact set is empty"));
            TreeSet<String> files = files(work);
            // Through the cache the empty set's (empty) BOM is written too.
            files.remove("doc/libfoo-docs.bom");
            // Once the cache-only BOM is dropped from the listing, both runs must give the same
            // two files.
            assertEquals(new TreeSet<>(Arrays.asList("lib/libfoo-1.2.0.jar", "lib/libfoo-jars.bom")), files);
        }
    }

    @Test
    public void conflictsFollowTheStrategyAndAreReported() throws Exception {
        // %s takes the conflict strategy. The first dependency names libfoo by profile id 201 and
        // pins 2001 with jars and docs, and the second names it by project and workflow and pins
        // 2002 with jars only, so both resolve to libfoo and conflict.
        String twoLibfoos = "<project xmlns='http://www.torrotix.com/schema/cs/project-dependencies/1.0' name='x'>"
                + "<dependencies conflictStrategy='%s'>"
                + "<dependency><ah-project profileId='201'/><criteria build-life-id='2001'/>"
                + "<delivery artifact-set='jars'><directory>lib</directory></delivery>"
                + "<delivery artifact-set='docs'><directory>old</directory></delivery></dependency>"
                + "<dependency><ah-project name='libfoo' workflow='build'/><criteria build-life-id='2002'/>"
                + "<delivery artifact-set='jars'><directory>lib</directory></delivery></dependency>"
                + "</dependencies></project>";
        File newer = fx.dir("newer");
        // FAVOR_NEW settles on 2002 for both dependencies, so lib gets the 1.1.0 jars.
        Run favorNew = fx.cliWith(String.format(twoLibfoos, "FAVOR_NEW"), newer, "resolveDependencies", "-f", "-");
        assertEquals(favorNew.err, 0, favorNew.status);
        assertTrue(favorNew.err, favorNew.err.contains("conflict of 'libfoo' between build life 2002 and build life(s) 2001"));
        // The losing dependency's docs still arrive in its own directory, from the chosen build life.
        assertEquals(new TreeSet<>(Arrays.asList("lib/libfoo-1.1.0.jar", "lib/libfoo-api-1.1.0.jar", "lib/libfoo-jars.bom",
                "old/README.txt", "old/libfoo-docs.bom")), files(newer));
        assertEquals("libfoo 1.1.0 notes\n", read(new File(newer, "old/README.txt")));

        File older = fx.dir("older");
        // FAVOR_OLD settles on 2001, which delivers the 1.0.0 jar instead.
        assertEquals(0, fx.cliWith(String.format(twoLibfoos, "FAVOR_OLD"), older, "resolveDependencies", "-f", "-").status);
        assertTrue(files(older).contains("lib/libfoo-1.0.0.jar"));

        // FAIL stops the resolution with status 1 and names the conflicting project.
        Run fail = fx.cliWith(String.format(twoLibfoos, "FAIL"), fx.dir("fail"), "resolveDependencies", "-f", "-");
        assertEquals(1, fail.status);
        assertTrue(fail.err, fail.err.contains("Dependency conflict on libfoo"));
    }

    @Test
    public void locallyPublishedSetNewerThanTheBuildIsPreferred() throws Exception {
        // Publishes a one-jar jars set for libfoo into the local repository in this test's home.
        File lib = fx.dir("libfoo");
        write(new File(lib, "build/libs/libfoo-local.jar"), "local");
        assertEquals(0, fx.cli(lib, "publish", "-p", "libfoo", "-w", "build", "-set", "jars").status);

        File work = fx.dir("app");
        // Resolving by latest build takes the local jars set in place of the server's, so the
        // 1.1.0 jar is absent.
        Run run = fx.cli(work, "resolveDependencies", "-p", "app", "-w", "build");
        assertEquals(run.err, 0, run.status);
        assertTrue(run.err.contains("Retrieving \"libfoo: jars\" from local repository"));
        assertTrue(files(work).contains("lib/libfoo-local.jar"));
        assertFalse(files(work).contains("lib/libfoo-1.1.0.jar"));

        // A fixed build life takes the server's sets.
        File fixed = fx.dir("fixed");
        assertEquals(0, fx.cli(fixed, "resolveDependencies", "-p", "app", "-w", "build", "-bl", "1002").status);
        assertTrue(files(fixed).contains("lib/libfoo-1.1.0.jar"));
    }

    @Test
    public void setFiltersChooseSetsAndFiles() throws Exception {
        File work = fx.dir("app");
        CodestationFacade facade = fx.facade(work);
        // Build life 1002 with a glob filter whose first list holds j* and whose second is null.
        // The result shows only the jars set delivered, so the other sets' directories stay empty.
        facade.retrieveAllDependencies("app", "build", 1002L, ArtifactSetFilter.getGlobFilter(Arrays.asList("j*"), null), null);
        assertEquals(new TreeSet<>(Arrays.asList("lib/libfoo-1.1.0.jar", "lib/libfoo-api-1.1.0.jar", "lib/libfoo-jars.bom")), files(work));

        File other = fx.dir("other");
        CodestationFacade facade2 = fx.facade(other);
        // Here jars is in the second list, and the result shows it left out. The *.sh file filter
        // keeps tool.sh, while each delivered set's BOM is still written.
        facade2.retrieveAllDependencies("app", "build", 1002L, ArtifactSetFilter.getGlobFilter(null, Arrays.asList("jars")),
                new ArtifactFilterSpecifier(new String[] { "*.sh" }, null));
        // The file filter stands for sets without patterns of their own: docs keeps nothing.
        assertEquals(new TreeSet<>(Arrays.asList("doc/libfoo/libfoo-docs.bom", "tools/third-party-bin.bom", "tools/tool.sh")), files(other));
    }
}
