/*
 * Static helpers that snapshot a collection or map into an unmodifiable copy, with null or empty
 * input mapped to the shared empty instance.
 */
package com.torrotix.codestation2.client.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Util {

    public static <T> List<T> immutableList(Collection<? extends T> items) {
        List<T> result = Collections.emptyList();

        if (items != null && items.size()>0) {
            // Copying first means later changes to items do not show through the returned list.
            result = Collections.unmodifiableList(new ArrayList<T>(items));
        }

        return result;
    }

    public static <K,V> Map<K,V> immutableMap(Map<? extends K,? extends V> items) {
        Map<K,V> result = Collections.emptyMap();

        if (items != null && items.size()>0) {
            // HashMap keeps only one entry per key that the copy sees as equal.
            result = Collections.unmodifiableMap(new HashMap<K,V>(items));
        }

        return result;
    }

    private Util() {}
}
