package com.app.tracking;

/**
 * Something that happened in an app, known by its code.
 */
public final class Event {

    private final int id;

    public Event(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }
}
