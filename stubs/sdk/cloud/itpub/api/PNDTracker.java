// Stand-in for the PNDTracker SDK (cloud.itpub.api.PNDTracker), the maker's own install, session
// and ad-event tracker. It keeps identity and session state for the process, starts a session when
// the app sets its init listener (callbacks posted to the main looper, as the SDK does), and records
// every log call (name and arguments) in memory, readable through getLoggedEvents(), and logged
// (tag PNDTracker).
// deliverDeeplink(String) stands for the SDK's attribution finding a campaign deep link.
package cloud.itpub.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PNDTracker {
    private static PNDTracker instance;

    private final String mDeviceId = UUID.randomUUID().toString();
    private final List<Entry> mLoggedEvents = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mUserId;
    private long mSessionId;
    private long mSessionNumber;
    private PNDDeviceInfo mDeviceInfo;
    private PNDTrackerDeeplinkListener mDeeplinkListener;

    /**
     * One recorded tracker call: the method name and its arguments in order.
     */
    public static final class Entry {
        public final String name;
        public final List<Object> args;

        Entry(String name, Object... args) {
            this.name = name;
            this.args = Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    public static synchronized PNDTracker getInstance() {
        if (instance == null) {
            instance = new PNDTracker();
        }
        return instance;
    }

    /**
     * A random UUID made once per process.
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized void setUserId(String userId) {
        mUserId = userId;
    }

    public synchronized long getSessionId() {
        return mSessionId;
    }

    public synchronized long getSessionNumber() {
        return mSessionNumber;
    }

    /**
     * Null until the first session has started (setInitListener).
     */
    public synchronized PNDDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public synchronized void setDeeplinkListener(PNDTrackerDeeplinkListener listener) {
        mDeeplinkListener = listener;
    }

    /**
     * Starts a session: the session id is the start time in ms, the session number counts the
     * sessions of this process (the first one is the first start). The listener then gets
     * onDeviceInfoInit, onAttributionInit and onSessionStart on the main looper.
     */
    public void setInitListener(PNDTrackerInitListener listener) {
        synchronized (this) {
            mSessionNumber++;
            mSessionId = System.currentTimeMillis();
            mDeviceInfo = new PNDDeviceInfo(mSessionNumber == 1);
        }
        mMainHandler.post(listener::onDeviceInfoInit);
        mMainHandler.post(listener::onAttributionInit);
        mMainHandler.post(listener::onSessionStart);
    }

    /**
     * Stands for the SDK's attribution delivering a campaign deep link: the deeplink listener gets
     * it on the main looper. Without a listener the link is dropped.
     */
    public void deliverDeeplink(String deeplink) {
        final PNDTrackerDeeplinkListener listener;
        synchronized (this) {
            listener = mDeeplinkListener;
        }
        if (listener != null) {
            mMainHandler.post(() -> listener.onDeeplink(deeplink));
        }
    }

    /**
     * A copy of every log call recorded so far, oldest first.
     */
    public synchronized List<Entry> getLoggedEvents() {
        return new ArrayList<>(mLoggedEvents);
    }

    private synchronized void record(String name, Object... args) {
        mLoggedEvents.add(new Entry(name, args));
        Log.i("PNDTracker", name + " " + Arrays.toString(args));
    }

    public void logEvent(String name) {
        record("logEvent", name);
    }

    /**
     * Assigns the user to the group of an A/B test.
     */
    public void setABTestGroup(String testName, String group) {
        record("setABTestGroup", testName, group);
    }

    public void logAdLoadFailed(Integer placementId, String adGroup, int ms) {
        record("logAdLoadFailed", placementId, adGroup, ms);
    }

    public void logAdLoaded(Integer placementId, String adGroup, String networkName, String networkPlacementId, int ms) {
        record("logAdLoaded", placementId, adGroup, networkName, networkPlacementId, ms);
    }

    public void logAdDisplayed(Integer placementId, String adGroup, Integer adPlacementId, String networkName, String networkPlacementId, int ms) {
        record("logAdDisplayed", placementId, adGroup, adPlacementId, networkName, networkPlacementId, ms);
    }

    public void logAdWatched(Integer placementId, String adGroup, Integer adPlacementId, String networkName, String networkPlacementId, int ms, Float revenue, String precision) {
        record("logAdWatched", placementId, adGroup, adPlacementId, networkName, networkPlacementId, ms, revenue, precision);
    }

    public void logAdClicked(Integer placementId, String adGroup, Integer adPlacementId, String networkName, String networkPlacementId, int ms, Float revenue, String precision) {
        record("logAdClicked", placementId, adGroup, adPlacementId, networkName, networkPlacementId, ms, revenue, precision);
    }

    public void logAdFailed(Integer placementId, String adGroup, Integer adPlacementId, String networkName, String networkPlacementId, int ms) {
        record("logAdFailed", placementId, adGroup, adPlacementId, networkName, networkPlacementId, ms);
    }

    public void logAdIntent(Integer placementId, String adGroup, Integer adPlacementId) {
        record("logAdIntent", placementId, adGroup, adPlacementId);
    }

    public void logAdIntentSuppressed(Integer placementId, String adGroup, Integer adPlacementId) {
        record("logAdIntentSuppressed", placementId, adGroup, adPlacementId);
    }

    public void logAttributionTrial() {
        record("logAttributionTrial");
    }

    public void logAttributionAds5() {
        record("logAttributionAds5");
    }

    public void logAttributionAds10() {
        record("logAttributionAds10");
    }

    public void logAttributionAds40() {
        record("logAttributionAds40");
    }

    public void logAttributionAds80() {
        record("logAttributionAds80");
    }

    public void logAttributionAds120() {
        record("logAttributionAds120");
    }

    public void logAttributionAds150() {
        record("logAttributionAds150");
    }
}
