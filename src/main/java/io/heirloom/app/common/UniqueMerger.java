package io.heirloom.app.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Represents an object that can merge a set of uniquely identifiable objects.
 * During the merge process, matched objects can be compared and operated on(if necessary)
 * @param <T>
 */
public abstract class UniqueMerger<T> {

    /**
     * Merges items(if necessary) that are unique. Uniqueness is determined by calling
     * {@link #getMatchFieldKeys(Object)} and built into a map.
     */
    public List<T> uniqueMerge(Collection<T> collection) {
        if (collection == null) {
            throw new IllegalArgumentException("collection");
        }

        // Each key maps to the latest object seen with it. An earlier object sharing a key is
        // merged into the newer one, which then takes its place under that key.
        HashMap<String,T> itemsByMergeKeys = new LinkedHashMap<String,T>(16, 0.75f, true);
        for (T obj : collection) {
            Collection<String> keys = getMatchFieldKeys(obj);
            for (String key : keys) {
                T itemToMerge = itemsByMergeKeys.get(key);
                if (itemToMerge != null) {
                    mergeItems(obj, itemToMerge);
                }
                itemsByMergeKeys.put(key, obj);
            }
        }

        // The map values can hold the same object under several keys, and older objects can still
        // sit under keys that were not replaced. An empty collection yields an empty list.
        return getUniqueMergedItems(itemsByMergeKeys.values());
    }

    /**
     * Returns the unique merged items
     * @param nonUnique Non-unique, progressively merged items
     */
    private List<T> getUniqueMergedItems(Collection<T> nonUnique) {
        ArrayList<T> retVal = new ArrayList<T>();
        HashSet<String> unique = new HashSet<String>();
        List<T> newestFirst = new ArrayList<T>(nonUnique);
        Collections.reverse(newestFirst);
        for (T item : newestFirst) {
            String key = getUniqueObjectKey(item);
            // Only the first item seen for each unique key is kept. Items are visited from the
            // most recently stored to the oldest, so the latest item for each unique key wins.
            if (!unique.contains(key)) {
                unique.add(key);
                retVal.add(item);
            }
        }
        return retVal;
    }

    /**
     * Each object must return a collection of uniquely identifiable keys on which merging can
     * occur. If two object return the same key in this method, then {@link #mergeItems(Object, Object)} will be called
     */
    public abstract Collection<String> getMatchFieldKeys(T obj);

    /**
     * Merges the changes described and/or contained within matched object B onto object A
     */
    public abstract void mergeItems(T a, T b);

    /**
     * Gets the unique key build by the combination of fields that uniquely identifies the object. Similar
     * to {@link #getMatchFieldKeys(Object)} except that they cannot match. If they do, two objects will
     * be discarded to one
     */
    public abstract String getUniqueObjectKey(T obj);
}
