/*
 * A JUnit rule that gives each test a temporary root holding a copy of the seed data and a home
 * directory, with the server started on that data. before() must run before cli, facade or url are
 * used: it sets user.home to the new home and records the server's URL. after() stops the server,
 * restores user.home and deletes the root. cli and cliWith put the server, token and working
 * directory in front of a test's arguments. run() swaps System.in, out and err around one
 * CodestationCLI run and returns what it printed. The static write, read and files helpers work in
 * UTF-8 and list trees for assertions.
 */
package com.torrotix.codestation2.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

import com.torrotix.codestation2.client.cli.CodestationCLI;
import com.torrotix.codestation2.client.util.MicroLogger;

import standin.StandInServer;

/**
 * Starts the stand-in server in-process on a copy of stubs/seed, with a fresh home directory (so
 * a fresh cache and local repository), and runs the program against it.
 */
public class StandInFixture extends ExternalResource {

    /**
     * The token the server is started with and cli passes as -authToken. Tests pass any other
     * value to provoke a credentials error.
     */
    public static final String TOKEN = "test-token";

    /** What one run of the command line printed, and its exit status. */
    public static class Run {
        public final int status;
        public final String out;
        public final String err;

        Run(int status, String out, String err) {
            this.status = status;
            this.out = out;
            this.err = err;
        }
    }

    /**
     * Public so tests can build paths under root, read or add seed files under data, and write
     * settings or inspect the cache under home.
     */
    public File root;
    public File data;
    public File home;
    public String url;
    private StandInServer server;
    private String oldHome;

    @Override
    protected void before() throws Exception {
        root = Files.createTempDirectory("standin").toFile();
        data = new File(root, "data");
        FileUtils.copyDirectory(new File("stubs/seed"), data);
        home = dir("home");
        // user.home is JVM-wide, so the old value is kept here for after() to restore.
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        // Port 0 is passed and the real port is read back with getPort() for url.
        server = new StandInServer(0, data, TOKEN, "user:secret");
        server.start();
        url = "http://127.0.0.1:" + server.getPort();
    }

    @Override
    protected void after() {
        stopServer();
        System.setProperty("user.home", oldHome);
        FileUtils.deleteQuietly(root);
    }

    /**
     * Public so a test can stop the server part way through and check offline fallback.
     */
    public void stopServer() {
        server.stop();
    }

    public File dir(String path) {
        File dir = new File(root, path);
        dir.mkdirs();
        return dir;
    }

    /** Runs the command line with the server, token and working directory set. */
    public Run cli(File workingDir, String... args) throws Exception {
        return cliWith(null, workingDir, args);
    }

    public Run cliWith(String stdin, File workingDir, String... args) throws Exception {
        // The fixed options come first, so a test's own global options, such as -offline, still
        // come before the command name.
        List<String> all = new ArrayList<>(Arrays.asList("-server", url, "-authToken", TOKEN, "-d", workingDir.getPath()));
        all.addAll(Arrays.asList(args));
        return run(stdin, all.toArray(new String[0]));
    }

    /** Runs the command line with only the given arguments. */
    public static Run run(String stdin, String... args) throws Exception {
        // The CLI is handed System.in and System.out and may also write to System.err, so all
        // three are saved and restored in finally, even when run throws.
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        java.io.InputStream oldIn = System.in;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int status;
        try {
            // Encoding and decoding in UTF-8 keeps non-ASCII names whole in the captured text.
            System.setOut(new PrintStream(out, true, "UTF-8"));
            System.setErr(new PrintStream(err, true, "UTF-8"));
            // A null stdin becomes empty input, so a command reading "-" sees end of stream at
            // once.
            System.setIn(new ByteArrayInputStream((stdin == null ? "" : stdin).getBytes(StandardCharsets.UTF_8)));
            status = new CodestationCLI(args).run(System.in, System.out);
        }
        finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            System.setIn(oldIn);
        }
        return new Run(status, out.toString("UTF-8"), err.toString("UTF-8"));
    }

    /** A facade on the stand-in, working in the given directory. */
    public CodestationFacade facade(File workingDir) {
        CodestationFacadeBuilder builder = new CodestationFacadeBuilder();
        builder.setServer(url);
        builder.setAuthToken(TOKEN);
        builder.setWorkingDir(workingDir);
        // Log output is written into a buffer that is never read.
        builder.setLog(new MicroLogger(new PrintStream(new ByteArrayOutputStream()), 2));
        return builder.build();
    }

    public static void write(File file, String text) throws IOException {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    public static String read(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /** The '/'-separated paths of the regular files below dir, sorted. */
    public static TreeSet<String> files(File dir) throws IOException {
        TreeSet<String> result = new TreeSet<>();
        if (dir.isDirectory()) {
            // Files.walk also yields dir and its subdirectories, which the regular-file filter
            // drops. A dir that is missing or not a directory gives an empty set.
            Files.walk(dir.toPath()).filter(Files::isRegularFile)
                    .forEach(p -> result.add(dir.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
        }
        return result;
    }
}
