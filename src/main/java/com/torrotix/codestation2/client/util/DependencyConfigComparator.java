/*
 * Sorts DependencyConfig objects by project name, ignoring case, and puts configs with no name
 * after all named ones. A shared singleton instance is exposed for reuse.
 */
package com.torrotix.codestation2.client.util;

import com.torrotix.codestation2.common.DependencyConfig;

import java.io.Serializable;
import java.util.Comparator;

public class DependencyConfigComparator
implements Comparator<DependencyConfig>, Serializable {
    private static final long serialVersionUID = 1L;

    public static final DependencyConfigComparator INSTANCE;
    static {
        INSTANCE = new DependencyConfigComparator();
    }

    public int compare(DependencyConfig c1, DependencyConfig c2) {
        String c1Name = c1.getProjectName();
        String c2Name = c2.getProjectName();

        if (c1Name == null && c2Name == null) {
            return 0;
        }
        else if (c1Name == null) {
            // A null name counts as greater, so the names "b", null and "A" sort as "A", "b",
            // null; c1 and c2 themselves must be non-null.
            return 1;
        }
        else if (c2Name == null) {
            return -1;
        }

        return c1Name.compareToIgnoreCase(c2Name);
    }
}
