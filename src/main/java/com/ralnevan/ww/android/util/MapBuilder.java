/*
 * Pairs two string lists element by element into a HashMap, and returns an empty map if either
 * list is null.
 */
package com.ralnevan.ww.android.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class MapBuilder {

    public static HashMap<String, String> zipToMap(List<String> keys, List<String> vals) {
        if (null == keys || null == vals) {
            return new HashMap<String, String>();
        }

        // Extra items in the longer list are dropped: keys [a, b, c] with values [1, 2] give {a=1,
        // b=2}, and a repeated key keeps its last value.
        int len = Math.min(keys.size(), vals.size());
        HashMap<String, String> map = new HashMap<String, String>(len);

        Iterator<String> iteratorValues = vals.iterator();
        Iterator<String> iteratorKeys = keys.iterator();

        for (int i = 0; i < len; i++) {
            map.put(iteratorKeys.next(), iteratorValues.next());
        }

        return map;
    }
}
