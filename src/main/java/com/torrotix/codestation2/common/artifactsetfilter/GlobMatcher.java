/*
 * Compiles a glob pattern, in which '*' stands for any run of characters and '?' for exactly one,
 * into a regular expression and tests whole strings against it. regexToGlob walks the glob with
 * indexOfGlobChar, quoting literal text and translating each wildcard. create then compiles the
 * result into the stored Pattern.
 */
package com.torrotix.codestation2.common.artifactsetfilter;

import java.util.regex.Pattern;

class GlobMatcher {
    //**************************************************************************
    // Constants
    //**************************************************************************

    public static GlobMatcher create(String glob) {
        if (glob == null) {
            throw new NullPointerException();
        }

        // The regex is compiled once here, and every later matches call reuses it.
        return new GlobMatcher(Pattern.compile(regexToGlob(glob)));
    }

    static String regexToGlob(String glob) {
        StringBuilder builder = new StringBuilder();
        int start = 0;
        int end;

        // Each pass quotes the literal text before the next wildcard, then emits that wildcard's
        // regex. For lib-?.jar this builds \Qlib-\E, then ., then \Q.jar\E.
        while ((end = indexOfGlobChar(glob, start)) != -1) {
            if (end - start > 0) {
                builder.append(Pattern.quote(glob.substring(start, end)));
            }

            // determine the glob quantifier
            char c = glob.charAt(end);
            if (c == '*') {
                builder.append(".*");
            }
            else if (c == '?') {
                builder.append(".");
            }
            else {
                // indexOfGlobChar stops only at '*' or '?', so this branch is reached only if the
                // two methods disagree about which characters are wildcards.
                throw new AssertionError("Unknown glob char '" + c + "'");
            }

            start = end + 1;
        }

        // Appends any literal text after the last wildcard. A glob with no wildcards becomes one
        // quoted literal that matches only itself.
        if (glob.length() - start > 0) {
            builder.append(Pattern.quote(glob.substring(start, glob.length())));
        }

        return builder.toString();
    }

    /**
     * Returns the index of the first '*' or '?' at or after offset, or -1 if there is none; a
     * negative offset is treated as 0.
     */
    static int indexOfGlobChar(String string, int offset) {
        if (offset < 0) {
            offset = 0;
        }

        for (int i = offset; i < string.length(); i++) {
            char c = string.charAt(i);

            if (c == '*' || c == '?') {
                return i;
            }
        }

        return -1;
    }


    //**************************************************************************
    // Instance
    //**************************************************************************

    private final Pattern regex;

    private GlobMatcher(Pattern regex) {
        if (regex == null) {
            throw new NullPointerException();
        }

        this.regex = regex;
    }

    /**
     * Does not affect any state of this object.
     */
    public boolean matches(String string) {
        if (string == null) {
            throw new NullPointerException();
        }

        // Matcher.matches requires the whole string to fit the pattern, so lib* accepts lib-core
        // but not mylib.
        return regex.matcher(string).matches();
    }
}
