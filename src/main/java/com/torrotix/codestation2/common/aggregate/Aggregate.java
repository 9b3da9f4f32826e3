/*
 * Manages an aggregate whose items live in data files under a permanent directory, indexed by a
 * table file kept there; a temp directory is needed only for writing. Every table view, reader and
 * writer starts from a fresh read of the table file, and at most one writer per instance is open
 * at a time, tracked in the writer field until writerClosed clears it. Static helpers normalize
 * and check item paths. On Windows, table reads and existence checks are retried after short
 * sleeps.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.UUID;

public class Aggregate {
    final static String FILE_TABLE_NAME = ".torrotix-file-table";

    final public static int FILE = 1;
    final public static int DIR = 2;
    final public static int SYMLINK = 3;
    
    /**
     * Any value other than FILE, DIR or SYMLINK maps to "<unknown>".
     */
    public static String typeToString(int type) {
        String result;
        
        switch (type) {
            case FILE:
                result = "file";
                break;
            case DIR:
                result = "dir";
                break;
            case SYMLINK:
                result = "symlink";
                break;
            default:
                result = "<unknown>";
                break;
        }
        
        return result;
    }
    
    /**
     * Windows is recognized by its backslash separator; only there do exists and readTable retry.
     */
    static boolean isWindows() {
        return File.separatorChar == '\\';
    }
    
    static void sleep(long timeout) {
        try {
            Thread.sleep(timeout);
        }
        catch (InterruptedException swallow) {}
    }
    
    /**
     * Rewrites each run of slashes or backslashes as one '/', dropping runs at the start and end,
     * so "/a//b/" becomes "a/b". Already sanitized paths are returned as is; null or empty input
     * throws from isPathSanitized, and input made only of separators, such as "//", throws below.
     */
    public static String sanitizePath(String path) {
        if (isPathSanitized(path)) {
            return path;
        }
        
        // Normalize file separators.
        int len = path.length();
        StringBuilder sb = new StringBuilder(len);
        int i = 0;
        while (i < len) {
            char c = path.charAt(i);
            
            if (c != '/' && c != '\\') {
                sb.append(c);
                i += 1;
                continue;
            }
            
            int j = skipSlashes(path, i);
            
            // A '/' is emitted only between two parts: not for a leading run, where i is 0, nor
            // for a trailing one, where j reached len.
            if (i > 0 && j < len) {
                sb.append('/');
            }
            
            i = j;
        }
        
        path = sb.toString();
        
        // Make sure we didn't just normalize +path+ into an empty string.
        if (path.length() == 0) {
            throw new IllegalArgumentException("invalid path");
        }
        
        return path;
    }
    
    private static int skipSlashes(String path, int i) {
        while (i < path.length()) {
            char c = path.charAt(i);
            
            if (c != '/' && c != '\\') {
                break;
            }
            
            i += 1;
        }
        
        return i;
    }

    /**
     * True only when there is no backslash, no doubled '/', and no '/' as first or last character;
     * "." and ".." segments are not checked here. Null and empty strings throw instead of
     * returning false.
     */
    public static boolean isPathSanitized(String path) {
        if (path == null) {
            throw new IllegalArgumentException("invalid path");
        }
        
        int end = path.length() - 1;
        boolean sawSlash = false;
        
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            
            if (c == '\\') {
                return false;
            }
            
            if (c != '/') {
                sawSlash = false;
            }
            else if (c == '/') {
                if (sawSlash) {
                    return false;
                }
                
                if (i == 0 || i == end) {
                    return false;
                }
                
                sawSlash = true;
            }
        }
        
        if (path.length() == 0) {
            throw new IllegalArgumentException("invalid path");
        }
        
        return true;
    }

    /**
     * Null and empty return false rather than throwing. A sanitized path fails when any whole
     * segment is "." or "..", whether at the start, end, middle or as the entire path; names such
     * as "..a" still pass.
     */
    public static boolean isPathValid(String path) {
        if (path == null) {
            return false;
        }
        
        if (path.length() == 0) {
            return false;
        }
        
        if (!isPathSanitized(path)) {
            return false;
        }
        
        return  !path.startsWith("../")
            &&  !path.endsWith("/..")
            &&  !path.startsWith("./")
            &&  !path.endsWith("/.")
            &&  !path.contains("/../")
            &&  !path.contains("/./")
            &&  !path.equals("..")
            &&  !path.equals(".");
    }

    /**
     * Strips dot segments and stray slashes, normalizes backslashes, and repeats until the path is
     * valid. A ".." segment is dropped, not resolved against its parent: "./a/../b" loses "./",
     * then "/../" becomes "/", giving "a/b". If the path is null, turns into ".", ".." or empty,
     * or a whole pass leaves it unchanged, a random "file-" plus UUID name is returned instead.
     */
    static String unsafeSanitize(String path) {
        String prev = null;
        
        while (!isPathValid(path)) {
            if (path == null) {
                return "file-" + UUID.randomUUID();
            }
            
            if (path.equals(prev)) {
                return "file-" + UUID.randomUUID();
            }
            prev = path;
            
            path = path.replaceAll("^\\.\\./", "");
            path = path.replaceAll("^\\./", "");
            path = path.replaceAll("/\\.\\.$", "");
            path = path.replaceAll("/\\.$", "");
            path = path.replaceAll("/\\./", "/");
            path = path.replaceAll("/\\.\\./", "/");
            path = path.replaceAll("/+", "/");
            path = path.replaceAll("^/", "");
            path = path.replaceAll("/$", "");
            
            if (path.equals("..")) {
                return "file-" + UUID.randomUUID();
            }
            
            if (path.equals(".")) {
                return "file-" + UUID.randomUUID();
            }
            
            if (path.length() == 0) {
                return "file-" + UUID.randomUUID();
            }
            
            path = sanitizePath(path);
        }
        
        return path;
    }
    
    File permDir;
    /**
     * May be null; openWriter then refuses, so only reading works.
     */
    File tempDir;
    File tableFile;
    /**
     * Non-null while a writer is open, which makes openWriter throw.
     */
    AggregateWriter writer;

    public Aggregate(File permDir, File tempDir) {
        this.permDir = permDir;
        this.tempDir = tempDir;
        this.tableFile = new File(permDir, FILE_TABLE_NAME);
    }

    /**
     * On Windows a missing table file is checked once more after a 25 ms sleep, so at most two
     * checks; elsewhere the first result is returned.
     */
    public boolean exists() {
        int timeout = 25;
        int tries = 0;
        
        while (true) {
            tries += 1;
            
            boolean isFile = tableFile.isFile();
            
            if (isFile) {
                return isFile;
            }
            
            if (!isWindows()) {
                return isFile;
            }
            
            if (tries >= 2) {
                return isFile;
            }
            
            sleep(timeout);
            timeout *= 2;
        }
    }
    
    public File getPermDir() {
        return permDir;
    }

    public File getTempDir() {
        return tempDir;
    }

    /**
     * Rereads the table on every call; a null filter gives a read-only view of all items, any
     * other filter a view wrapped with it.
     */
    public ItemTable getTable(PathFilter filter)
            throws IOException {
        if (filter == null) {
            return new ItemTableRO(readTable());
        }
        
        return new ItemTableFiltered(readTable(), filter);
    }

    /**
     * The unfiltered reader is closed in finally whether read returns a stream or throws.
     */
    public AggregateInputStream read(String path)
            throws IOException {
        AggregateReader r = openReader(null);
        
        try {
            return r.read(path);
        }
        finally {
            r.close();
        }
    }
    
    public AggregateReader openReader(PathFilter filter)
            throws IOException {
        return new AggregateReader(permDir, getTable(filter));
    }

    /**
     * Both checks come before the table is read, so a refused call does no file I/O.
     */
    public AggregateWriter openWriter()
            throws IOException {
        if (writer != null) {
            throw new IllegalStateException("writer already open");
        }
        
        if (tempDir == null) {
            throw new IllegalStateException("cannot write without a temp directory");
        }
        
        ItemTableRW table = readTable();
        writer = new AggregateWriter(this, table, permDir, tempDir, tableFile);
        
        return writer;
    }

    /**
     * If write or close throws, ok stays false and finally aborts the writer before the exception
     * propagates. Fails with IllegalStateException when another writer is already open.
     */
    public AggregateItem write(AggregateItemMeta meta, InputStream in, MessageDigest dig)
            throws IOException {
        boolean ok = false;
        AggregateWriter w = openWriter();
        AggregateItem item;
        
        try {
            item = w.write(meta, in, dig);
            w.close();
            ok = true;
        }
        finally {
            if (!ok) {
                w.abort();
            }
        }
        
        return item;
    }

    /**
     * Same open, act, close-or-abort sequence as write.
     */
    public AggregateItem delete(String path)
            throws IOException {
        AggregateItem item = null;
        boolean ok = false;
        AggregateWriter w = openWriter();
        
        try {
            item = w.delete(path);
            w.close();
            ok = true;
        }
        finally {
            if (!ok) {
                w.abort();
            }
        }
        
        return item;
    }
    
    /**
     * Frees the single-writer slot; until then every openWriter call throws.
     */
    void writerClosed() {
        writer = null;
    }
    
    /**
     * On Windows a failed read is retried for five attempts in all, sleeping 25, 50, 100 and 200
     * ms between them, 375 ms at most, before the last IOException is thrown; elsewhere the first
     * failure is thrown at once.
     */
    ItemTableRW readTable() throws IOException {
        ItemTableRW table;
        int timeout;
        int tries;
        
        table = new ItemTableRW();
        
        timeout = 25;
        tries = 0;
        
        while (true) {
            try {
                tries += 1;
                table.read(tableFile);
                break;
            }
            catch (IOException e) {
                if (!isWindows() || tries >= 5) {
                    throw e;
                }
                
                sleep(timeout);
                timeout *= 2;
            }
        }
        
        return table;
    }
}
