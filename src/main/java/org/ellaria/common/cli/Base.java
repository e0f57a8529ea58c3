package org.ellaria.common.cli;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * State shared by a client and every client made from it: run lines and delegated clients see
 * the same replacement map and the same run state.
 */
public class Base {
    protected final Map<String, String> replaceMap = new HashMap<>();
    // Files already emptied in this run for clearFileBeforeAppend.
    protected final Set<String> clearedFileSet = new HashSet<>();

    public Map<String, String> getReplaceMap() {
        return replaceMap;
    }

    public void startRun() {
        clearedFileSet.clear();
    }

    /**
     * True only the first time a file is named in this run.
     */
    public boolean isFirstWriteInRun(String file) {
        return clearedFileSet.add(file);
    }
}
