/*
 * Drives upload and resolveArtifactSet through the command line, and filtered retrieval through
 * CodestationFacade. Each test checks the output tree, the exit status and the error text. Several
 * tests set JVM system properties that change client behaviour and clear them in finally blocks,
 * so later tests see the defaults. libfooBuild() gives the shared upload tree: two jars, one of
 * them in a subdirectory, and a text file.
 */
package com.torrotix.codestation2.client;

import static com.torrotix.codestation2.client.StandInFixture.files;
import static com.torrotix.codestation2.client.StandInFixture.read;
import static com.torrotix.codestation2.client.StandInFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Rule;
import org.junit.Test;

import com.torrotix.codestation2.client.StandInFixture.Run;
import com.torrotix.codestation2.common.CodestationConstants;

/**
 * Upload a set to a build life and retrieve one set of one build, through the command line
 * against the stand-in server.
 */
public class UploadRetrieveTest {

    @Rule
    public StandInFixture fx = new StandInFixture();

    /**
     * sub/b.jar checks that relative paths survive the round trip. notes.txt checks that the jars
     * set leaves out non-jar files.
     */
    private File libfooBuild() throws Exception {
        File work = fx.dir("libfoo");
        write(new File(work, "build/libs/a.jar"), "a");
        write(new File(work, "build/libs/sub/b.jar"), "b");
        write(new File(work, "build/libs/notes.txt"), "not a jar");
        return work;
    }

    @Test
    public void uploadThenRetrieveIntoAnEmptyDirectory() throws Exception {
        // Uploads the jars set into libfoo's build life 2003.
        Run upload = fx.cli(libfooBuild(), "upload", "-p", "libfoo", "-w", "build", "-bl", "2003", "-set", "jars");
        assertEquals(upload.err, 0, upload.status);

        File out = fx.dir("out");
        // The retrieved files keep their set-relative paths, and the BOM is named
        // project_-_workflow-set.bom.
        Run retrieve = fx.cli(out, "resolveArtifactSet", "-p", "libfoo", "-w", "build", "-bl", "2003", "-set", "jars");
        assertEquals(retrieve.err, 0, retrieve.status);
        // The set config takes build/libs and **/*.jar only.
        assertEquals(new TreeSet<>(Arrays.asList("a.jar", "libfoo_-_build-jars.bom", "sub/b.jar")), files(out));
        assertEquals("b", read(new File(out, "sub/b.jar")));
        // The BOM lists files by their set-relative path.
        assertTrue(read(new File(out, "libfoo_-_build-jars.bom")).contains("sub/b.jar"));
    }

    @Test
    public void codestationProjectUploadTakesEverythingInBatches() throws Exception {
        // At two files per request, the three files of the all set need two requests: two files,
        // then one.
        System.setProperty("codestation.maxFilesPerUpload", "2");
        try {
            // Upload names the codestation project with -p and -csid, and retrieval names it with
            // -cs and -csid.
            Run upload = fx.cli(libfooBuild(), "upload", "-p", "third-party", "-csid", "301", "-bl", "3001", "-set", "all");
            assertEquals(upload.err, 0, upload.status);
            assertTrue(upload.err, upload.err.contains("Uploading files using 2 request(s)."));
        }
        finally {
            // Cleared here, before retrieval, so the setting does not leak into later runs in this
            // JVM.
            System.clearProperty("codestation.maxFilesPerUpload");
        }
        File out = fx.dir("out");
        Run retrieve = fx.cli(out, "resolveArtifactSet", "-cs", "third-party", "-csid", "301", "-bl", "3001", "-set", "all");
        assertEquals(retrieve.err, 0, retrieve.status);
        // The all set keeps paths relative to the working directory, and its BOM name carries no
        // workflow part.
        assertEquals(new TreeSet<>(Arrays.asList("build/libs/a.jar", "build/libs/notes.txt", "build/libs/sub/b.jar",
                "third-party-all.bom")), files(out));
    }

