/*
 * Keeps one shared Tracker behind a lazily created instance; until initialize runs, track silently
 * drops events and getIds returns null.
 */
package com.app.tracking;

import android.content.Context;

import java.util.ArrayList;

public final class TrackerManager {

    private static TrackerManager instance;
    private Tracker tracker;

    public TrackerManager() {
        tracker = null;
    }

    public static TrackerManager getInstance() {
        if (instance == null) {
            instance = new TrackerManager();
        }
        return instance;
    }

    /**
     * Each call builds a fresh TrackerImpl, replacing any earlier tracker.
     */
    public final void initialize(String ap, Context context) {
        tracker = new TrackerImpl(ap, context);
    }

    public final void track(Event event) {
        if (tracker != null) {
            tracker.track(event);
        }
    }

    public final ArrayList<Integer> getIds() {
        return tracker != null ? tracker.getIds() : null;
    }
}
