package com.app.tracking;

import android.content.Context;

import java.util.ArrayList;

/**
 * Keeps the codes of tracked events that the CodeList knows; other events are ignored.
 */
public final class TrackerImpl implements Tracker {

    private final String ap;
    private final Context context;
    private final CodeList codes;
    private final ArrayList<Integer> ids;

    public TrackerImpl(String ap, Context context) {
        this.ap = ap;
        this.context = context;
        codes = new CodeList();
        ids = new ArrayList<Integer>();
    }

    public synchronized void track(Event event) {
        int id = codes.find(event.getId());
        if (id != -1) {
            ids.add(id);
        }
    }

    public synchronized ArrayList<Integer> getIds() {
        return new ArrayList<Integer>(ids);
    }
}
