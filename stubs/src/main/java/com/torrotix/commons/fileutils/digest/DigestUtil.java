/*
 * Stand-in replacement for the maker's library class
 * com.torrotix.commons.fileutils.digest.DigestUtil, which cannot be had.
 */
package com.torrotix.commons.fileutils.digest;

public final class DigestUtil {

    private DigestUtil() {
    }

    /** The name of the digest file that a set carries in its base directory. */
    public static String getDigestFileName() {
        return ".ahs.dig";
    }
}
