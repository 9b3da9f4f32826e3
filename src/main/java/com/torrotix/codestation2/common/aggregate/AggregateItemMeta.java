/*
 * Holds an item's identity (type and path) plus optional attributes, and renders them as short or
 * long text. The constructor passes the path through Aggregate.sanitizePath and then isPathValid,
 * so every constructed instance carries a valid path. Deserialization reads the fields by default,
 * then readResolve checks the path again and rebuilds the object through the constructor when it
 * is invalid.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Metadata for an item to write. The constructor sanitizes and validates the path, and equals and
 * hashCode use only type and path.
 */
public class AggregateItemMeta 
implements Serializable
{
    /**
     * Fixed so that changing the class does not make earlier serialized metas fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A serialized meta holds only these classes; a stream naming any other class is refused.
     */
    public static final ObjectInputFilter STREAM_FILTER = ObjectInputFilter.Config.createFilter(
            AggregateItemMeta.class.getName() + ";java.lang.Integer;java.lang.Number;!*");

    /**
     * Type and path are the identity used by equals and hashCode, and being final they cannot
     * change while a meta sits in a hash set or map. Type is not checked against FILE, DIR or
     * SYMLINK; any other int prints as "<unknown>".
     */
    final int type;
    final String path;
    
    /**
     * Optional attributes, unset when null (or 0 for lastModified). They take no part in equality,
     * so two metas differing only here are equal.
     */
    long lastModified;
    String hash;
    Integer unixMode;
    String unixUser;
    String unixGroup;
    
    public AggregateItemMeta(int type, String path) {
        // Sanitizing first lets "a\\b" and "/a//b/" through as "a/b". Null, empty or
        // separator-only paths throw here, and dot segments are rejected below.
        path = Aggregate.sanitizePath(path);
        
        // After sanitizing, only dot segments can fail here, so "a/../b" or "./a" throws.
        if (!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException(
                    "invalid path: " + path);
        }
        
        this.type = type;
        this.path = path;
    }
    
    public int getType() {
        return type;
    }
    
    public String getPath() {
        return path;
    }
    
    public String getHash() {
        return hash;
    }
    
    public void setHash(String hash) {
        this.hash = hash;
    }
    
    public long getLastModified() {
        return lastModified;
    }
    
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
    
    public Integer getUnixMode() {
        return unixMode;
    }
    
    public void setUnixMode(Integer unixMode) {
        this.unixMode = unixMode;
    }
    
    public String getUnixUser() {
        return unixUser;
    }
    
    public void setUnixUser(String unixUser) {
        this.unixUser = unixUser;
    }
    
    public String getUnixGroup() {
        return unixGroup;
    }
    
    public void setUnixGroup(String unixGroup) {
        this.unixGroup = unixGroup;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false rather than throwing.
        if (obj instanceof AggregateItemMeta) {
            AggregateItemMeta r = (AggregateItemMeta) obj;
            return type == r.type
                && path.equals(r.path);
        }
        else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // For a FILE (type 1) this gives 31 * 13 + 1 = 404, then 31 * 404 + path.hashCode(), which
        // is 12524 plus the path hash, wrapping on int overflow.
        int hash = 13;
        hash = 31 * hash + type;
        hash = 31 * hash + path.hashCode();
        return hash;
    }
    
    @Override
    public String toString() {
        return String.format(
                "FileItem{type=%s, path=%s}",
                Aggregate.typeToString(type),
                path);
    }
    
    public String toLongString() {
        String hash = "<undefined>";
        if (this.hash != null) {
            hash = this.hash;
        }
        
        String lastModified = "<undefined>";
        // A lastModified of 0 is treated as unset.
        if (this.lastModified != 0) {
            lastModified = String.valueOf(this.lastModified);
        }
        
        String unixMode = "<undefined>";
        if (this.unixMode != null) {
            // Prints the mode in octal padded to four digits, so 420 becomes "0644".
            unixMode = String.format("%04o", this.unixMode);
        }
        
        String unixUser = "<undefined>";
        if (this.unixUser != null) {
            unixUser = this.unixUser;
        }
        
        String unixGroup = "<undefined>";
        if (this.unixGroup != null) {
            unixGroup = this.unixGroup;
        }
        
        return String.format(
                "FileItem{%n" +
                "  type=%s%n" +
                "  path=%s%n" +
                "  lastModified=%s%n" +
                "  hash=%s%n" +
                "  unixMode=%s%n" +
                "  unixUser=%s%n" +
                "  unixGroup=%s%n" +
                "}",
                Aggregate.typeToString(type),
                path,
                lastModified,
                hash,
                unixMode,
                unixUser,
                unixGroup);
    }
    
    private void writeObject(ObjectOutputStream out)
    throws IOException {
        // Default handling only; the path is checked later in readResolve, once every field has
        // been read.
        out.defaultWriteObject();
    }
    
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }
    
    /**
     * Deserialization skips the constructor's check, so an invalid path is repaired here. The
     * unsafeSanitize result is valid, so the constructor accepts it.
     */
    private Object readResolve()
    throws ObjectStreamException {
        if (Aggregate.isPathValid(path)) {
            return this;
        }
        
        String p = Aggregate.unsafeSanitize(path);
        
        // The rebuilt object replaces the deserialized one, so callers never receive the invalid
        // path.
        AggregateItemMeta r = new AggregateItemMeta(type, p);
        
        // The constructor sets only type and path, so the optional attributes are copied over by
        // hand.
        r.lastModified = lastModified;
        r.hash = hash;
        r.unixMode = unixMode;
        r.unixUser = unixUser;
        r.unixGroup = unixGroup;
        
        return r;
    }
}
