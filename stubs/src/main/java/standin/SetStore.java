/*
 * Part of the stand-in for the artifact repository server, which cannot be had here (see
 * StandInServer). Keeps uploaded artifact sets as plain files under sets/<build life id>/<set>/,
 * with the timestamps and the special file info the client sent beside them, and writes a set
 * back as the aggregate stream the client reads.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.torrotix.codestation2.client.filemetadata.FileMetadataReader;
import com.torrotix.codestation2.client.filemetadata.FileMetadataWriter;
import com.torrotix.codestation2.client.util.Digest;
import com.torrotix.codestation2.common.CodestationConstants;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateItemMeta;
import com.torrotix.codestation2.common.aggregate.AggregateStreamWriter;
import com.torrotix.codestation2.common.aggregate.PathFilter;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.unix.UnixPermissions;

class SetStore {

    static final String TIMESTAMPS = CodestationConstants.FILE_TIMESTAMP_INFO_FILE_NAME;
    static final String SPECIAL = CodestationConstants.SPECIAL_FILE_INFO_FILE_NAME;

    private final File root;

    SetStore(File root) {
        this.root = root;
    }

    File dir(long lifeId, String setName) {
        return new File(new File(root, String.valueOf(lifeId)), setName);
    }

    /** When the set was last uploaded to, or 0 for a set that never was. */
    long lastModified(long lifeId, String setName) {
        File dir = dir(lifeId, setName);
        return dir.isDirectory() ? dir.lastModified() : 0;
    }

    synchronized void storeFile(long lifeId, String setName, String path, InputStream in) throws IOException {
        File file = new File(dir(lifeId, setName), Aggregate.sanitizePath(path));
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Adds the "path millis" lines of one upload batch to those already kept. */
    synchronized void storeTimestamps(long lifeId, String setName, String lines) throws IOException {
        Map<String, String> times = timestamps(lifeId, setName);
        addTimestamps(times, Arrays.asList(lines.split("\n")));
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : times.entrySet()) {
            text.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
        }
        File file = new File(dir(lifeId, setName), TIMESTAMPS);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Adds the entries of one upload batch's special file info to those already kept. */
    synchronized void storeSpecial(long lifeId, String setName, InputStream in) throws IOException {
        Map<String, TypedFile> entries = special(lifeId, setName);
        addSpecial(entries, in);
        File file = new File(dir(lifeId, setName), SPECIAL);
        file.getParentFile().mkdirs();
        FileMetadataWriter writer = new FileMetadataWriter(new FileOutputStream(file));
        try {
            for (TypedFile entry : entries.values()) {
                writer.addEntry(entry);
            }
        }
        finally {
            writer.close();
        }
    }

    /** The names of the sets uploaded to a build life. */
    String[] setNames(long lifeId) {
        String[] names = new File(root, String.valueOf(lifeId)).list();
        return names == null ? new String[0] : names;
    }

    void touch(long lifeId, String setName) {
        dir(lifeId, setName).setLastModified(System.currentTimeMillis());
    }

    private Map<String, String> timestamps(long lifeId, String setName) throws IOException {
        Map<String, String> result = new TreeMap<>();
        File file = new File(dir(lifeId, setName), TIMESTAMPS);
        if (file.isFile()) {
            addTimestamps(result, Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        }
        return result;
    }

    /** Adds "path millis" lines; the path is what comes before the last space. */
    private static void addTimestamps(Map<String, String> times, Iterable<String> lines) {
        for (String line : lines) {
            int space = line.lastIndexOf(' ');
            if (space > 0) {
                times.put(Aggregate.sanitizePath(line.substring(0, space)), line.substring(space + 1).trim());
            }
        }
    }

    /** Adds the entries of special file info, by path; closes the stream. */
    private static void addSpecial(Map<String, TypedFile> entries, InputStream in) throws IOException {
        FileMetadataReader reader = new FileMetadataReader(in);
        try {
            while (reader.moveNext()) {
                entries.put(Aggregate.sanitizePath(reader.current().path()), reader.current());
            }
        }
        finally {
            reader.close();
        }
    }

    private Map<String, TypedFile> special(long lifeId, String setName) throws IOException {
        Map<String, TypedFile> result = new TreeMap<>();
        File file = new File(dir(lifeId, setName), SPECIAL);
        if (file.isFile()) {
            addSpecial(result, new FileInputStream(file));
        }
        return result;
    }

    /** The items of a set that pass the filter, directories first; null when it holds none. */
    synchronized Map<AggregateItemMeta, File> items(long lifeId, String setName, PathFilter filter) throws IOException {
        File dir = dir(lifeId, setName);
        Map<String, String> times = timestamps(lifeId, setName);
        Map<String, TypedFile> special = special(lifeId, setName);
        Map<String, AggregateItemMeta> dirs = new TreeMap<>();
        Map<String, AggregateItemMeta> others = new TreeMap<>();
        Map<AggregateItemMeta, File> data = new HashMap<>();
        for (String path : times.keySet()) {
            File file = new File(dir, path);
            if (file.isDirectory()) {
                dirs.put(path, meta(Aggregate.DIR, path, times, special));
            }
        }
        for (TypedFile entry : special.values()) {
            if (entry.type() == FileType.DIRECTORY) {
                dirs.put(entry.path(), meta(Aggregate.DIR, entry.path(), times, special));
            }
            else if (entry.type() == FileType.SYMLINK) {
                others.put(entry.path(), meta(Aggregate.SYMLINK, entry.path(), times, special));
            }
        }
        if (dir.isDirectory()) {
            for (File file : Files.walk(dir.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
                String path = dir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                // The special file info goes along as a file, for a client that copies the set
                // out of its cache; the timestamps are in the items' metadata.
                if (!path.equals(TIMESTAMPS)) {
                    AggregateItemMeta meta = meta(Aggregate.FILE, path, times, special);
                    meta.setHash(hash(file));
                    others.put(path, meta);
                    data.put(meta, file);
                }
            }
        }
        Map<AggregateItemMeta, File> result = new LinkedHashMap<>();
        for (Map<String, AggregateItemMeta> group : Arrays.asList(dirs, others)) {
            for (AggregateItemMeta meta : group.values()) {
                if (filter.accept(meta.getPath())) {
                    result.put(meta, data.get(meta));
                }
            }
        }
        return data.isEmpty() && special.isEmpty() ? null : result;
    }

    /** Writes the items as an aggregate stream with a SHA-1 stream hash. */
    void write(Map<AggregateItemMeta, File> items, long lifeId, String setName, OutputStream out) throws IOException {
        Map<String, TypedFile> special = special(lifeId, setName);
        AggregateStreamWriter writer = new AggregateStreamWriter(out, "SHA-1");
        try {
            for (Map.Entry<AggregateItemMeta, File> item : items.entrySet()) {
                AggregateItemMeta meta = item.getKey();
                writer.writeObjectSection(2, meta);
                if (meta.getType() == Aggregate.FILE) {
                    try (InputStream in = new FileInputStream(item.getValue())) {
                        writer.writeSection(3, item.getValue().length(), in);
                    }
                }
                else {
                    String target = meta.getType() == Aggregate.SYMLINK ? special.get(meta.getPath()).linkPath() : "";
                    byte[] bytes = target.getBytes(StandardCharsets.UTF_8);
                    writer.writeSection(3, bytes.length, new ByteArrayInputStream(bytes));
                }
            }
        }
        finally {
            writer.close();
        }
    }

    private static AggregateItemMeta meta(int type, String path, Map<String, String> times, Map<String, TypedFile> special) {
        AggregateItemMeta meta = new AggregateItemMeta(type, path);
        if (times.containsKey(path)) {
            meta.setLastModified(Long.parseLong(times.get(path)));
        }
        TypedFile entry = special.get(path);
        UnixPermissions permissions = entry == null ? null : entry.permissionView(UnixPermissions.class);
        if (permissions != null) {
            meta.setUnixMode(permissions.getMode());
            meta.setUnixUser(permissions.getUser());
            meta.setUnixGroup(permissions.getGroup());
        }
        return meta;
    }

    private static String hash(File file) throws IOException {
        try {
            return Digest.digest(file, MessageDigest.getInstance("SHA-1")).toString();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
