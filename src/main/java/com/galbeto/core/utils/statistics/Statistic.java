/*
 * A lazy singleton that sets the inherited timer and single-thread executor once, on the first
 * getInstance call, while holding the class lock.
 */
package com.galbeto.core.utils.statistics;

import com.galbeto.core.utils.statistics.base.BaseStatistic;

import java.util.Timer;
import java.util.concurrent.Executors;

/**
 * The app's statistics collector. BaseStatistic does the work; this class creates it with the
 * timer that sends counters and the executor that queues V3 events.
 */
public class Statistic extends BaseStatistic {

    private Statistic() {
    }

    public static synchronized Statistic getInstance() {
        if (instance == null) {
            instance = new Statistic();
            // Assigned right after construction and inside the lock, so every caller of
            // getInstance gets an instance with both fields set.
            instance.mTimer = new Timer();
            instance.mExecutorService = Executors.newSingleThreadExecutor();
        }
        return instance;
    }
}
