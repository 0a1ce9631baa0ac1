/*
 * Holds a static map of ConditionManager instances keyed by integer, which clearConditionCache
 * empties.
 */
package com.pridenor.rc2module.util;

import java.util.HashMap;

public class ConditionManager {

    private static HashMap<Integer, ConditionManager> conditionManager = new HashMap<>();

    public static void clearConditionCache() {
        if (conditionManager != null) {
            conditionManager.clear();
        }
    }

}
