/*
 * Sets a file's Unix permission bits, either from a permissions object or from a raw integer mode.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;

public interface Chmod {
    
    void chmod(File file, UnixPermissions perms) throws IOException;

    void chmod(File file, int mode) throws IOException;
}
