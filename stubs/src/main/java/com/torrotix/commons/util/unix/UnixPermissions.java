/*
 * Stand-in replacement for the maker's library class
 * com.torrotix.commons.util.unix.UnixPermissions, which cannot be had: a mode with its owner and
 * group.
 */
package com.torrotix.commons.util.unix;

public class UnixPermissions {

    private final int mode;
    private final String user;
    private final String group;

    public UnixPermissions(int mode, String user, String group) {
        this.mode = mode;
        this.user = user;
        this.group = group;
    }

    public int getMode() {
        return mode;
    }

    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }

    @Override
    public String toString() {
        return Integer.toOctalString(mode) + " " + user + ":" + group;
    }
}
