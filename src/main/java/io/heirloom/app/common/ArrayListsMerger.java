package io.heirloom.app.common;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Merges two lists into one without duplicates; two items are the same when their uniqueKey
 * values are equal.
 */
public abstract class ArrayListsMerger<T> {

    protected abstract String uniqueKey(T obj);

    /**
     * Items of list1 come first, then those of list2 not seen before; the first of equal items is
     * kept.
     */
    public ArrayList<T> mergeArrays(ArrayList<T> list1, ArrayList<T> list2) {
        ArrayList<T> retVal = new ArrayList<T>();
        HashSet<String> keys = new HashSet<String>();
        addUnique(retVal, keys, list1);
        addUnique(retVal, keys, list2);
        return retVal;
    }

    private void addUnique(ArrayList<T> merged, HashSet<String> keys, ArrayList<T> list) {
        for (T item : list) {
            if (keys.add(uniqueKey(item))) {
                merged.add(item);
            }
        }
    }
}
