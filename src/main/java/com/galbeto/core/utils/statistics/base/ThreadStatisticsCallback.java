/*
 * A single-method callback keyed by a thread id string.
 */
package com.galbeto.core.utils.statistics.base;

/**
 * Told when the statistics thread with the given id has done its work.
 */
public interface ThreadStatisticsCallback {
    void onDone(String id);
}
