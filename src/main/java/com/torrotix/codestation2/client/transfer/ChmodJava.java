/*
 * Applies a numeric Unix mode through java.io.File's setters, which only tell the owner apart from
 * everyone. Each permission is set twice: first for all users from the group and other bits, then
 * for the owner alone.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.commons.util.unix.ModeBits;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;

public class ChmodJava implements Chmod {
    
    public void chmod(File file, int mode) throws IOException {
        setExecutable(file, 
                ModeBits.isGroupExecutable(mode) 
                || ModeBits.isOtherExecutable(mode), false);
        // Runs after the all-users call because that call also changes the owner's bit, which this
        // one then overrides.
        setExecutable(file, ModeBits.isUserExecutable(mode), true);
        setReadable(file, 
                ModeBits.isGroupReadable(mode) 
                || ModeBits.isOtherReadable(mode), false);
        setReadable(file, ModeBits.isUserReadable(mode), true);
        // For mode 0640 this clears writing for everyone, then the next call grants it back to the
        // owner.
        setWritable(file, 
                ModeBits.isGroupWritable(mode) 
                || ModeBits.isOtherWritable(mode), false);
        setWritable(file, ModeBits.isUserWritable(mode), true);
    }

    public void chmod(File file, UnixPermissions perms) throws IOException {
        chmod(file, perms.getMode());
    }

    void setExecutable(File f, boolean executable, boolean ownerOnly) 
    throws IOException {
        // A false return becomes an IOException, and calls already made in chmod stay applied.
        if (!f.setExecutable(executable, ownerOnly)) {
            throw new IOException("Can't set executable");
        }
    }

    void setReadable(File f, boolean readable, boolean ownerOnly) 
    throws IOException {
        if (!f.setReadable(readable, ownerOnly)) {
            throw new IOException("Can't set readable");
        }
    }

    void setWritable(File f, boolean writable, boolean ownerOnly) 
    throws IOException {
        if (!f.setWritable(writable, ownerOnly)) {
            throw new IOException("Can't set writable");
        }
    }
}
