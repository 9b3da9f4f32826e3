package com.torrotix.codestation2.client.base;

import com.torrotix.codestation2.client.util.Util;
import com.torrotix.commons.util.IO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bill of Materials (BOM) is a file that contains the list of all files
 * associated with a particular set for a given build life. It also
 * tracks the project and the set that it was resolved from.
 */
public class BillOfMaterials implements Serializable {
    //************************************************************
    // Constants
    //************************************************************

    private static final long serialVersionUID = 1L;

    private static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Old header "project id". The greedy group lets project names contain spaces: "My Project 42"
     * gives project "My Project" and id 42.
     */
    private static final Pattern V0_HEADER_PATTERN =
            Pattern.compile("^(.*)\\s+(\\d+)$");

    /**
     * Current header. It is followed by one line each for project, build life id and set name.
     */
    private static final Pattern V1_HEADER_PATTERN =
            Pattern.compile("^BOM version:(\\d+)$");

    private static final int VERSION_1 = 1;

    private static final int LATEST_VERSION = VERSION_1;

    /**
     * Set name to use when the file does not contain the set name (v0).
     */
    public static final String UNKNOWN_SET = "UNKNOWN SET";

    //************************************************************
    // Static functions
    //************************************************************

    public static BillOfMaterials read(File src) throws IOException {
        // Returns null both when src does not exist and when it is empty. A malformed header
        // raises IOException.
        try {
            BufferedReader in = IO.buffer(IO.reader(new FileInputStream(src), CHARSET));
            try {
                String header = in.readLine();
                if (header == null) {
                    return null;
                }

                // The versioned header is tried first. A line matching neither form is rejected.
                Matcher matcher = V1_HEADER_PATTERN.matcher(header);
                String project;
                Long id;
                String setName;
                if (matcher.matches()) {
                    int version = parseVersion(matcher.group(1));
                    // Only version 1 is accepted, so a file in a later format fails here instead
                    // of being misread.
                    if (version != 1) {
                        throw new IOException("Invalid file format: version " + version + " not supported");
                    }
                    project = in.readLine();
                    // A missing id line reaches parseProjectId as null and fails as an
                    // IOException.
                    id = parseProjectId(in.readLine());
                    setName = in.readLine();
                } else {
                    matcher = V0_HEADER_PATTERN.matcher(header);
                    if (!matcher.matches()) {
                        throw new IOException("Invalid file format: unable to parse metadata");
                    }
                    project = matcher.group(1);
                    id = parseProjectId(matcher.group(2));
                    // V0 files carry no set name.
                    setName = UNKNOWN_SET;
                }

                List<File> files = new ArrayList<File>();
                String line;
                while ((line = in.readLine()) != null) {
                    // Relative lines are resolved against the BOM's own directory, matching how
                    // write stores entries below it. Every entry ends up canonical.
                    File file = new File(line);
                    if (!file.isAbsolute()) {
                        File parent = src.getCanonicalFile().getParentFile();
                        file = new File(parent, line);
                    }
                    file = file.getCanonicalFile();
                    files.add(file);
                }
                return new BillOfMaterials(project, id, setName, files);
            }
            finally {
                // Closes the reader even when parsing throws.
                IO.close(in);
            }
        } catch (FileNotFoundException swallow) {
            return null;
        }
    }

    private static int parseVersion(String versionStr) throws IOException {
        try {
            return Integer.parseInt(versionStr);
        }
        catch (NumberFormatException e) {
            IOException ioe = new IOException("Invalid file format: unable to parse version");
            ioe.initCause(e);
            throw ioe;
        }
    }

    private static Long parseProjectId(String idStr) throws IOException {
        try {
            return new Long(idStr);
        }
        catch (NumberFormatException e) {
            IOException ioe = new IOException("Invalid file format: unable to parse project id");
            ioe.initCause(e);
            throw ioe;
        }
    }


    //************************************************************
    // Member Variables
    //************************************************************

    /**
     * The name of the project the artifacts belong to.
     */
    private final String project;

    private final Long buildLifeId;

    private final String setName;

    /**
     * The list of files that are listed in the bill.
     * @element File
     */
    private final List<File> files;

    //************************************************************
    // Constructors
    //************************************************************

    /**
     * Constructs a bill of materials for a set of a build life with a list of files.
     * @param project the project associated with the artifacts
     * @param buildLifeId the build life id
     * @param setName the name of the set
     * @param files list of files the artifacts
     */
    public BillOfMaterials(
            String project,
            Long buildLifeId,
            String setName,
            List<File> files) {
        if (project == null) throw new NullPointerException("project");
        if (buildLifeId == null) throw new NullPointerException("id");
        if (setName == null) throw new NullPointerException("setName");
        if (files == null) throw new NullPointerException("files");

        this.project = project;
        this.buildLifeId = buildLifeId;
        this.setName = setName;
        this.files = Util.immutableList(files);
    }

    //************************************************************
    // Member Functions
    //************************************************************

    /**
     * Gets the name of the project containing the dependencies.
     * @return the name of the project as a String
     */
    public String getProject() {
        return this.project;
    }

    public Long getBuildLifeId() {
        return this.buildLifeId;
    }

    public String getSetName() {
        return this.setName;
    }

    /**
     * Gets the list of resolved files within the BOM. This should contain
     * all of the files for the particular instance of a set for the given build
     * life
     * @return a List of File objects
     * @element File
     */
    public List<File> getFiles() {

        return this.files;
    }

    /**
     * Writes the bom to disk. If a file exists at that destination, it will be over-written.
     * @param dst - the destination to write the bom to
     * @throws IOException
     */
    public void write(File dst) throws IOException {
        // Always writes the versioned format, which read checks first.
        writeV1(dst);
    }

    public void writeV1(File dst) throws IOException {
        File parent = dst.getCanonicalFile().getParentFile();
        IO.mkdirs(parent);

        String base = parent.getPath();
        // The trailing separator ensures only real children are shortened. With base "/work/out/",
        // "/work/out/lib/a.jar" becomes "lib/a.jar" while "/work/outside/b.jar" stays absolute. A
        // root directory already ends in a separator.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }

        // Any existing file at dst is overwritten.
        PrintWriter out = IO.printer(IO.writer(IO.buffer(new FileOutputStream(dst)), CHARSET));
        try {
            // Line order must match read: header, project, id, set name, then one path per line.
            out.println("BOM version:1");
            out.println(project);
            out.println(buildLifeId);
            out.println(setName);

            for (File file : files) {
                String pathname = file.getCanonicalPath();
                if (pathname.startsWith(base)) {
                    pathname = pathname.substring(base.length());
                }
                out.println(pathname);
            }
        }
        finally {
            IO.close(out);
        }
    }

    /**
     * Writes the bom to disk in the old format without version header and set name.
     */
    public void writeV0(File dst) throws IOException {
        File parent = dst.getCanonicalFile().getParentFile();
        IO.mkdirs(parent);

        String base = parent.getPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }

        PrintWriter out = IO.printer(IO.writer(IO.buffer(new FileOutputStream(dst)), CHARSET));
        try {
            // A single header line "project id", which V0_HEADER_PATTERN splits at the last run of
            // whitespace.
            out.print(project);
            out.print(" ");
            out.println(buildLifeId.toString());

            for (File file : files) {
                String pathname = file.getCanonicalPath();
                if (pathname.startsWith(base)) {
                    pathname = pathname.substring(base.length());
                }
                out.println(pathname);
            }
        }
        finally {
            IO.close(out);
        }
    }
}
