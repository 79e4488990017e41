package com.telvator.bfglib;

import java.util.Hashtable;

/**
 * Reads a value out of nested tables by a "/"-separated path of keys.
 */
public class NSObjectPathWalker {

    private final Hashtable<String, Object> mDictionary;

    private NSObjectPathWalker(Hashtable<String, Object> dictionary) {
        mDictionary = dictionary;
    }

    public static NSObjectPathWalker initWithDictionary(Hashtable<String, Object> dictionary) {
        return new NSObjectPathWalker(dictionary);
    }

    /** The value at the path, or null when a step is missing or not a table. */
    public Object objectFromPath(String path) {
        Object current = mDictionary;
        // For "a/b" the walk reads key "a" of the root table, then key "b" of that value.
        for (String key : path.split("/")) {
            // A step past a missing key or past a non-table value ends in null.
            if (!(current instanceof Hashtable)) {
                return null;
            }
            current = ((Hashtable<?, ?>) current).get(key);
        }
        return current;
    }
}
