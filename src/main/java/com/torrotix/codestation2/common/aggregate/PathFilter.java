package com.torrotix.codestation2.common.aggregate;

import com.torrotix.commons.util.FileFilterToRegex;

import java.util.regex.Pattern;

public class PathFilter {
    Pattern[] includes;
    Pattern[] excludes;
    boolean stripLeadingSlashInAccept;

    public static PathFilter compile(String[] includes, String[] excludes, boolean stripLeadingSlashInAccept) {
        PathFilter result = new PathFilter(null, null, stripLeadingSlashInAccept);
        boolean includesAll = false;
        if (includes != null) {
            for (String inc: includes) {
                if (inc.equals("**/*")) {
                    includesAll = true;
                    break;
                }
            }
        }
        // treat empty lists as null and optimize out **/*
        if (includes != null && (includes.length == 0 || includesAll)) {
            includes = null;
        }
        if (excludes != null && excludes.length == 0) {
            excludes = null;
        }
        if (includes != null) {
            result.includes = new Pattern[includes.length];
            for (int i=0; i<includes.length; ++i) {
                result.includes[i] = FileFilterToRegex.convert(includes[i]);
            }
        }
        if (excludes != null) {
            result.excludes = new Pattern[excludes.length];
            for (int i=0; i<excludes.length; ++i) {
                result.excludes[i] = FileFilterToRegex.convert(excludes[i]);
            }
        }
        return result;
    }

    public PathFilter(Pattern[] includes, Pattern[] excludes, boolean stripLeadingSlashInAccept) {
        this.includes = includes;
        this.excludes = excludes;
        this.stripLeadingSlashInAccept = stripLeadingSlashInAccept;
    }

    public boolean isAcceptAll() {
        return includes == null && excludes == null;
    }
    public boolean accept(String path) {
        // With stripping on, "/a/b.txt" is tested as "a/b.txt", so the patterns can be written
        // without a leading slash.
        if (stripLeadingSlashInAccept && path.startsWith("/")) {
            path = path.substring(1);
        }
        boolean accept = false;
        if (includes != null) {
            for (Pattern inc: includes) {
                // matches() has to cover the whole path, not just find a match somewhere inside
                // it.
                if (inc.matcher(path).matches()) {
                    accept = true;
                    break;
                }
            }
        }
        else {
            accept = true;
        }

        // An exclude match always wins over an include match.
        if (accept && excludes != null) {
            for (Pattern exc: excludes) {
                if (exc.matcher(path).matches()) {
                    accept = false;
                    break;
                }
            }
        }
        return accept;
    }
}
