/*
 * Stand-in replacement for the maker's library class
 * com.torrotix.commons.fileutils.DirectoryFileFilter, which cannot be had. Ant-style include and
 * exclude patterns relative to a base directory; matching is handed on to Ant's SelectorUtils.
 */
package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.types.selectors.SelectorUtils;

public class DirectoryFileFilter implements FileFilter {

    private final File base;
    private final List<String> includes = new ArrayList<>();
    private final List<String> excludes = new ArrayList<>();

    private DirectoryFileFilter(File base) {
        this.base = base.getAbsoluteFile();
    }

    public static DirectoryFileFilter getFilter(File base) {
        return new DirectoryFileFilter(base);
    }

    public void addInclude(String pattern) {
        includes.add(normalize(pattern));
    }

    public void addExclude(String pattern) {
        excludes.add(normalize(pattern));
    }

    public void addIncludes(String[] patterns) {
        for (String pattern : patterns) {
            addInclude(pattern);
        }
    }

    public void addExcludes(String[] patterns) {
        for (String pattern : patterns) {
            addExclude(pattern);
        }
    }

    /** No includes means all files; an exclude wins over an include. */
    @Override
    public boolean accept(File file) {
        String path = normalize(FileUtils.getRelativeFileName(base, file));
        for (String exclude : excludes) {
            if (SelectorUtils.matchPath(exclude, path)) {
                return false;
            }
        }
        if (includes.isEmpty()) {
            return true;
        }
        for (String include : includes) {
            if (SelectorUtils.matchPath(include, path)) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String path) {
        String result = path.replace('\\', '/');
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        return result;
    }
}
