/*
 * Keeps one shared, static table that maps numeric string keys to sets of Words, plus one optional
 * listener. Callers fill it with addListWord, which merges into an existing set or stores a copy,
 * and then notifies the listener. cleanMapper empties the table without calling the listener.
 */
package com.cytetor.wordfinder.wordmapper;

import com.cytetor.wordfinder.model.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MapWord {
    private static Map<String, Set<Word>> mapWord = new TreeMap<String, Set<Word>>();

    public static Map<String, Set<Word>> getMapWord() {
        return mapWord;
    }

    public static void setMapWord(Map<String, Set<Word>> mapWord) {
        MapWord.mapWord = mapWord;
    }

    public static Set<Word> getListWord(String key) {
        if (!mapWord.containsKey(key)) {
            // A missing key returns a new empty set that is not stored in the map, so adding to it
            // does not change the table.
            return new HashSet<Word>();
        }
        return mapWord.get(key);
    }

    /**
     * The TreeMap orders keys as strings, so "10" sorts before "9". Here they are parsed and
     * sorted as integers, giving "9", "10". Any key that is not an integer throws
     * NumberFormatException.
     */
    public static List<String> getKeys() {
        List<Integer> keys = new ArrayList<Integer>();
        List<String> finalList = new ArrayList<String>();
        for (String key : mapWord.keySet()) {
            keys.add(Integer.parseInt(key));
        }
        Collections.sort(keys);
        for (int key : keys) {
            finalList.add("" + key);
        }
        return finalList;
    }

    public static void setListWord(String key, Set<Word> listWord) {
        // Copies the set, so later changes to the caller's set do not reach the map.
        mapWord.put(key, new HashSet<Word>(listWord));
    }

    public static void addListWord(String key, Set<Word> listWord) {
        if (!mapWord.containsKey(key)) {
            setListWord(key, listWord);
        } else {
            mapWord.get(key).addAll(listWord);
        }
        if(mapWordListener!=null){
            // firstElement is true whenever the map holds exactly one key after the merge,
            // including repeated adds to that same key.
            mapWordListener.onChange(key, mapWord.size()==1);
        }
    }

    public static void cleanMapper() {
        mapWord = new TreeMap<String, Set<Word>>();
    }

    public static MapWordListener mapWordListener;

    public static MapWordListener getListenerChange() {
        return mapWordListener;
    }

    public static void setListenerChange(MapWordListener listenerChange) {
        MapWord.mapWordListener = listenerChange;
    }

    public interface  MapWordListener{
        void onChange(String key,boolean firstElement);
    }


}
