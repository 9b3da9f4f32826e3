/*
 * Stand-in replacement for the maker's library class com.torrotix.commons.util.unix.Unix, which
 * cannot be had. File modes, owners, groups and symlinks through java.nio.file.
 */
package com.torrotix.commons.util.unix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.EnumSet;
import java.util.Set;

public class Unix {

    public enum LinkType { SYMBOLIC }

    public boolean isUnix() {
        return File.separatorChar == '/';
    }

    public boolean isRoot() {
        return "root".equals(System.getProperty("user.name"));
    }

    public void chmod(File file, int mode) throws IOException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (PosixFilePermission permission : PosixFilePermission.values()) {
            if ((mode & (0400 >> permission.ordinal())) != 0) {
                permissions.add(permission);
            }
        }
        Files.setPosixFilePermissions(file.toPath(), permissions);
    }

    public void chown(File file, String user) throws IOException {
        view(file).setOwner(lookup(file).lookupPrincipalByName(user));
    }

    public void chgrp(File file, String group) throws IOException {
        view(file).setGroup(lookup(file).lookupPrincipalByGroupName(group));
    }

    public void chown(File file, String user, String group) throws IOException {
        chown(file, user);
        chgrp(file, group);
    }

    public void mksymlink(File link, String target) throws IOException {
        Files.createSymbolicLink(link.toPath(), Paths.get(target));
    }

    public void ln(LinkType type, String target, String linkPath) throws IOException {
        mksymlink(new File(linkPath), target);
    }

    private static PosixFileAttributeView view(File file) {
        return Files.getFileAttributeView(file.toPath(), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
    }

    private static UserPrincipalLookupService lookup(File file) {
        Path path = file.toPath();
        return path.getFileSystem().getUserPrincipalLookupService();
    }
}
