/*
 * Stand-in replacement for the maker's library class com.torrotix.commons.fileutils.FileUtils,
 * which cannot be had. Only the members that the client calls, written from those callers.
 */
package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

public final class FileUtils {

    private FileUtils() {
    }

    /** Makes sure the directory exists. */
    public static void assertDirectory(File dir) {
        try {
            org.apache.commons.io.FileUtils.forceMkdir(dir);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Recursive delete; false when something could not be deleted. */
    public static boolean deleteFile(File file) {
        return org.apache.commons.io.FileUtils.deleteQuietly(file) || !file.exists();
    }

    /** Removes whatever is at the path without following a symlink; a missing path is fine. */
    public static void deleteFileSafely(File file) throws IOException {
        Path path = file.toPath();
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                deleteFileSafely(children[i]);
            }
        }
        Files.deleteIfExists(path);
    }

    public static String fixFileSeparator(String path) {
        return FilenameUtils.separatorsToSystem(path);
    }

    /** The regular files below base that the filter accepts. */
    public static Iterator<File> getDirectoryFiles(File base, DirectoryFileFilter filter) {
        List<File> result = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(base.toPath())) {
            walk.filter(Files::isRegularFile).map(Path::toFile).filter(filter::accept).forEach(result::add);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result.iterator();
    }

    /** The path of file relative to base, with the local separator. */
    public static String getRelativeFileName(File base, File file) {
        return base.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString();
    }

    /** The path of dir relative to base, '/'-separated like TypedFile.path(). */
    public static String getRelativePath(File base, File dir) throws IOException {
        return FilenameUtils.separatorsToUnix(getRelativeFileName(base.getCanonicalFile(), dir.getCanonicalFile()));
    }

    public static void writeFileToOutput(File file, OutputStream out) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(file, out);
    }

    public static void writeInputToFile(InputStream in, File file) throws IOException {
        org.apache.commons.io.FileUtils.copyInputStreamToFile(in, file);
    }
}
