/*
 * Stand-in replacement for the maker's library class
 * com.torrotix.commons.fileutils.filelister.FileListerBuilder, which cannot be had. Configures a
 * FileLister: Ant-style include and exclude patterns, and whether directories, symlinks (as links)
 * and permission data are listed.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListerBuilder {

    public enum Directories { INCLUDE_ALL }

    public enum Symlinks { AS_LINK }

    public enum Permissions { BEST_EFFORT }

    final File base;
    final List<String> includes = new ArrayList<>();
    final List<String> excludes = new ArrayList<>();
    Directories directories;
    Symlinks symlinks;
    Permissions permissions;

    public FileListerBuilder(File base) {
        this.base = base;
    }

    public FileListerBuilder include(String... patterns) {
        for (String pattern : patterns) {
            includes.add(pattern.replace('\\', '/'));
        }
        return this;
    }

    public FileListerBuilder exclude(String... patterns) {
        for (String pattern : patterns) {
            excludes.add(pattern.replace('\\', '/'));
        }
        return this;
    }

    public FileListerBuilder directories(Directories directories) {
        this.directories = directories;
        return this;
    }

    public FileListerBuilder symlinks(Symlinks symlinks) {
        this.symlinks = symlinks;
        return this;
    }

    public FileListerBuilder permissions(Permissions permissions) {
        this.permissions = permissions;
        return this;
    }

    public FileLister build() {
        return new FileLister(this);
    }
}
