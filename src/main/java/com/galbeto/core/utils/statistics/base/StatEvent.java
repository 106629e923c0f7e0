/*
 * An immutable value holder: all three fields are final, set once in the constructor, and read
 * through getters only.
 */
package com.galbeto.core.utils.statistics.base;

/**
 * One counter event waiting for statistic.push: field name, value and timestamp (seconds).
 */
public class StatEvent {
    private final String name;
    private final int value;
    private final long timestamp;

    /**
     * No checks are made; a null name or any value is stored as given.
     */
    public StatEvent(String name, int value, long timestamp) {
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
