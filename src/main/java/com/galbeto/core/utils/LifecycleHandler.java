/*
 * A single count of started-but-not-stopped activities drives the foreground and background
 * statistics. The 0-to-1 and 1-to-0 transitions each trigger Statistic calls, and the other
 * lifecycle callbacks are empty.
 */
package com.galbeto.core.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.galbeto.core.utils.statistics.Statistic;

/**
 * Follows the app between foreground and background by counting started activities. When the app
 * comes to the foreground the first-session state is updated (BaseStatistic.isFirstSession); when
 * it leaves, the close of the page on screen is counted and the close date is saved.
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Must be registered with the Application before any activity starts. Otherwise a stop without
     * a matching start pushes the count below zero and transitions are missed.
     */
    private int mStartedActivities = 0;

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old value, so only a start from 0 triggers the check. Moving
        // between activities keeps the count above 0.
        if (mStartedActivities++ == 0) {
            Statistic.getInstance().isFirstSession();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement compares the new value, so stopping the last visible activity reaches 0
        // and records the close.
        if (--mStartedActivities == 0) {
            Statistic.getInstance().pageCloseStat();
            Statistic.getInstance().saveLastCloseDate();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
