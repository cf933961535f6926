package org.renvaren.app.builder.common.settings;

import java.util.HashMap;

/**
 * Tallies how many times each warning id has been counted, and an id that was never counted
 * reports zero rather than null.
 */
public class CountWarnings     {

    private HashMap<Integer, Integer> counts = new HashMap<>();

    /**
     * The first call for an id stores 1 and each later call adds one, so three calls for the same
     * id give 3.
     */
    public void addCount(int id){
        if (counts.containsKey(id)){
            counts.put(id, counts.get(id) + 1);
        }
        else{
            counts.put(id, 1);
        }
    }

    public int getCount(int id){
        if (counts.containsKey(id)){
            return counts.get(id);
        }
        else{
            return 0;
        }

    }

    private void clearCount(){
        counts.clear();
    }
}
