/*
 * Resolves placement names to ad places and passes ad events on. getOrCreate first checks the two
 * inline singletons by name or id, then the kept full-screen places, and only then creates a
 * full-screen place for a matching Places id. The map is guarded by this object's lock. sendEvent
 * moves itself onto the main thread before looping over a copy-on-write observer list, so
 * observers can register or unregister while events go out.
 */
package com.galbeto.core.mediation.base;

import android.os.Handler;
import android.os.Looper;

import com.galbeto.core.mediation.place.AdsFullScreenMediation;
import com.galbeto.core.mediation.place.AdsInlineMediationChat;
import com.galbeto.core.mediation.place.AdsInlineMediationFeed;
import com.galbeto.core.mediation.place.IMediationPlaceable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Maps placement names to their ad places and passes ad events on to the registered observers (the
 * web view screen). The two inline places are singletons; every other place of
 * AdsMediationBase.Places gets one full-screen place, kept until clearMediations() or destroy().
 */
public class AdMediationProvider {
    private static AdMediationProvider mInstance;

    /**
     * The map holds only full-screen places, keyed by the exact placement string given to
     * getOrCreate.
     */
    private final Map<String, IMediationPlaceable> mPlaces = new HashMap<>();
    /**
     * Copy-on-write means the loop in sendEvent iterates a snapshot, so a register or unregister
     * call during delivery never breaks the loop.
     */
    private final CopyOnWriteArrayList<AdEventsObservable> mObservers = new CopyOnWriteArrayList<>();
    /**
     * The handler is bound to the main looper, which is where sendEvent reposts events from other
     * threads.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Ads kept by placement id for the ad screens; nothing fills it at present.
     */
    public Map<String, Object> customMaxAdObjects = new HashMap<>();

    public static synchronized AdMediationProvider getInstance() {
        if (mInstance == null) {
            mInstance = new AdMediationProvider();
        }
        return mInstance;
    }

    /**
     * The place for a placement name; null for names that are no place. Called from the JS bridge
     * thread and the main thread.
     */
    public synchronized IMediationPlaceable getOrCreate(String placement) {
        IMediationPlaceable place = find(placement);
        if (place == null) {
            // The enum is searched linearly by id; a name that matches no id leaves the place null
            // and stores nothing, so a later call searches again.
            for (AdsMediationBase.Places candidate : AdsMediationBase.Places.values()) {
                if (candidate.getId().equals(placement)) {
                    place = new AdsFullScreenMediation(candidate);
                    mPlaces.put(placement, place);
                    break;
                }
            }
        }
        return place;
    }

    /**
     * The inline place named by its name or id, or the kept full-screen place; none is created.
     */
    private synchronized IMediationPlaceable find(String placement) {
        AdsInlineMediationFeed feed = AdsInlineMediationFeed.getInstance();
        AdsInlineMediationChat chat = AdsInlineMediationChat.getInstance();
        // The inline places are checked before the map, so a placement equal to an inline name or
        // id always resolves to that singleton and never gets a full-screen place.
        if (feed.getPlaceNamed().equals(placement) || feed.getPlaceId().equals(placement)) return feed;
        if (chat.getPlaceNamed().equals(placement) || chat.getPlaceId().equals(placement)) return chat;
        return mPlaces.get(placement);
    }

    /**
     * The place id the placements map knows a placement by: the inline places are named apart from
     * their ids, every other name is its own id.
     */
    public String getMediationPlacementId(String fakePlacement) {
        IMediationPlaceable place = find(fakePlacement);
        // A full-screen place's id equals its name, so it comes back unchanged; a name that finds
        // no AdsMediationBase place is also returned as given.
        return place instanceof AdsMediationBase ? ((AdsMediationBase) place).getPlaceId() : fakePlacement;
    }

    /**
     * The ad the place's current adapter keeps under the place id, or null.
     */
    public Object getAdFromPlacement(String placementNamed) {
        // This uses find, not getOrCreate, so asking for an ad never creates a place; an unknown
        // name gives null.
        IMediationPlaceable place = find(placementNamed);
        if (!(place instanceof AdsMediationBase)) return null;
        AdsMediationBase mediation = (AdsMediationBase) place;
        if (mediation.mCurrentAdsAdapter == null) return null;
        // The key is built as String.valueOf(getPlaceId()), the same form the native adapters use
        // when they store a loaded ad.
        return mediation.mCurrentAdsAdapter.getAd(String.valueOf(mediation.getPlaceId()));
    }

    public void registerObserver(AdEventsObservable observer) {
        // addIfAbsent keeps each observer only once, so registering twice does not deliver events
        // twice.
        mObservers.addIfAbsent(observer);
    }

    public void unregisterObserver(AdEventsObservable observer) {
        mObservers.remove(observer);
    }

    public void sendEvent(String event, String placement) {
        sendEvent(event, placement, null);
    }

    /**
     * Observers are told on the main thread; events from other threads are posted there.
     */
    public void sendEvent(String event, String placement, String data) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The posted lambda calls this method again on the main thread, where the looper check
            // passes and delivery happens.
            mMainHandler.post(() -> sendEvent(event, placement, data));
            return;
        }
        for (AdEventsObservable observer : mObservers) {
            observer.notify(event, placement, data);
        }
    }

    /**
     * Drops the full-screen places; the next use of a placement starts a new one.
     */
    public synchronized void clearMediations() {
        // Each place's destroy runs under the lock before the map is emptied, so getOrCreate
        // cannot hand out a place in the middle of clearing.
        for (IMediationPlaceable place : mPlaces.values()) {
            place.destroy();
        }
        mPlaces.clear();
    }

    /**
     * Releases the inline places' containers and the kept ads.
     */
    public synchronized void destroy() {
        // The inline singletons are kept and only their destroy is called; the full-screen places
        // in mPlaces are left for clearMediations.
        AdsInlineMediationFeed.getInstance().destroy();
        AdsInlineMediationChat.getInstance().destroy();
        customMaxAdObjects.clear();
    }
}
