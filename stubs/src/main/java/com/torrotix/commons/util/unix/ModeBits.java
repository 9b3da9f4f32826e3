/*
 * Stand-in replacement for the maker's library class com.torrotix.commons.util.unix.ModeBits,
 * which cannot be had: tests of the standard octal mode bits.
 */
package com.torrotix.commons.util.unix;

public final class ModeBits {

    private ModeBits() {
    }

    public static boolean isUserReadable(int mode) { return (mode & 0400) != 0; }
    public static boolean isUserWritable(int mode) { return (mode & 0200) != 0; }
    public static boolean isUserExecutable(int mode) { return (mode & 0100) != 0; }
    public static boolean isGroupReadable(int mode) { return (mode & 040) != 0; }
    public static boolean isGroupWritable(int mode) { return (mode & 020) != 0; }
    public static boolean isGroupExecutable(int mode) { return (mode & 010) != 0; }
    public static boolean isOtherReadable(int mode) { return (mode & 04) != 0; }
    public static boolean isOtherWritable(int mode) { return (mode & 02) != 0; }
    public static boolean isOtherExecutable(int mode) { return (mode & 01) != 0; }
}