    @Test
    public void refusalsAndServerErrors() throws Exception {
        File work = libfooBuild();
        // Missing set and missing build life are both refused with status 1 before anything is
        // uploaded.
        Run noSet = fx.cli(work, "upload", "-p", "libfoo", "-w", "build", "-bl", "2003");
        assertEquals(1, noSet.status);
        assertTrue(noSet.err.contains("Artifact set name is required"));
        Run noLife = fx.cli(work, "upload", "-p", "libfoo", "-w", "build", "-set", "jars");
        assertEquals(1, noLife.status);
        assertTrue(noLife.err.contains("Build life is required"));

        // The server's refusal of an unknown set reaches the error text.
        Run unknownSet = fx.cli(work, "upload", "-p", "libfoo", "-w", "build", "-bl", "2003", "-set", "nope");
        assertEquals(1, unknownSet.status);
        assertTrue(unknownSet.err, unknownSet.err.contains("Artifact Set not found with name 'nope'"));

        // An unknown build life fails with the server's message prefixed by "Error:".
        Run unknownLife = fx.cli(fx.dir("out"), "resolveArtifactSet", "-p", "libfoo", "-w", "build", "-bl", "9999", "-set", "jars");
        assertEquals(1, unknownLife.status);
        assertTrue(unknownLife.err, unknownLife.err.contains("Error: Build life 9999 not found"));

        // run is called directly instead of cli, so the fixture's token is replaced by a wrong
        // one.
        Run badToken = StandInFixture.run(null, "-server", fx.url, "-authToken", "wrong", "-d", work.getPath(),
                "upload", "-p", "libfoo", "-w", "build", "-bl", "2003", "-set", "jars");
        assertEquals(1, badToken.status);
        assertTrue(badToken.err, badToken.err.contains("Error: Invalid credentials"));

        // -protocol 1 makes the server reject the client, and the message gives both versions.
        Run oldProtocol = fx.cli(fx.dir("out"), "-protocol", "1", "resolveArtifactSet", "-p", "libfoo", "-w", "build", "-bl", "2002", "-set", "jars");
        assertEquals(1, oldProtocol.status);
        assertTrue(oldProtocol.err, oldProtocol.err.contains("rejected client version: client 1, server 2"));

        // User and password go to the server as HTTP authentication instead of a token.
        Run password = StandInFixture.run(null, "-server", fx.url, "-user", "user", "-password", "secret",
                "-d", fx.dir("out2").getPath(), "resolveArtifactSet", "-p", "libfoo", "-w", "build", "-bl", "2002", "-set", "jars");
        assertEquals(password.err, 0, password.status);
    }

    @Test
    public void credentialsFromTheUserSettingsAndGuest() throws Exception {
        File settings = new File(fx.home, ".codestation/codestation.properties");
        // The settings file in the test's home supplies the server and credentials, so no -server
        // option is passed.
        write(settings, "codestation.server=" + fx.url + "\ncodestation.user=user\ncodestation.password=secret\n");
        Run run = StandInFixture.run(null, "-d", fx.dir("out").getPath(),
                "resolveArtifactSet", "-p", "libfoo", "-w", "build", "-bl", "2002", "-set", "jars");
        assertEquals(run.err, 0, run.status);
        // The plain password is stored back encrypted, and still works.
        String stored = read(settings);
        // Checks both that an encrypted value was written and that the plain value is gone.
        assertTrue(stored, stored.contains("PBEWithMD5AndDES{") && !stored.contains("=secret"));
        assertEquals(0, StandInFixture.run(null, "-d", fx.dir("out2").getPath(),
                "resolveArtifactSet", "-p", "libfoo", "-w", "build", "-bl", "2002", "-set", "jars").status);

        // -guestAuth is a bare flag, so the command name after it stays the command.
        Run guestUpload = StandInFixture.run(null, "-server", fx.url, "-guestAuth", "-d", libfooBuild().getPath(),
                "upload", "-p", "libfoo", "-w", "build", "-bl", "2003", "-set", "jars");
        // Guest access can retrieve elsewhere in this test but may not upload.
        assertEquals(1, guestUpload.status);
        assertTrue(guestUpload.err, guestUpload.err.contains("Guest may not upload"));

        // Guest mode from the settings file survives the passes that lack the key.
        write(settings, "codestation.server=" + fx.url + "\ncodestation.guest=true\n");
        // The settings file has guest=true and no user or password, and retrieval still succeeds.
        Run guest = StandInFixture.run(null, "-d", fx.dir("out3").getPath(),
                "resolveArtifactSet", "-p", "libfoo", "-w", "build", "-bl", "2002", "-set", "jars");
        assertEquals(guest.err, 0, guest.status);
    }

