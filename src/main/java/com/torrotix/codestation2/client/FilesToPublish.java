package com.torrotix.codestation2.client;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.fileutils.filelister.TypedFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Structure representing files to publish. Holds two data structures:
 *
 * A List of TypedFiles to publish. Only regular files are counted in the size.
 *
 * A StringBuilder containing local (typed) file path + timestamp lines, counted as one
 * additional entry once it is non-empty.
 */
class FilesToPublish {
    private final List<TypedFile> typedFileList = new ArrayList<TypedFile>();

    private final StringBuilder timestampContent = new StringBuilder();

    /**
     * Counts regular files plus one entry for the timestamp content once it is non-empty.
     */
    int size = 0;

    void addTypedFile(TypedFile typedFile) {
        if (typedFile.type() == FileType.REGULAR) {
            size++;
        }
        typedFileList.add(typedFile);
    }

    /**
     * Returns the live list. Adding to it directly bypasses the size count.
     */
    List<TypedFile> getTypedFiles() {
        return typedFileList;
    }

    void addFileTimestamp(String path, long timestamp) {
        if (timestampContent.length() == 0) {
            // The timestamp content counts as one entry however many lines it holds, so only the
            // first append increments size.
            size++;
        }
        timestampContent.append(path).append(" ").append(timestamp).append("\n");
    }

    String getTimestampContent() {
        return timestampContent.toString();
    }

    int size() {
        return size;
    }

    /**
     * @return if both the file list and timestamp content are empty.
     */
    boolean isEmpty() {
        // This can be false while size() is 0, when only non-regular files such as directories or
        // symlinks were added.
        return (timestampContent.length() == 0) && (typedFileList.isEmpty());
    }
}
