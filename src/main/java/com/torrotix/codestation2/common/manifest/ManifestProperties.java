package com.torrotix.codestation2.common.manifest;

import com.google.gson.Gson;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;
import org.apache.commons.lang.ObjectUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * A manifest of an artifact set download.
 */
public class ManifestProperties implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * One map per tracked file, with the keys file_name, size, hash and last_modified.
     */
    private List<Map<String, String>> files;
    private File baseDir;
    private File manifestFile;
    
    /**
     * Orders entries by file_name only, so store() treats entries with equal names as duplicates.
     * It is Serializable because this Serializable class holds it in a field.
     */
    private static class ManifestComparator
    implements Comparator<Map<String, String>>, Serializable {
        private static final long serialVersionUID = -9158716906470111200L;

        public int compare(Map<String, String> mapOne, Map<String, String> mapTwo) {
            return ObjectUtils.compare(mapOne.get("file_name"), mapTwo.get("file_name"));
        }
    }

    private Comparator<Map<String, String>> manifestComparator = new ManifestComparator();

    /**
     * The manifest's parent directory becomes baseDir, where store() writes its temporary file.
     */
    public ManifestProperties(File manifestFile) throws IOException {
        this.manifestFile = manifestFile;
        this.baseDir = manifestFile.getParentFile();
        
        readProperties();
    }

    public ManifestProperties(File manifestFile, File baseDir) throws IOException {
        this.manifestFile = manifestFile;
        this.baseDir = baseDir;
        
        readProperties();
    }

    public int length() {
        return this.files.size();
    }

    private void readProperties() throws IOException {
        // A missing manifest, or a path that is a directory, starts an empty list instead of
        // failing.
        if (manifestFile.exists() && manifestFile.isFile()) {
            Gson gson = new Gson();
            ManifestFormatter mf = gson.fromJson(IO.readTextFile(manifestFile),
                    ManifestFormatter.class);

            this.files = mf.getFiles();
        }
        else {
            files = new ArrayList<Map<String, String>>();
        }
    }

    public void store() throws IOException {
        if (manifestFile == null) {
            throw new IllegalStateException("manifest file not set");
        }
        
        // The sort is stable, so equal file_names keep their insertion order and the dedupe keeps
        // the last one added. E.g. [a(old), b, a(new)] sorts to [a(old), a(new), b] and is stored
        // as [a(new), b].
        Collections.sort(files, manifestComparator);
        removeSortedDupesFavorLater(files, manifestComparator);

        Map<String, Object> manifestMap = new HashMap<String, Object>();
        manifestMap.put("files", this.files);
        Gson gson = new Gson();

        String json = gson.toJson(manifestMap);

        // Writes a hidden sibling in baseDir first and then moves it over the manifest. A failed
        // write therefore leaves the existing manifest untouched.
        File updatedManifestFile = new File(baseDir, "." + manifestFile.getName() + ".new");
        
        try {
            FileUtils.writeInputToFile(new ByteArrayInputStream(json.getBytes()), updatedManifestFile);
            IO.move(updatedManifestFile, manifestFile);
        }
        finally {
            // Removes the temporary file when the write or the move throws.
            IO.delete(updatedManifestFile);
        }
    }

    /**
     * Removes entries that are duplicates according to
     * the comparator and favors the later element over
     * the earlier element.
     * It assumes the list is sorted.
     * 
     * @param list  A sorted list to remove entries from.
     * @param comp  The comparator to compare entries
     */
    protected <T> void removeSortedDupesFavorLater(List<? extends T> list, Comparator<T> comp) {
        // Walks from the end, so nextEntry is always the last kept entry of the current run of
        // equal elements.
        T nextEntry = null;
        ListIterator<? extends T> itr = list.listIterator(list.size());
        while (itr.hasPrevious()) {
            final T entry = itr.previous();
            if (nextEntry == null) {
                nextEntry = entry;
                continue;
            }
            else if (comp.compare(nextEntry, entry) == 0) {
                // Drops the earlier of two equal entries and keeps nextEntry, the later one.
                itr.remove();
            }
            else {
                nextEntry = entry;
            }
        }
    }

    /**
     * Adds a file for tracking.
     * 
     * @param fileToAdd The map of a file's data to add to the list (i.e. file_name,
     *      size, hash, last_modified).
     */
    public void addFile(Map<String, String> fileToAdd) {
        files.add(fileToAdd);
    }

    /**
     * Adds a file for tracking.
     * 
     * @param file_name The artifact's cached name
     * @param size The artifact's size
     * @param hash The artifact's hash
     * @param lastModified The last time the artifact was modified
     */
    public void addFile(String file_name,
            String size, String hash,
            String lastModified) {

        Map<String, String> tempInfo = new HashMap<String, String>();
        tempInfo.put("file_name", file_name);
        tempInfo.put("size", size);
        tempInfo.put("hash", hash);
        tempInfo.put("last_modified", lastModified);
        
        addFile(tempInfo);
    }

    public Map<String, String> getFile(int i) {
        return files.get(i);
    }

    /**
     * Removes a file from tracking by its map info.
     * 
     * @param fileToRem the file's map info
     */
    public void removeFile(Map<String, String> fileToRem) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).get("file_name").equals(fileToRem.get("file_name"))) {
                files.remove(i--);
            }
        }
    }

    /**
     * Removes a file from tracking by its file name.
     * 
     * @param fileToRem the name of the file to remove
     */
    public void removeFile(String fileToRem) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).get("file_name").equals(fileToRem)) {
                files.remove(i--);
            }
        }
    }

    /**
     * Removes a file from tracking by its index
     * 
     * @param indexToRem The index of the file to remove
     */
    public void removeFile(int indexToRem) {
        files.remove(indexToRem);
    }
}