    @Test
    public void stampAndStatusSelectTheLatestMatchingBuildLife() throws Exception {
        File byStamp = fx.dir("stamp");
        // The stamp 1.0. matches libfoo's 1.0.0 build and not the 1.1.0 one.
        assertEquals(0, fx.cli(byStamp, "resolveArtifactSet", "-p", "libfoo", "-w", "build", "-stamp", "1.0.", "-set", "jars").status);
        assertTrue(files(byStamp).contains("libfoo-1.0.0.jar"));

        File byStatus = fx.dir("status");
        // Status success selects the 1.1.0 build, the latest with that status.
        assertEquals(0, fx.cli(byStatus, "resolveArtifactSet", "-p", "libfoo", "-w", "build", "-status", "success", "-set", "jars").status);
        assertTrue(files(byStatus).contains("libfoo-1.1.0.jar"));

        // A status that no build life has fails with status 1.
        Run none = fx.cli(fx.dir("none"), "resolveArtifactSet", "-p", "libfoo", "-w", "build", "-status", "nosuch", "-set", "jars");
        assertEquals(1, none.status);
        assertTrue(none.err, none.err.contains("No build life matches status nosuch"));
    }

    @Test
    public void secondRetrievalReplacesWhatTheBomLists() throws Exception {
        File out = fx.dir("out");
        // mine.txt is in no BOM, so the next retrieval must leave it alone.
        write(new File(out, "mine.txt"), "keep");
        assertEquals(0, fx.cli(out, "resolveArtifactSet", "-p", "libfoo", "-w", "build", "-bl", "2002", "-set", "jars").status);
        assertTrue(files(out).contains("libfoo-1.1.0.jar"));

        // Retrieving 2001 into the same directory removes the 2002 jar its old BOM listed and
        // writes the 1.0.0 jar and a new BOM.
        assertEquals(0, fx.cli(out, "resolveArtifactSet", "-p", "libfoo", "-w", "build", "-bl", "2001", "-set", "jars").status);
        assertEquals(new TreeSet<>(Arrays.asList("libfoo-1.0.0.jar", "libfoo_-_build-jars.bom", "mine.txt")), files(out));

        File noBom = fx.dir("nobom");
        // -suppressBoms writes the files without a BOM.
        assertEquals(0, fx.cli(noBom, "-suppressBoms", "resolveArtifactSet", "-p", "libfoo", "-w", "build", "-bl", "2001", "-set", "jars").status);
        assertEquals(new TreeSet<>(Arrays.asList("libfoo-1.0.0.jar")), files(noBom));
    }

