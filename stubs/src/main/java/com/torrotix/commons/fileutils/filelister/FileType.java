/*
 * Stand-in replacement for the maker's library type
 * com.torrotix.commons.fileutils.filelister.FileType, which cannot be had.
 */
package com.torrotix.commons.fileutils.filelister;

public enum FileType {
    REGULAR, DIRECTORY, SYMLINK
}
