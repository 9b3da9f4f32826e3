/*
 * Passes the integer mode unchanged to the Unix object given at construction, which makes the
 * permission change for both methods.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.commons.util.unix.Unix;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;

public class ChmodUnix implements Chmod {
    
    private final Unix unix;
    
    public ChmodUnix(Unix unix) {
        this.unix = unix;
    }

    public void chmod(File file, UnixPermissions perms) throws IOException {
        unix.chmod(file, perms.getMode());
    }

    public void chmod(File file, int mode) throws IOException {
        unix.chmod(file, mode);
    }
}