    @Test
    public void cacheServesOfflineAndAfterTheServerStops() throws Exception {
        // The same retrieval serves the online, repeat, offline, native-copy and fallback runs
        // below.
        String[] retrieve = { "resolveArtifactSet", "-p", "libfoo", "-w", "build", "-bl", "2002", "-set", "jars" };
        assertEquals(0, fx.cli(fx.dir("online"), retrieve).status);
        // The cache is laid out as cache/project_-_workflow/buildlife/set/file under the home
        // directory.
        File cached = new File(fx.home, ".codestation/cache/libfoo_-_build/2002/jars/libfoo-1.1.0.jar");
        assertTrue(cached.isFile());

        // A second online run asks with If-Modified-Since and keeps the cache. The date is an HTTP
        // date, with a four-digit year.
        Run again = fx.cli(fx.dir("again"), retrieve);
        assertTrue(again.err, again.err.contains("Cache is up-to-date"));
        // Formats time zero directly to pin the HTTP date format, including the four-digit year.
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", CodestationConstants.newIfModifiedSinceFormatter().format(new Date(0)));

        File offline = fx.dir("offline");
        // -offline serves the retrieval from the cache filled by the first run.
        Run offlineRun = fx.cli(offline, concat("-offline", retrieve));
        assertEquals(offlineRun.err, 0, offlineRun.status);
        assertTrue(files(offline).contains("libfoo-1.1.0.jar"));

        // Build life 2001 was never retrieved in this home, so offline retrieval of it fails.
        Run uncachedOffline = fx.cli(fx.dir("x"), "-offline", "resolveArtifactSet", "-p", "libfoo", "-w", "build", "-bl", "2001", "-set", "jars");
        assertEquals(1, uncachedOffline.status);

        // A native copy command that fails fails the retrieval.
        System.setProperty("codestation.useNativeCopy", "true");
        // The command false exits with code 1 whatever its arguments, so every copy fails.
        System.setProperty("codestation.nativeCopyCommand", "false {0} {1}");
        try {
            Run failedCopy = fx.cli(fx.dir("native"), concat("-offline", retrieve));
            assertEquals(1, failedCopy.status);
            assertTrue(failedCopy.err, failedCopy.err.contains("Process exited with code 1"));
        }
        finally {
            System.clearProperty("codestation.useNativeCopy");
            System.clearProperty("codestation.nativeCopyCommand");
        }

        // With the server gone, -fallbackToOffline retries the retrieval from the cache.
        fx.stopServer();
        File fallback = fx.dir("fallback");
        Run fallbackRun = fx.cli(fallback, concat("-fallbackToOffline", retrieve));
        assertEquals(fallbackRun.err, 0, fallbackRun.status);
        assertTrue(fallbackRun.err.contains("Restarting operation in offline mode"));
        assertTrue(files(fallback).contains("libfoo-1.1.0.jar"));
    }

    @Test
    public void filtersNarrowTheSetAndKeepExplicitExcludes() throws Exception {
        // Working in root, so the target names "filtered" and "excluded" resolve to the
        // directories made below.
        CodestationFacade facade = fx.facade(fx.root);
        File out = fx.dir("filtered");
        write(new File(out, "libfoo-api-1.1.0.jar"), "mine");
        // The include *-api-* narrows the set to the API jar. Naming that same file in the next
        // array keeps the local copy: the directory ends with only that file, still holding
        // "mine", and no BOM.
        facade.retrieveArtifacts("libfoo", 201L, null, 2002L, "jars", new String[] { "filtered" },
                new String[] { "*-api-*" }, null, new String[] { "libfoo-api-1.1.0.jar" }, false);
        assertEquals(new TreeSet<>(Arrays.asList("libfoo-api-1.1.0.jar")), files(out));
        assertEquals("mine", read(new File(out, "libfoo-api-1.1.0.jar")));

        File excluded = fx.dir("excluded");
        // Including everything and excluding *-api-* leaves the main jar and the BOM.
        facade.retrieveArtifacts("libfoo", 201L, null, 2002L, "jars", new String[] { "excluded" },
                new String[] { "**/*" }, new String[] { "*-api-*" });
        assertEquals(new TreeSet<>(Arrays.asList("libfoo-1.1.0.jar", "libfoo-jars.bom")), files(excluded));
    }

    @Test
    public void digestFileIsVerified() throws Exception {
        File work = fx.dir("app");
        write(new File(work, "build/dist/one.txt"), "one");
        // Each line of the digest file has the form name=SHA-1{hex}. Here the digest matches the
        // file's content.
        write(new File(work, "build/dist/.ahs.dig"), "one.txt=SHA-1{" + DigestUtils.sha1Hex("one") + "}\n");
        assertEquals(0, fx.cli(work, "upload", "-p", "app", "-w", "build", "-bl", "1001", "-set", "dist").status);
        Run good = fx.cli(fx.dir("good"), "resolveArtifactSet", "-p", "app", "-w", "build", "-bl", "1001", "-set", "dist");
        assertEquals(good.err, 0, good.status);
        assertTrue(good.err, good.err.contains("found, verify files"));
        assertFalse(good.err.contains("failed"));

        // This digest is of different content, so it no longer matches one.txt in build life 1002.
        write(new File(work, "build/dist/.ahs.dig"), "one.txt=SHA-1{" + DigestUtils.sha1Hex("other") + "}\n");
        assertEquals(0, fx.cli(work, "upload", "-p", "app", "-w", "build", "-bl", "1002", "-set", "dist").status);
        // With -noCache the mismatched digest fails the retrieval with status 1.
        Run bad = fx.cli(fx.dir("bad"), "-noCache", "resolveArtifactSet", "-p", "app", "-w", "build", "-bl", "1002", "-set", "dist");
        assertEquals(1, bad.status);
    }

