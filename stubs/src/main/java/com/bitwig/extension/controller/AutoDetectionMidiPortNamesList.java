/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller;

import java.util.ArrayList;
import java.util.List;

/** Port names by which the DAW recognises the controller: one pair of arrays a candidate. */
public class AutoDetectionMidiPortNamesList {
    private final List<String[][]> candidates = new ArrayList<>();

    public void add(String[] inputNames, String[] outputNames) {
        candidates.add(new String[][] {inputNames, outputNames});
    }

    /** Each candidate as its input names and its output names. */
    public List<String[][]> candidates() {
        return candidates;
    }
}
