package com.app.tracking;

import java.util.ArrayList;

public interface Tracker {

    void track(Event event);

    /**
     * Codes of the tracked events, in the order they were tracked.
     */
    ArrayList<Integer> getIds();
}
