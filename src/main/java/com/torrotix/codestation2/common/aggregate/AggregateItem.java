/*
 * Describes one stored item: its type and path, and where its bytes sit as a data file name,
 * offset and length, all fixed at construction, plus mutable metadata such as modification time,
 * hash and Unix mode, user and group. equals and hashCode use only the fixed fields, while
 * compareTo orders by data file and offset. Metadata moves in and out through AggregateItemMeta
 * via the meta constructor, updateFromMeta and getMeta. On deserialization an item with an invalid
 * path is replaced by a copy whose path went through Aggregate.unsafeSanitize.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

public class AggregateItem 
implements Comparable<AggregateItem>, Serializable
{
    private static final long serialVersionUID = 1L;

    final int type;

    final String path;
    
    final String dataFileName;
    final long offset;
    final long length;
    
    long lastModified;

    String hash;
    
    Integer unixMode;
    
    String unixUser;
    String unixGroup;
    
    /**
     * The path check is an assert, so it runs only when assertions are enabled; metadata is copied
     * from meta.
     */
    AggregateItem(AggregateItemMeta meta, String dataFileName, long offset, long length) {
        assert Aggregate.isPathValid(meta.path);
        
        this.type = meta.type;
        this.path = meta.path;
        this.dataFileName = dataFileName;
        this.offset = offset;
        this.length = length;
        
        updateFromMeta(meta);
    }
    
    /**
     * Leaves all metadata null or 0; readResolve fills it in afterwards.
     */
    AggregateItem(int type, String path, String dataFileName, long offset, long length) {
        assert Aggregate.isPathValid(path);
        
        this.type = type;
        this.path = path;
        this.dataFileName = dataFileName;
        this.offset = offset;
        this.length = length;
    }
    
    public int getType() {
        return type;
    }
    
    public String getPath() {
        return path;
    }
    
    public long getOffset() {
        return offset;
    }
    
    public long getLength() {
        return length;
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
    
    /**
     * Returns a new meta carrying type, path and metadata, but not the data location.
     */
    public AggregateItemMeta getMeta() {
        AggregateItemMeta meta = new AggregateItemMeta(type, path);
        
        meta.lastModified = lastModified;
        meta.hash = hash;
        
        meta.unixMode = unixMode;
        meta.unixUser = unixUser;
        meta.unixGroup = unixGroup;
        
        return meta;
    }
    
    /**
     * Metadata fields are left out, so two items differing only in hash or timestamps are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AggregateItem) {
            AggregateItem r = (AggregateItem) obj;
            return type == r.type
                && path.equals(r.path)
                && dataFileName.equals(r.dataFileName)
                && offset == r.offset
                && length == r.length;
        }
        else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        int hash = 13;
        hash = 31 * hash + type;
        hash = 31 * hash + path.hashCode();
        hash = 31 * hash + dataFileName.hashCode();
        // Longs are folded by xoring their high and low halves, as Long.hashCode does.
        hash = 31 * hash + (int) (offset ^ (offset >>> 32));
        hash = 31 * hash + (int) (length ^ (length >>> 32));
        return hash;
    }
    
    @Override
    public String toString() {
        return String.format(
                "FileItem{type=%s, path=%s, dataFileName=%s, offset=%d, length=%d}",
                Aggregate.typeToString(type),
                path,
                dataFileName,
                offset,
                length);
    }
    
    /**
     * A lastModified of 0 prints as "<undefined>", and unixMode is shown as four octal digits, so
     * 420 prints "0644".
     */
    public String toLongString() {
        String hash = "<undefined>";
        if (this.hash != null) {
            hash = this.hash;
        }
        
        String lastModified = "<undefined>";
        if (this.lastModified != 0) {
            lastModified = String.valueOf(this.lastModified);
        }
        
        String unixMode = "<undefined>";
        if (this.unixMode != null) {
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
                "  dataFileName=%s%n" +
                "  offset=%d%n" +
                "  length=%d%n" +
                "  lastModified=%s%n" +
                "  hash=%s%n" +
                "  unixMode=%s%n" +
                "  unixUser=%s%n" +
                "  unixGroup=%s%n" +
                "}",
                Aggregate.typeToString(type),
                path,
                dataFileName,
                offset,
                length,
                lastModified,
                hash,
                unixMode,
                unixUser,
                unixGroup);
    }
    
    /**
     * Ties on data file are broken by offset only, so two items at the same offset in the same
     * file compare as 0 even when their type, path or length differ and equals is false. Sorting
     * by this visits each data file's contents in file order.
     */
    public int compareTo(AggregateItem o) {
        int cmp = dataFileName.compareTo(o.dataFileName);
        
        if (cmp < 0) {
            return -1;
        }
        
        if (cmp > 0) {
            return 1;
        }
        
        if (offset < o.offset) {
            return -1;
        }
        
        if (offset > o.offset) {
            return 1;
        }
        
        return 0;
    }
    
    /**
     * Leading slashes are stripped and '/' turned into the platform separator, so "a/b" under base
     * becomes base/a/b on Unix and base\a\b on Windows.
     */
    public File toFile(File base) {
        String rel = path;
        rel = rel.replaceFirst("^/+", "");
        rel = rel.replace('/', File.separatorChar);
        return new File(base, rel);
    }
    
    String getDataFileName() {
        return dataFileName;
    }

    /**
     * Copies only metadata; type, path and location stay as constructed.
     */
    void updateFromMeta(AggregateItemMeta meta) {
        this.lastModified = meta.lastModified;
        this.hash = meta.hash;
        this.unixMode = meta.unixMode;
        this.unixUser = meta.unixUser;
        this.unixGroup = meta.unixGroup;
    }
    
    private void writeObject(ObjectOutputStream out)
    throws IOException {
        out.defaultWriteObject();
    }
    
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }
    
    /**
     * Valid paths keep the deserialized instance. Otherwise a new item is built around the
     * sanitized path, which may be a random "file-" name, and the metadata is copied over by hand
     * since that constructor leaves it unset.
     */
    private Object readResolve()
    throws ObjectStreamException {
        if (Aggregate.isPathValid(path)) {
            return this;
        }
        
        String p = Aggregate.unsafeSanitize(path);
        
        AggregateItem r = new AggregateItem(type, p, dataFileName, offset, length);
        
        r.lastModified = lastModified;
        r.hash = hash;
        r.unixMode = unixMode;
        r.unixUser = unixUser;
        r.unixGroup = unixGroup;
        
        return r;
    }
}
