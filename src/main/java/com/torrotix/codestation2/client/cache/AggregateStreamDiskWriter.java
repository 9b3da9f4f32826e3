/*
 * Unpacks an aggregate stream onto disk under each target directory named by a WriteContext. With
 * a reader and exactly one target, items are written straight from the reader; otherwise the
 * stream is first spooled to a file and replayed once per target through a fresh
 * AggregateStreamReader. Each item's path is resolved under the target, its parent directories are
 * created and recorded as output paths, and it is written according to its type. Directory
 * metadata is applied after all items are written. The Unix and Chmod helpers are static, created
 * lazily and shared by all instances.
 */
package com.torrotix.codestation2.client.cache;

import com.torrotix.codestation2.client.transfer.Chmod;
import com.torrotix.codestation2.client.transfer.ChmodUnix;
import com.torrotix.codestation2.client.util.Digest;
import com.torrotix.codestation2.common.aggregate.AggregateInputStream;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.AggregateItemMeta;
import com.torrotix.codestation2.common.aggregate.AggregateStreamReader;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.Unix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AggregateStreamDiskWriter {
    static Unix unix;
    static Chmod chmod;
    File file;
    AggregateStreamReader reader;
    WriteContext ctx;
    File target;
    
    static synchronized Unix getUnix() {
        if (unix == null) {
            unix = new Unix();
        }
        return unix;
    }
    
    /**
     * Loads ChmodJava by reflection. Any failure, such as a missing class, an instantiation error
     * or a failed cast, is swallowed, and ChmodUnix over the shared Unix is used instead. The
     * choice is cached, so the lookup runs at most once per class load.
     */
    static synchronized Chmod getChmod() {
        if (chmod == null) {
            try {
                Class<?> chmodJavaClass = Class.forName("com.torrotix.codestation2.client.transfer.ChmodJava");
                chmod = (Chmod)chmodJavaClass.newInstance();
            } 
            catch (Exception swallow) {}
            
            if (chmod == null) {
                chmod = new ChmodUnix(getUnix());
            }
        }
        return chmod;
    }
    
    
    /**
     * The spool file gets a random UUID name inside tempDir and is written only when write() sees
     * more than one target.
     */
    public AggregateStreamDiskWriter(AggregateStreamReader reader, File tempDir, WriteContext ctx) {
        this.reader = reader;
        this.ctx = ctx;
        
        file = new File(tempDir, UUID.randomUUID().toString());
    }
    
    /**
     * Has no reader, so write() replays the aggregate stream already stored in this file for every
     * target.
     */
    public AggregateStreamDiskWriter(File file, WriteContext ctx) {
        this.file = file;
        this.ctx = ctx;
    }
    
    
    /**
     * A reader can be consumed only once. With a single target it is read directly; with any other
     * count, including zero, it is spooled so that it can be replayed per target.
     */
    public void write() throws IOException {
        if (reader != null) {
            if (ctx.getTargets().size() == 1) {
                target = ctx.getTargets().iterator().next();
                writeFromReader(reader);
            }
            else {
                reader.writeStreamTo(file);
                writeFromFile();
            }
        }
        else {
            writeFromFile();
        }
    }


    void writeFromFile() throws IOException {
        RandomAccessFile raFile = new RandomAccessFile(file, "r");
        try {
            for (File t : ctx.getTargets()) {
                target = t;
                Stream in = new Stream(raFile);
                // Each target gets its own reader over the same RandomAccessFile, filtered by the
                // context's filter.
                AggregateStreamReader reader = new AggregateStreamReader(in, ctx.getFilter());
                writeFromReader(reader);
                // Rewinds so the next target's reader starts at the beginning of the stream. This
                // works because Stream.close only detaches the wrapper and never closes raFile.
                raFile.seek(0); // reset
            }
        }
        finally {
            raFile.close();
        }
    }
    
    
    void writeFromReader(AggregateStreamReader reader) throws IOException {
        mkdirs(target, target, ctx);
        // Directory items are collected here so their metadata can be applied after their contents
        // are written; writing into a directory afterwards would change its modification time
        // again.
        List<AggregateItem> dirMeta = new ArrayList<AggregateItem>();
            
        AggregateInputStream in;
        while ((in = reader.read()) != null) {
            try {
                AggregateItem item = in.getItem();
                
                File path = resolve(target, item.getPath());
                // Parents are created for every item, because a file may arrive before its
                // directory entry.
                mkdirs(target, path.getParentFile(), ctx);
                
                switch (item.getType()) {
                case 1: // file
                    writeFile(path, in, ctx);
                    ctx.addOutputPath(target, path);
                    break;
                case 2: // directory
                    mkdirs(target, path, ctx);
                    dirMeta.add(item);
                    break;
                case 3: // symlink
                    if (ctx.isIncludeDirsAndSymlinks()) {
                        mksymlink(path, in);
                        ctx.addOutputPath(target, path);
                    }
                    break;
                default:
                    break;
                }
            }
            finally {
                // Closes each item's stream even when writing it fails.
                in.close();
            }
        }
        
        for (AggregateItem meta : dirMeta) {
            File path = resolve(target, meta.getPath());
            setMeta(path, meta, ctx);
        }
        
        if (ctx.isVerify()) {
            // Runs only after every item has been consumed, so the whole stream has been read.
            reader.verify();
        }
    }
    
    
    /**
     * Records as output paths of the target each directory that IO.mkdirs places in the list. A
     * null dir, such as the parent of a root path, is skipped.
     */
    void mkdirs(File target, File dir, WriteContext ctx) throws IOException {
        if (dir != null) {
            List<File> dirs = new ArrayList<File>();
            IO.mkdirs(dir, dirs);
            for (File d : dirs) {
                ctx.addOutputPath(target, d);
            }
        }
    }
    
    
    /**
     * Deserializes one AggregateItemMeta, with its STREAM_FILTER limiting the classes allowed.
     * ClassNotFoundException is rethrown as an IOException.
     */
    AggregateItemMeta readMeta(InputStream in) throws IOException {
        try {
            ObjectInputStream oin = new ObjectInputStream(in);
            oin.setObjectInputFilter(AggregateItemMeta.STREAM_FILTER);
            return (AggregateItemMeta)oin.readObject();
        } 
        catch (ClassNotFoundException e) {
            throw (IOException)new IOException("invalid meta class").initCause(e);
        }
    }


    /**
     * Normalises separators, collapses repeated slashes and drops one leading slash, so absolute
     * paths land under base. It then rejects any path whose running depth goes below zero.
     * Example: "a\..\b//c" becomes "a/../b/c", with depth 1,0,1,2, so it is accepted. "../x"
     * reaches -1 at once and throws.
     */
    File resolve(File base, String path) {
        path = path.replace('\\', '/');
        path = path.replaceAll("/+", "/");
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        int depth = 0;
        for (String part : path.split("/")) {
            if (part.equals("..")) {
                if (--depth < 0) {
                    throw new IllegalArgumentException("Path outside of target directory: " + path);
                }
            }
            else if (part.length() > 0 && !part.equals(".")) {
                depth++;
            }
        }
        path = path.replace('/', File.separatorChar);
        return new File(base, path);
    }


    /**
     * When verification is on and the item carries a hash, the copy is read through a
     * DigestInputStream. The hash is therefore computed while the data is written, and compared
     * only after the file is complete on disk.
     */
    void writeFile(File file, AggregateInputStream in, WriteContext ctx) throws IOException {
        byte[] hashBytes = null;
        MessageDigest digester = null;

        InputStream stream = in;
        AggregateItem item = in.getItem();
        
        if (ctx.isVerify()) {
            String hash = item.getHash();
            if (hash != null) {
                Digest dig = new Digest(hash);
                hashBytes = dig.getData();
            
                String alg = dig.getAlgorithm();
                try {
                    digester = MessageDigest.getInstance(alg);
                }
                catch (NoSuchAlgorithmException e) {
                    // The original NoSuchAlgorithmException is not attached as the cause.
                    throw new IOException("Unknown hash algorithm: " + alg);
                }
            
                stream = new DigestInputStream(stream, digester);
            }
        }
        
        IO.copy(stream, file);
        
        if (digester != null) {
            if (!Arrays.equals(hashBytes, digester.digest())) {
                throw new IOException("Verification failed for " + file);
            }
        }
        
        setMeta(file, item, ctx);
    }


    /**
     * A time of 0, whether stored or forced because timestamps are not preserved, leaves the
     * modification time untouched. On non-Unix systems only the time is applied.
     */
    void setMeta(File path, AggregateItem meta, WriteContext ctx) throws IOException {
        long time = meta.getLastModified();
        if (!ctx.isPreserveTimeStamps()) {
            time = 0;
        }
        if (time != 0) {
            path.setLastModified(time);
        }

        Unix unix = getUnix();
        if (unix.isUnix()) {
            Integer mode = meta.getUnixMode();
            String user = meta.getUnixUser();
            String group = meta.getUnixGroup();

            if (!ctx.isIncludePermissions()) {
                mode = null;
            }
            // The owner is changed only when running as root. Otherwise the user is dropped and at
            // most the group is changed.
            if (!ctx.isIncludeOwner() || !unix.isRoot()) {
                user = null;
            }
            if (!ctx.isIncludeGroup()) {
                group = null;
            }

            if (mode != null) {
                getChmod().chmod(path, mode.intValue());
            }
            
            // When both are kept, a single chown sets user and group together.
            if (user != null && group != null) {
                unix.chown(path, user, group);
            }
            else if (user != null) {
                unix.chown(path, user);
            }
            else if (group != null) {
                unix.chgrp(path, group);
            }
        }
    }


    void mksymlink(File path, AggregateInputStream in) throws IOException {
        Unix unix = getUnix();
        if (unix.isUnix()) {
            // The item's content is the link target, decoded as UTF-8. On non-Unix systems nothing
            // is created.
            String target = new String(IO.read(in), "UTF-8");
            unix.mksymlink(path, target);
        }
    }


    /**
     * Lets a reader consume the shared RandomAccessFile without closing it. close() only drops the
     * reference, and any read after that throws. Reads start from the file's current position,
     * which is why writeFromFile seeks back to 0 between targets.
     */
    class Stream extends InputStream {
        RandomAccessFile file;
        
        Stream(RandomAccessFile file) {
            this.file = file;
        }
        
        
        @Override
        public int read() throws IOException {
            if (file == null) {
                throw new IOException("stream closed");
            }
            return file.read();
        }
        
        
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (file == null) {
                throw new IOException("stream closed");
            }
            return file.read(b, off, len);
        }
        
        
        @Override
        public void close() throws IOException {
            file = null;
        }
    }
}
