/*
 * Stand-in replacement for the maker's library class com.torrotix.commons.util.FileFilterToRegex,
 * which cannot be had. Turns an Ant-style pattern into a regular expression over '/'-separated
 * paths: "**" spans directories, "*" and "?" stay inside one name, '\' counts as '/'.
 */
package com.torrotix.commons.util;

import java.util.regex.Pattern;

public final class FileFilterToRegex {

    private FileFilterToRegex() {
    }

    public static Pattern convert(String antGlob) {
        String glob = antGlob.replace('\\', '/');
        if (glob.endsWith("/")) {
            glob += "**";
        }
        StringBuilder regex = new StringBuilder();
        int i = 0;
        while (i < glob.length()) {
            char c = glob.charAt(i);
            if (glob.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                i += 3;
                continue;
            }
            if (glob.startsWith("**", i)) {
                regex.append(".*");
                i += 2;
                continue;
            }
            if (c == '*') {
                regex.append("[^/]*");
            }
            else if (c == '?') {
                regex.append("[^/]");
            }
            else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
            i++;
        }
        return Pattern.compile(regex.toString());
    }
}
