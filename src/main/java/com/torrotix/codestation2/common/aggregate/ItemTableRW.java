/*
 * Keeps an in-memory table of AggregateItem records keyed by path in insertion order, plus a
 * header whose record count is reset to the map size after every add, remove and iterator removal.
 * read replaces the whole table from a file that holds one serialized header followed by that many
 * serialized items. write stores the header and then the items in their natural sort order, so a
 * table read back iterates in that sorted order. Any failure during read leaves the current table
 * and header untouched, because the fields are only replaced after the record count has been
 * checked.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ItemTableRW
implements ItemTable {
    ItemTableHeader header = new ItemTableHeader();
    Map<String,AggregateItem> items = new LinkedHashMap<String,AggregateItem>();

    /*================================================================
     * ItemTable
     *================================================================*/

    public int size() {
        return items.size();
    }

    public AggregateItem get(String path) {
        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path: "+path);
        }
        return items.get(path);
    }

    public AggregateItem add(AggregateItem item) {
        assert Aggregate.isPathValid(item.path);
        // Items are stored under item.path as given, while get and remove look up the sanitized
        // form, so callers must pass items whose path already has the form sanitizePath produces
        // or they cannot be found again.
        AggregateItem prev = items.put(item.path, item);
        header.setRecordCount(items.size());
        return prev;
    }

    public AggregateItem remove(String path) {
        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path: "+path);
        }
        AggregateItem item = items.remove(path);
        header.setRecordCount(items.size());
        return item;
    }

    public Iterator<AggregateItem> iterator() {
        // the underlying iterator
        final Iterator<AggregateItem> itr = items.values().iterator();

        // Wraps the map's iterator only so that remove also brings the header's record count back
        // in line with the map.
        return new Iterator<AggregateItem>() {
            public boolean hasNext() {
                return itr.hasNext();
            }

            public AggregateItem next() {
                return itr.next();
            }

            public void remove() {
                itr.remove();
                header.setRecordCount(items.size());
            }
        };
    }

    /*================================================================
     * RW Methods
     *================================================================*/

    public void read(File file)
    throws IOException {
        // read the items before changing anything
        List<AggregateItem> temp = new ArrayList<AggregateItem>();
        // This local header shadows the field until the final update, so a failed read never
        // changes this object.
        ItemTableHeader header = null;
        boolean retry = true;
        while (retry) {
            retry = false;
            // Checked before opening so a FileNotFoundException can be told apart from a file
            // created or deleted while the open was happening.
            boolean existsBeforeOpen = file.exists();
            try {
                FileInputStream fin = new FileInputStream(file);
                ObjectInputStream in;
                try {
                    in = new ObjectInputStream(new BufferedInputStream(fin));
                }
                catch (IOException e) {
                    // An empty or corrupt header still releases the file.
                    fin.close();
                    throw e;
                }
                try {
                    // The header's record count decides how many item objects are read next.
                    header = (ItemTableHeader)in.readObject();
                    int count = header.getRecordCount();
                    for (int i=0; i<count; ++i) {
                        AggregateItem item = null;
                        try {
                            Object obj = in.readObject();
                            if (obj instanceof AggregateItem) {
                                item = (AggregateItem)obj;
                            }
                        }
                        catch (ClassNotFoundException swallow) {
                        }
                        if (item != null) {
                            temp.add(item);
                        }
                    }
                }
                catch (ClassNotFoundException e) {
                    throw (IOException)new IOException("invalid header").initCause(e);
                }
                catch (ClassCastException e) {
                    throw (IOException)new IOException("invalid header").initCause(e);
                }
                finally {
                    in.close();
                }
            }
            catch (FileNotFoundException e) {
                // If the file existed both before and after the failed open, it really cannot be
                // opened, so the error is rethrown; if it appeared only after the check, the open
                // is retried; if it is missing now, the file is treated as absent and the table
                // becomes empty.
                if (existsBeforeOpen && file.exists()) {
                    throw e;
                }
                else if (file.exists()) {
                    retry = true;
                }
            }
        }

        // if the file did not exist, make up a header...
        if (header == null) {
            header = new ItemTableHeader();
        }
        // For example, a header claiming 5 records with one skipped item leaves 4 in temp and
        // fails here, before any field changes.
        if (header.recordCount != temp.size()) {
            throw new IOException("invalid table: bad record count");
        }

        // update
        this.header = header;
        items.clear();
        for (AggregateItem i : temp) {
            assert Aggregate.isPathValid(i.path);
            items.put(i.path, i);
        }
    }

    public void write(File file)
    throws IOException {
        // create parent directory
        {
            File parent = file.getParentFile();
            if (parent != null) {
                // mkdirs also returns false when the directory already exists, so success is
                // judged by isDirectory instead.
                parent.mkdirs();
                if (!parent.isDirectory()) {
                    throw new IOException("Can't create directory "+parent.getAbsolutePath());
                }
            }
        }

        ObjectOutputStream out =
            new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            List<AggregateItem> temp = new ArrayList<AggregateItem>(items.values());
            // Sorting relies on AggregateItem's natural ordering and makes the order of records on
            // disk independent of the order in which they were added.
            Collections.sort(temp);
            out.writeObject(header);
            for (AggregateItem i : temp) {
                out.writeObject(i);
            }
        }
        finally {
            out.close();
        }
    }
}