    @Test
    public void directoriesSymlinksModesAndTimesSurvive() throws Exception {
        File work = fx.dir("tool");
        File script = new File(work, "bin/run.sh");
        write(script, "#!/bin/sh\n");
        // The group and other bits differ in this mode, so the check shows whether the exact mode
        // survives.
        Files.setPosixFilePermissions(script.toPath(), PosixFilePermissions.fromString("rwxr-x---"));
        // A fixed modification time, checked after retrieval with preserveTimestamps on.
        script.setLastModified(1577836800000L);
        new File(work, "empty").mkdirs();
        // The link target is relative and is expected back verbatim.
        Files.createSymbolicLink(new File(work, "link").toPath(), new File("bin/run.sh").toPath());

        // Running as root, the script's group can be one the retrieving user is not in.
        boolean root = "root".equals(System.getProperty("user.name"));
        if (root) {
            Files.getFileAttributeView(script.toPath(), PosixFileAttributeView.class)
                    .setGroup(script.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByGroupName("daemon"));
            System.setProperty("codestation.includeGroup", "true");
        }
        System.setProperty("codestation.preserveTimestamps", "true");
        try {
            // The same two flags go to the upload and to both retrievals.
            String[] flags = { "-includeDirsAndSymlinks", "-includePermissions" };
            assertEquals(0, fx.cli(work, concat(flags, "upload", "-p", "third-party", "-csid", "301", "-bl", "3001", "-set", "tool")).status);
            // -force retrieves through the cache, while -noCache retrieves straight from the
            // server.
            for (String cache : new String[] { "-force", "-noCache" }) {
                File out = fx.dir("out" + cache);
                Run run = fx.cli(out, concat(flags, cache, "resolveArtifactSet", "-cs", "third-party", "-csid", "301", "-bl", "3001", "-set", "tool"));
                assertEquals(run.err, 0, run.status);
                File copy = new File(out, "bin/run.sh");
                assertTrue(new File(out, "empty").isDirectory());
                assertEquals("bin/run.sh", Files.readSymbolicLink(new File(out, "link").toPath()).toString());
                assertTrue(copy.canExecute());
                assertEquals(1577836800000L, copy.lastModified());
                // A file of this name must not be left in the output.
                assertFalse(new File(out, "...torrotix-special-file-info").exists());
                // Through the cache the mode is set as it was; straight from the server the
                // group and other bits can only be set together.
                assertEquals(cache.equals("-force") ? "rwxr-x---" : "rwxr-xr-x",
                        PosixFilePermissions.toString(Files.getPosixFilePermissions(copy.toPath())));
                if (root) {
                    assertEquals(cache, "daemon", Files.readAttributes(copy.toPath(), PosixFileAttributes.class).group().getName());
                }
            }
            File plain = fx.dir("plain");
            // Without the flags the link does not arrive as a symbolic link. The exit status is
            // not checked here.
            fx.cli(plain, "resolveArtifactSet", "-cs", "third-party", "-csid", "301", "-bl", "3001", "-set", "tool");
            assertFalse(Files.isSymbolicLink(new File(plain, "link").toPath()));
        }
        finally {
            System.clearProperty("codestation.preserveTimestamps");
            System.clearProperty("codestation.includeGroup");
        }
    }

    /**
     * Flattens String and String[] arguments in order; for example, concat("-offline", retrieve)
     * gives -offline followed by the nine retrieve words. Any other argument type throws
     * ClassCastException.
     */
    static String[] concat(Object... parts) {
        java.util.List<String> result = new java.util.ArrayList<>();
        for (Object part : parts) {
            if (part instanceof String[]) {
                result.addAll(Arrays.asList((String[]) part));
            }
            else {
                result.add((String) part);
            }
        }
        return result.toArray(new String[0]);
    }
}
