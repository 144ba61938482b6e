package com.app.tracking;

import java.util.ArrayList;

public final class CodeList {

    private static final int DEFAULT_CODES[] = {
      25, 16, 23, 24, 28, 29, 30, 45, 44, 38, 39
    };
    
    private ArrayList<Integer> codes;

    public CodeList() {
        codes = new ArrayList<Integer>();
        load();
    }

    /**
     * Clearing first keeps repeated loads from duplicating codes.
     */
    private void load() {
        codes.clear();
        for (int i = 0; i < DEFAULT_CODES.length; i++) {
            codes.add(DEFAULT_CODES[i]);
        }
    }

    public final int find(int code) {
        for (int i = 0; i < codes.size(); i++) {
            // code is an int, so the Integer unboxes and compares by value. find(38) gives 38,
            // find(1) gives -1.
            if (codes.get(i) == code) {
                return codes.get(i);
            }
        }
        return -1;
    }

}
