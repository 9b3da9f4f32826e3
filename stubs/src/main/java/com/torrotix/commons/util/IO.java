/*
 * Stand-in replacement for the maker's library class com.torrotix.commons.util.IO, which cannot be
 * had. Only the members that the client calls, written from those callers; the work is handed on
 * to the JDK and commons-io.
 */
package com.torrotix.commons.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class IO {

    private IO() {
    }

    /** Renders text as US-ASCII; characters it cannot map are replaced. */
    public static final class Ascii {
        public String encode(String text) {
            return new String(text.getBytes(StandardCharsets.US_ASCII), StandardCharsets.US_ASCII);
        }
    }

    public static Ascii ascii() {
        return new Ascii();
    }

    public static OutputStream buffer(OutputStream out) {
        return new BufferedOutputStream(out);
    }

    public static InputStream buffer(InputStream in) {
        return new BufferedInputStream(in);
    }

    public static BufferedReader buffer(Reader in) {
        return new BufferedReader(in);
    }

    /** Deletes what a failed transfer created, newest first; never throws. */
    public static void cleanup(List<File> created) {
        ListIterator<File> it = created.listIterator(created.size());
        while (it.hasPrevious()) {
            FileUtils.deleteQuietly(it.previous());
        }
    }

    public static void close(Closeable c) {
        IOUtils.closeQuietly(c);
    }

    public static void copy(File src, File dst) throws IOException {
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies to the end of the stream; does not close it. */
    public static void copy(InputStream in, File dst) throws IOException {
        FileUtils.copyToFile(in, dst);
    }

    /** Copies length bytes; returns how many were missing at the end of the stream. */
    public static long copy(InputStream in, File dst, long length) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dst))) {
            return copy(in, out, length);
        }
    }

    public static long copy(InputStream in, OutputStream out, long length) throws IOException {
        return length - IOUtils.copyLarge(in, out, 0, length);
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        IOUtils.copyLarge(in, out);
    }

    public static DataInputStream data(InputStream in) {
        return in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
    }

    public static DataOutputStream data(OutputStream out) {
        return out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
    }

    /** Recursive delete; a missing path is not an error. */
    public static void delete(File file) throws IOException {
        if (file.exists() || Files.isSymbolicLink(file.toPath())) {
            FileUtils.forceDelete(file);
        }
    }

    public static void digest(File file, MessageDigest digester) throws IOException {
        DigestUtils.updateDigest(digester, file);
    }

    public static void digestNow(InputStream in, MessageDigest digester) throws IOException {
        DigestUtils.updateDigest(digester, in);
    }

    public static void mkdirs(File dir) throws IOException {
        FileUtils.forceMkdir(dir);
    }

    /** As mkdirs(File), adding each directory really created to created, outermost first. */
    public static void mkdirs(File dir, List<File> created) throws IOException {
        if (dir == null || dir.isDirectory()) {
            return;
        }
        mkdirs(dir.getAbsoluteFile().getParentFile(), created);
        if (!dir.mkdir() && !dir.isDirectory()) {
            throw new IOException("Could not create directory " + dir);
        }
        created.add(dir);
    }

    public static void move(File src, File dst) throws IOException {
        Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static OutputStream openOutput(File file) throws IOException {
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    public static PrintWriter printer(Writer out) {
        return new PrintWriter(out);
    }

    public static byte[] read(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }

    /** Fills the array; returns how many bytes were missing at the end of the stream. */
    public static int readFully(InputStream in, byte[] data) throws IOException {
        return data.length - IOUtils.read(in, data);
    }

    public static String readText(InputStream in) throws IOException {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    public static String readText(Reader in) throws IOException {
        return IOUtils.toString(in);
    }

    public static String readTextFile(File file) throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    public static Reader reader(InputStream in, Charset charset) {
        return new InputStreamReader(in, charset);
    }

    public static Writer writer(OutputStream out, Charset charset) {
        return new OutputStreamWriter(out, charset);
    }
}
