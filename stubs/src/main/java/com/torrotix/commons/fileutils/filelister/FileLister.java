/*
 * Stand-in replacement for the maker's library class
 * com.torrotix.commons.fileutils.filelister.FileLister, which cannot be had. Lists the entries
 * below a base directory as configured by FileListerBuilder.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.types.selectors.SelectorUtils;

import com.torrotix.commons.util.unix.UnixPermissions;

public class FileLister {

    private final FileListerBuilder config;

    FileLister(FileListerBuilder config) {
        this.config = config;
    }

    public List<TypedFile> list() throws IOException {
        final Path base = config.base.toPath().toAbsolutePath();
        final List<TypedFile> result = new ArrayList<>();
        if (!Files.isDirectory(base)) {
            return result;
        }
        Files.walkFileTree(base, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                if (!dir.equals(base) && config.directories != null) {
                    add(dir, FileType.DIRECTORY, null);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                if (attrs.isSymbolicLink()) {
                    if (config.symlinks != null) {
                        add(file, FileType.SYMLINK, Files.readSymbolicLink(file).toString());
                    }
                    else if (Files.isRegularFile(file)) {
                        add(file, FileType.REGULAR, null);
                    }
                }
                else if (attrs.isRegularFile()) {
                    add(file, FileType.REGULAR, null);
                }
                return FileVisitResult.CONTINUE;
            }

            private void add(Path file, FileType type, String linkPath) throws IOException {
                String path = base.relativize(file).toString().replace(File.separatorChar, '/');
                if (accepted(path)) {
                    // A symlink's own mode cannot be set, so it carries none.
                    result.add(new TypedFile(path, type, linkPath, type == FileType.SYMLINK ? null : permissions(file)));
                }
            }
        });
        return result;
    }

    private boolean accepted(String path) {
        for (String exclude : config.excludes) {
            if (SelectorUtils.matchPath(exclude, path)) {
                return false;
            }
        }
        if (config.includes.isEmpty()) {
            return true;
        }
        for (String include : config.includes) {
            if (SelectorUtils.matchPath(include, path)) {
                return true;
            }
        }
        return false;
    }

    private UnixPermissions permissions(Path file) {
        if (config.permissions == null) {
            return null;
        }
        try {
            PosixFileAttributes attrs = Files.readAttributes(file, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            int mode = 0;
            for (PosixFilePermission permission : attrs.permissions()) {
                mode |= 0400 >> permission.ordinal();
            }
            return new UnixPermissions(mode, attrs.owner().getName(), attrs.group().getName());
        }
        catch (IOException | UnsupportedOperationException e) {
            return null;
        }
    }
}
