/*
 * Counts occurrences of string keys and lists them from most to least frequent as "Key : k Value :
 * n" lines. clear resets all counts.
 */
package quabedex.interview.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KeyCounter {
    HashMap<String, Integer> _map;
    public KeyCounter() {
        _map = new HashMap<>();
    }

    public void count(String key) {
        // Stores 1 for a new key or adds 1 to the existing count.
        _map.merge(key, 1, (oldInt, inc) -> Integer.sum(oldInt, inc));
    }

    public ArrayList<String> getSortedEntries() {
        ArrayList<String> res = new ArrayList<>();

        sortByValue(_map).forEach((name, count) -> {
            res.add("Key : " + name + " Value : " + count);
        });

        return res;
    }

    /**
     * Entries are copied in sorted order into a LinkedHashMap, whose insertion order keeps the
     * ranking even though the return type is HashMap. Collections.sort is stable, so keys with
     * equal counts keep the HashMap's unspecified iteration order.
     */
    public static HashMap<String, Integer> sortByValue(HashMap<String, Integer> hm) {
        // Create a list from elements of HashMap
        List<Map.Entry<String, Integer> > list = new LinkedList<Map.Entry<String, Integer> >(hm.entrySet());

        // Sort the list by descending value
        Collections.sort(list, (i1, i2) -> i2.getValue().compareTo(i1.getValue()));

        // put data from sorted list to hashmap
        HashMap<String, Integer> temp = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, Integer> aa : list) {
            temp.put(aa.getKey(), aa.getValue());
        }
        return temp;
    }

    public void clear() {
        _map.clear();
    }
}
