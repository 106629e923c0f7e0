/*
 * Loads and shows ads for one placement by walking an ordered list of provider units that a server
 * request returns for that placement. init stores the context and activity, calls the subclass
 * hook for available providers, then runs the unit request on a background pool; a non-empty
 * answer selects the first unit, builds the adapter that matches its provider id, initializes it
 * with this object as listener and starts loading. Adapter callbacks (onStartLoad, onSuccessLoad,
 * onErrorLoad, onShown, onWatched, onClicked) move the shared AdapterState field and advance to
 * the next unit after failures until the list runs out. showAdvert checks that state and hands off
 * to a provider-specific show path. Per-place timestamps in statusTimestamps supply the elapsed
 * times for analytics events and log lines.
 */
package com.galbeto.core.mediation.base;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cloud.itpub.api.PNDTracker;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.galbeto.core.BuildConfig;
import com.galbeto.core.application.BaseApp;
import com.galbeto.core.mediation.adapter.AdMobInterstitialAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.AdMobNativeAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.AdmobNativeFeedAdapter;
import com.galbeto.core.mediation.adapter.BigoInterstitialAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.BigoNativeAdAdapter;
import com.galbeto.core.mediation.adapter.FacebookInterstitialAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.FacebookNativeAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.MaxInterstitialAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.MaxNativeFeedAdapter;
import com.galbeto.core.mediation.adapter.MaxRewardAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.MintegralInterstitialAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.MyTargetNativeAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.UnityInterstitialAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.YandexInterstitialAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.YandexNativeAdsMediationAdapter;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.oapi.OapiRequest;
import com.galbeto.core.providers.AdvertSettingsProvider;
import com.galbeto.core.ui.ads.AdMobNativeAdActivity;
import com.galbeto.core.ui.ads.BigoNativeAdActivity;
import com.galbeto.core.ui.ads.FacebookNativeAdActivity;
import com.galbeto.core.ui.ads.MyTargetNativeAdActivity;
import com.galbeto.core.ui.ads.YandexNativeAdActivity;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.Statistic;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.nativeads.NativeAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Subclasses supply the place id, the place name and the provider list; adapters call back into
 * the listener methods implemented below, so one instance holds the whole load and show cycle for
 * a single placement.
 */
public abstract class AdsMediationBase implements AdsMediationListeners  {

    /**
     * Units from the latest successful server answer, in server order; mCurrentIndexInProviderInfo
     * points into this list, and fallback moves through it one index at a time.
     */
    protected ArrayList<AdsProviderUnit> mProvidersInfo = new ArrayList<>();
    /**
     * Built by setCurrentAdapterByProvider for the current unit. Provider ids without a case in
     * that switch leave this field as it was, so it is null only if no earlier unit set it.
     */
    protected AdsMediationAdapter mCurrentAdsAdapter;
    protected List<Integer> mAvailableProviders = new ArrayList<>();
    /**
     * Consecutive load failures on the current unit. With the limit at 1, the first failure
     * already advances to the next unit; a higher limit would make onErrorLoad reload the same
     * adapter for the earlier failures.
     */
    protected int mCountFailLoadingByProvider = 0;
    private final int MAX_COUNT_FAIL_LOADING_ON_PROVIDER = 1;

    /**
     * Wall-clock millis recorded in onStartLoad. It feeds the duration events and is reset to 0
     * after a success or failure event that has a placement id.
     */
    private long mStartLoadAdvertTimestamp;

    /**
     * Maps a place id to a map of trigger to truncated millis. Each stamp write replaces the whole
     * inner map, so only the latest trigger survives: START_LOADING after units load, INTENT in
     * showAdvert, WATCHED in onWatched.
     */
    public HashMap<String, HashMap<TimestampTrigger, Integer>> statusTimestamps = new HashMap<>();

    /**
     * Null until the first setState call; getHumanReadableStatus reports that case as
     * "first_time".
     */
    private AdapterState mCurrentState;
    protected AdsProviderUnit mCurrentProviderUnit;
    protected int mCurrentIndexInProviderInfo;
    private OnAdStateListener mAdListener;
    protected Context mContext;
    protected BaseActivity mActivity;

    /**
     * Milliseconds read from SharedPrefs with a default of 3000; -1 marks the value as not yet
     * read.
     */
    protected int mMaxTimeForInterstitialsMisclick = -1;

    /**
     * Return codes of showAdvert and showAdvertByProvider.
     */
    public static final int CODE_SHOW_SUCCESS = 1;
    public static final int CODE_SHOW_ERROR = 0;

    public AdsMediationBase() {
        // The field initializer has already set -1 when this runs, so the constructor always reads
        // the preference.
        if (mMaxTimeForInterstitialsMisclick < 0) {
            mMaxTimeForInterstitialsMisclick = SharedPrefs.getInstance().getInt(SharedPrefs.KEY_MAX_TIME_FOR_INTERSTITIALS_MISCLICK_ACCEPT, 3000);
        }
    }

    /**
     * The context and activity are stored before the request starts because the success path
     * passes them to the adapter's init. Every call creates a new cached thread pool for the
     * request.
     */
    public void init(Context context, BaseActivity baseActivity){
        mContext = context;
        mActivity = baseActivity;
        setAvailableProviders();
        Executors.newCachedThreadPool().execute(this::getProvidersInfo);
    }


    /**
     * Builds one hard-coded MINTEGRAL_INT unit with placement id "0". It then runs the same
     * select, build, init and load sequence that a non-empty server answer triggers.
     */
    private void startMockProcess() {
        clearProviderInfo();

        AdsProviderUnit temp = new AdsProviderUnit(Providers.MINTEGRAL_INT.getId(), "MINTEGRAL_UNIT_ID");
        temp.setPlacementId("0");
        mProvidersInfo.add(temp);

        setState(AdapterState.PROVIDER_INFO_LOADED);
        if (mProvidersInfo.size() > 0) {
            setCurrentProviderUnit();
            setCurrentAdapterByProvider();
            initAdapterByProvider();
            loadAdByAdapter();
        }
    }

    /**
     * A null listener is ignored, so any earlier listener stays in place.
     */
    public void setOnAdStateListener(OnAdStateListener listener){
        if (listener != null) {
            mAdListener = listener;
        }
    }

    /**
     * Returns the state that was just stored, so a caller can assign and test in one expression.
     */
    public AdapterState setState(AdapterState state){

        mCurrentState = state;
        return mCurrentState;
    }

    public String getHumanReadableState(){
        return getHumanReadableStatus(getState());
    }

    public AdapterState getState(){
        return mCurrentState;
    }

    /**
     * True while either the unit list or an ad is being fetched. showAdvert uses it to choose
     * between its two "cannot show" events.
     */
    public boolean isLoading(){
        return mCurrentState == AdapterState.ADVERT_LOADING || mCurrentState == AdapterState.PROVIDER_INFO_LOADING;
    }

    /**
     * Both conditions must hold: the adapter has an ad under this place id, and the state is
     * LOADED. After onShown sets SHOWN this returns false even if the adapter still holds the ad.
     */
    public boolean isLoaded(){
        if(mCurrentAdsAdapter == null) return false;
        return mCurrentAdsAdapter.getAd(String.valueOf(getPlaceId())) != null && mCurrentState == AdapterState.LOADED;
    }

    /**
     * Gives the strings sent as "last_status" and "status". States without a case here, such as
     * PLACEMENT_STOPPED, fall to the default branch and return null.
     */
    protected String getHumanReadableStatus(AdapterState state) {
        String status = null;
        if(state == null) return "first_time";

        switch (state) {
            case ADVERT_LOADING:
                status = "ad_loading";
                break;
            case LOADED:
                status = "ad_loaded";
                break;
            case LOADING_FAILED:
                status = "ad_error";
                break;
            case PROVIDER_INFO_LOADING:
                status = "providers_info_loading";
                break;
            case PROVIDER_INFO_LOADED:
                status = "providers_info_loaded";
                break;
            case STOPPED:
                status = "stopped";
                break;
            case SHOWN:
                status = "shown";
                break;
            case REWARDED:
                status = "rewarded";
                break;
            default:

                break;
        }
        return status;
    }

    /**
     * Asks the server for the placement's units with the place id as placement_group and the app
     * version. It sends a request-start event, then either loads from the first unit, reports an
     * empty block, or reports an error.
     */
    private void getProvidersInfo() {
        // Read before the state switches to PROVIDER_INFO_LOADING, so every event of this request
        // reports the state the placement was in before the request.
        String currentStatus = getHumanReadableState();

        setState(AdapterState.PROVIDER_INFO_LOADING);
        ArrayList<Integer> exceptProviders = new ArrayList<>(mAvailableProviders);
        OapiRequest.Parameters oapiParams = new OapiRequest.Parameters();
        oapiParams.put("placement_group", getPlaceId());
        oapiParams.put("appVersionName", BuildConfig.VERSION_NAME);
        HashMap<String, Object> params = new HashMap<>();
        params.put("last_status", currentStatus);
        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
        }
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_block_request_started", params);
        new OapiRequest("meeting.getUnitsForPlacement",
                oapiParams, 2).send(new OapiRequest.OapiCallbackArray() {
            @Override
            public void onSuccess(JsonArray response) {
                // Clearing first makes a repeated request replace the list instead of appending to
                // it. It also resets the index, so loading restarts at element 0.
                clearProviderInfo();
                saveProvidersInfo(response);
                Log.i("ads_response", "PLACE_" + getPlaceId() + ": " + response);
                setState(AdapterState.PROVIDER_INFO_LOADED);
                // With no usable units the state stays PROVIDER_INFO_LOADED and no adapter loads.
                // Only the empty-block event and the "failed" status are sent.
                if (mProvidersInfo != null && mProvidersInfo.size()>0) {
                    setCurrentProviderUnit();
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("last_status", currentStatus);
                    if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
                        params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                    }
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_preload_start", params);

                    // The START_LOADING stamp replaces this place's map. Later load-time values in
                    // onSuccessLoad and tryNextProviderUnit are measured from here, across all
                    // units tried.
                    HashMap<TimestampTrigger, Integer> trigger = new HashMap<>();
                    trigger.put(TimestampTrigger.START_LOADING, (int) System.currentTimeMillis());
                    statusTimestamps.put(getPlaceId(), trigger);

                    setCurrentAdapterByProvider();
                    initAdapterByProvider();
                    loadAdByAdapter();
                }
                else {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("last_status", currentStatus);
                    if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
                        params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                    }
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_block_request_empty", params);
                    AdMediationProvider.getInstance().sendEvent("update_ad_status", getPlaceNamed(), "failed");
                }
            }

            @Override
            public void onError(OapiRequest.OapiError error) {
                // On a request error no unit is tried. The unit list is not cleared here, so it
                // keeps the units from any earlier successful answer.
                setState(AdapterState.LOADING_FAILED);
                HashMap<String, Object> params = new HashMap<>();
                params.put("last_status", currentStatus);
                if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
                    params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                }
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_block_request_error", params);
                AdMediationProvider.getInstance().sendEvent("update_ad_status", getPlaceNamed(), "failed");
            }
        });
    }

    /**
     * Resets the index and the current unit, so the following setCurrentProviderUnit() picks
     * element 0.
     */
    private void clearProviderInfo() {
        if(!mProvidersInfo.isEmpty()) mProvidersInfo.clear();
        mCurrentIndexInProviderInfo = 0;
        mCurrentProviderUnit = null;
    }

    private void setCurrentProviderUnit() {
        setCurrentProviderUnit(mCurrentIndexInProviderInfo);
    }

    /**
     * Returns false and leaves both the unit and the index unchanged when the index is past the
     * end. For example, with 3 units at index 2, asking for 3 fails and mCurrentProviderUnit still
     * holds the last unit, which tryNextProviderUnit then reports.
     */
    private boolean setCurrentProviderUnit(int index) {
        boolean result = false;

        if(mProvidersInfo != null && mProvidersInfo.size() > index) {
            mCurrentProviderUnit = mProvidersInfo.get(index);
            mCurrentIndexInProviderInfo = index;
            result = true;
        }
        return result;
    }

    /**
     * Elements without an "attributes" member are skipped. Gson's getAsJsonObject throws if an
     * element is not a JSON object.
     */
    private void saveProvidersInfo(JsonArray response) {
        for(JsonElement element: response){
            JsonObject providerInfo = element.getAsJsonObject();
            if(providerInfo.has("attributes")){
                mProvidersInfo.add(new AdsProviderUnit(providerInfo.get("attributes").getAsJsonObject()));
            }

        }
    }

    /**
     * Flow: PROVIDER_INFO_LOADING, then PROVIDER_INFO_LOADED or LOADING_FAILED, then
     * ADVERT_LOADING via onStartLoad, then LOADED or LOADING_FAILED, then SHOWN. PLACEMENT_STOPPED
     * is set once the last unit has failed.
     */
    public enum AdapterState {
        PROVIDER_INFO_LOADING(1), ADVERT_LOADING(2), LOADED(3), STOPPED(4), LOADING_FAILED(5), PROVIDER_INFO_LOADED(6), SHOWN(7),
        PLACEMENT_STOPPED(8), REWARDED(9);


        private int state;

        AdapterState(int state){
            this.state = state;
        }

    }

    public enum Places{
        FEED_NATIVE("meeting-feed-native"), FEED("fullscreen_feed"), PROFILE("fullscreen_profile"),
        AFTER_MESSAGE("fullscreen_after_message"), TAB_NAVIGATION("fullscreen_tab_navigation"),
        INLINE_BOTTOM("inline_page_bottom"), CHAT_REWARD("chat-reward"), REWARD_EVENTS("reward-events"), SUPER_LIKE_REWARD("super-like-reward"), INLINE_NATIVE_CHAT("inline-nativ-chat");

        private String id;
        Places(String id){
            this.id = id;
        }

        public String getId(){
            return id;
        }

        /**
         * An unknown id, including null, returns FEED, because no constant's id equals it.
         */
        public static Places getById(String id) {
            for (Places e : values()) {
                if (e.getId().equals(id)) return e;
            }
            return FEED;
        }

    }

    public enum Providers{
        YANDEX_NATIVE        (11),
        YANDEX_INTERSTETIAL  (17),
        MY_TARGET_NATIVE     (20),
        ADMOB_INTERSTITIAL   (46),
        ADMOB_NATIVE         (45),
        ADMOB_BANNER         (48),
        ADMOB_CARDS_NATIVE   (4800),
        FACEBOOK_NATIVE      (7),
        FACEBOOK_INTERSTITIAL(42),
        MAX_INLINE           (91),
        MAX_NATIVE           (88),
        MAX_CARDS_NATIVE     (9100),
        MAX_REWARD           (89),
        MAX_INTERSTITIAL     (90),
        MINTEGRAL_BANNER     (114),
        MINTEGRAL_INT        (113),
        UNITY_INT            (64),
        UNITY_BANNER         (65),

        BIGO_INT             (13402),
        BIGO_BANNER          (13403),
        BIGO_NATIVE          (13400);

        private int id;
        Providers(int id){
            this.id = id;
        }

        public int getId(){
            return id;
        }

        /**
         * Any id without a constant returns YANDEX_NATIVE, so such a unit gets a Yandex native
         * adapter and is shown through the Yandex native path.
         */
        public static Providers getById(int id) {
            for (Providers e : values()) {
                if (e.getId() == id) return e;
            }
            return YANDEX_NATIVE;
        }

    }

    /**
     * Picks the adapter class from the current unit's provider id. It returns early with no list
     * or no unit. MAX_INLINE, MAX_NATIVE and providers with no case here, such as the banner ids,
     * assign nothing.
     */
    protected void setCurrentAdapterByProvider() {
        if(mProvidersInfo.isEmpty()) return;
        if(mCurrentProviderUnit == null) return;
        Providers provider = Providers.getById(mCurrentProviderUnit.getProviderId());
        switch (provider){
            case YANDEX_NATIVE:
                mCurrentAdsAdapter = new YandexNativeAdsMediationAdapter();
                break;
            case MY_TARGET_NATIVE:
                mCurrentAdsAdapter = new MyTargetNativeAdsMediationAdapter();
                break;
            case FACEBOOK_NATIVE:
                mCurrentAdsAdapter = new FacebookNativeAdsMediationAdapter();
                break;
            case YANDEX_INTERSTETIAL:
                mCurrentAdsAdapter = new YandexInterstitialAdsMediationAdapter();
                break;
            case FACEBOOK_INTERSTITIAL:
                mCurrentAdsAdapter = new FacebookInterstitialAdsMediationAdapter();
                break;
            case ADMOB_INTERSTITIAL:
                mCurrentAdsAdapter = new AdMobInterstitialAdsMediationAdapter();
                break;
            case ADMOB_NATIVE:
                mCurrentAdsAdapter = new AdMobNativeAdsMediationAdapter();
                break;
            case MAX_INTERSTITIAL:
                mCurrentAdsAdapter = new MaxInterstitialAdsMediationAdapter();
                break;
            case MAX_INLINE:
                break;
            case MAX_NATIVE:
                break;
            case MAX_CARDS_NATIVE:
                mCurrentAdsAdapter = new MaxNativeFeedAdapter();
                break;
            case ADMOB_CARDS_NATIVE:
                mCurrentAdsAdapter = new AdmobNativeFeedAdapter();
                break;
            case MAX_REWARD:
                mCurrentAdsAdapter = new MaxRewardAdsMediationAdapter();
                break;
            case MINTEGRAL_INT:
                mCurrentAdsAdapter = new MintegralInterstitialAdsMediationAdapter();
                break;
            case UNITY_INT:
                mCurrentAdsAdapter = new UnityInterstitialAdsMediationAdapter();
                break;
            case BIGO_INT:
                mCurrentAdsAdapter = new BigoInterstitialAdsMediationAdapter();
                break;
            case BIGO_NATIVE:
                mCurrentAdsAdapter = new BigoNativeAdAdapter();
                break;
        }
    }

    /**
     * Must run after setCurrentAdapterByProvider. Passing this object as listener is what routes
     * the adapter's load and show callbacks back to the methods below.
     */
    private void initAdapterByProvider() {
        if(mCurrentAdsAdapter == null) return;
        mCurrentAdsAdapter.init(mContext, mActivity, mCurrentProviderUnit, this);
    }

    /**
     * Loading runs on whatever adapter the field holds; a null adapter means nothing loads and no
     * callback arrives.
     */
    private void loadAdByAdapter() {
        if(mCurrentAdsAdapter == null) return;
        mCurrentAdsAdapter.loadAd();
    }

    /**
     * Moves to the next unit after a failure. Past the end, it stops the placement and reports the
     * failure for the last unit tried; otherwise it repeats the build, init and load sequence.
     */
    public void tryNextProviderUnit() {
        if(!setCurrentProviderUnit(mCurrentIndexInProviderInfo+1)) {
            setState(AdapterState.PLACEMENT_STOPPED);
            if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
                HashMap<String, Object> attrs = new HashMap<>();
                attrs.put("placement_id", mCurrentProviderUnit.getPlacementId());
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_preload_fail", attrs);
                // Integer.valueOf requires a numeric placement id string. The time is measured
                // from START_LOADING, or is 0 if a later stamp has replaced it.
                logPndEvent("ad_failed", mCurrentProviderUnit.getPlacementId(), null, null, null, mCurrentProviderUnit.getAdGroup(), null, null, String.valueOf(getTimeBetween(TimestampTrigger.START_LOADING)));
                PNDTracker.getInstance().logAdLoadFailed(Integer.valueOf(mCurrentProviderUnit.getPlacementId()), mCurrentProviderUnit.getAdGroup(), getTimeBetween(TimestampTrigger.START_LOADING));
            }
            if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
                HashMap <String, String> attrs = new HashMap<>();
                attrs.put("name", "advert_view_error");
                attrs.put("placement_id", mCurrentProviderUnit.getPlacementId() == null ? String.valueOf(getPlaceId()) : mCurrentProviderUnit.getPlacementId());
                attrs.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                Statistic.getInstance().addEventV3(attrs);
            }
            // The "failed" status is sent even when there is no current unit.
            AdMediationProvider.getInstance().sendEvent("update_ad_status", getPlaceNamed(), "failed");
        }
        else{
            // Same three steps as after a server answer, now for the unit selected by the index
            // that was just advanced.
            setCurrentAdapterByProvider();
            initAdapterByProvider();
            loadAdByAdapter();
        }
    }


    /**
     * fakePlaceId must be non-null because isEmpty is called on it. An empty value means the place
     * id is reported as the real placement string. The value is stored on the unit so later
     * callbacks can resolve the same placement.
     */
    public int showAdvert(String fakePlaceId){
        if (mCurrentProviderUnit != null) {
            mCurrentProviderUnit.setFakePlacementId(fakePlaceId);
        }
        if (mCurrentProviderUnit != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
            params.put("block_id", mCurrentProviderUnit.getBlockId());
            // Example: showAdvert("") on a place whose id is "fullscreen_feed" reports
            // "fullscreen_feed" as both the real and the requested string.
            if (!fakePlaceId.isEmpty()) {
                params.put("placement_string_real", fakePlaceId);
            } else {
                params.put("placement_string_real", getPlaceId());
            }
            params.put("placement_string_requested", getPlaceId());
            params.put("status", getHumanReadableState()); //-- в каком состоянии находится блок
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_show_try", params);
        }
        // Read before the stamp below drops START_LOADING, for the preload failure further down.
        int loadTime = getTimeBetween(TimestampTrigger.START_LOADING);
        // The INTENT stamp replaces START_LOADING for this place. onDisplayed and onDisplayFailed
        // measure from here.
        HashMap<TimestampTrigger, Integer> trigger = new HashMap<>();
        trigger.put(TimestampTrigger.INTENT, (int) System.currentTimeMillis());
        statusTimestamps.put(getPlaceId(), trigger);
        if (mCurrentProviderUnit != null) {
            HashMap<String, String> attrs = new HashMap<>();
            attrs.put("name", "advert_view_try");
            attrs.put("placement_id", mCurrentProviderUnit.getPlacementId());
            if (!fakePlaceId.isEmpty()) {
                attrs.put("placement_string_real", fakePlaceId);
            } else {
                attrs.put("placement_string_real", getPlaceId());
            }
            attrs.put("placement_string_requested", getPlaceId());
            attrs.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            attrs.put("block_id", mCurrentProviderUnit.getBlockId());
            Statistic.getInstance().addEventV3(attrs);
        }
        Log.i("==adv", "TRY SHOW ADVERT");
        // With no adapter the show fails at once and is reported as a preload failure, using the
        // load time read above.
        if (mCurrentAdsAdapter == null) {
            if (mCurrentProviderUnit != null) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                if (!fakePlaceId.isEmpty()) {
                    params.put("placement_string_real", fakePlaceId);
                } else {
                    params.put("placement_string_real", getPlaceId());
                }
                params.put("placement_string_requested", getPlaceId());
                params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                params.put("block_id", mCurrentProviderUnit.getBlockId());
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_preload_fail", params);
                logPndEvent("ad_failed", mCurrentProviderUnit.getPlacementId(), null, null, null, mCurrentProviderUnit.getAdGroup(), null, null, String.valueOf(loadTime));
                PNDTracker.getInstance().logAdLoadFailed(Integer.valueOf(mCurrentProviderUnit.getPlacementId()), mCurrentProviderUnit.getAdGroup(), loadTime);
            }
            return CODE_SHOW_ERROR;
        }
        // Not loaded covers failed, stopped, shown or still loading. Only the event name differs
        // between these cases, and no reload is started here.
        if (!isLoaded()) {
            Log.i("==adv", "TRY SHOW BUT NOT LOADED");
            if (isLoading()) {
                if (mCurrentProviderUnit != null) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                    if (!fakePlaceId.isEmpty()) {
                        params.put("placement_string_real", fakePlaceId);
                    } else {
                        params.put("placement_string_real", getPlaceId());
                    }
                    params.put("placement_string_requested", getPlaceId());
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_show_cant_because_loading", params);
                }
            } else {
                if (mCurrentProviderUnit != null) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                    if (!fakePlaceId.isEmpty()) {
                        params.put("placement_string_real", fakePlaceId);
                    } else {
                        params.put("placement_string_real", getPlaceId());
                    }
                    params.put("placement_string_requested", getPlaceId());
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_show_cant_because_not_loading", params);
                }
            }
            return CODE_SHOW_ERROR;
        }
        return showAdvertByProvider(fakePlaceId);
    }

    /**
     * Each case fetches the ad from the adapter and either shows it or returns reportErrors. Any
     * case that reaches break falls through to the success event and onDisplayed. Provider ids
     * without a case here also reach that success path.
     */
    public int showAdvertByProvider(String fakePlaceId) {
        if(mCurrentProviderUnit == null) return CODE_SHOW_ERROR;
        Providers provider = Providers.getById(mCurrentProviderUnit.getProviderId());
        switch (provider){
            // The Yandex and Facebook native paths call onShown and onWatched right after starting
            // the activity. The MyTarget and AdMob native paths call neither here.
            case YANDEX_NATIVE:
                NativeAd nativeAd = (NativeAd) mCurrentAdsAdapter.getAd(String.valueOf(getPlaceId()));
                if(nativeAd != null) {
                    Intent intent = fillIntentByData(new Intent(mActivity, YandexNativeAdActivity.class));
                    mActivity.goToActivity(intent);
                    onShown();
                    onWatched();
                } else {
                    return reportErrors(fakePlaceId);
                }
                break;
            case MY_TARGET_NATIVE:
                com.my.target.nativeads.NativeAd nativeAdTarget = (com.my.target.nativeads.NativeAd) mCurrentAdsAdapter.getAd(String.valueOf(getPlaceId()));
                if(nativeAdTarget != null) {
                    Intent intent = fillIntentByData(new Intent(mActivity, MyTargetNativeAdActivity.class));
                    mActivity.goToActivity(intent);
                } else {
                    return reportErrors(fakePlaceId);
                }
                break;
            case FACEBOOK_NATIVE:
                com.facebook.ads.NativeAd nativeAdF = (com.facebook.ads.NativeAd) mCurrentAdsAdapter.getAd(String.valueOf(getPlaceId()));
                if(nativeAdF != null) {
                    Intent intent = fillIntentByData(new Intent(mActivity, FacebookNativeAdActivity.class));
                    mActivity.goToActivity(intent);
                    onShown();
                    onWatched();
                } else {
                    return reportErrors(fakePlaceId);
                }
                break;
            case YANDEX_INTERSTETIAL:
                InterstitialAd interstitialAd = mCurrentAdsAdapter.getAd();
                if(interstitialAd != null) {
                        // show is posted to the main looper so it runs on the UI thread.
                        // CODE_SHOW_SUCCESS is returned before the posted show actually runs.
                        Handler interstitialAdHandler = new Handler(Looper.getMainLooper());
                        interstitialAdHandler.post(interstitialAd::show);
                }
                else{
                    return reportErrors(fakePlaceId);
                }
                break;
            case FACEBOOK_INTERSTITIAL:
                com.facebook.ads.InterstitialAd fInterstitialAd = mCurrentAdsAdapter.getAd();
                // Besides being non-null, the Facebook ad must report itself loaded.
                if (fInterstitialAd != null && fInterstitialAd.isAdLoaded()) {
                    Handler facebookInterstitialAdHandler = new Handler(Looper.getMainLooper());
                    facebookInterstitialAdHandler.post(fInterstitialAd::show);
                }
                else{
                    return reportErrors(fakePlaceId);
                }
                break;
            case ADMOB_INTERSTITIAL:
                com.google.android.gms.ads.interstitial.InterstitialAd admobAd = mCurrentAdsAdapter.getAd();
                if(admobAd != null) {
                    Handler admobInterstitialAdHandler = new Handler(Looper.getMainLooper());
                    admobInterstitialAdHandler.post(() -> {

                        admobAd.show(mActivity);
                    });
                } else {
                    return reportErrors(fakePlaceId);
                }
                break;
            case ADMOB_NATIVE:
                com.google.android.gms.ads.nativead.NativeAd googleNativeAd = (com.google.android.gms.ads.nativead.NativeAd) mCurrentAdsAdapter.getAd(String.valueOf(getPlaceId()));
                if(googleNativeAd != null){
                    Intent intent = fillIntentByData(new Intent(mActivity, AdMobNativeAdActivity.class));
                    mActivity.goToActivity(intent);
                } else {
                    return reportErrors(fakePlaceId);
                }
                break;
            // Both feed-card providers pass the adapter itself and the place name to the activity
            // instead of showing an ad object here.
            case MAX_CARDS_NATIVE:
            case ADMOB_CARDS_NATIVE:
                Object ad = mCurrentAdsAdapter.getAd();
                if(ad != null){
                    mActivity.presentFeedAd(mCurrentAdsAdapter, getPlaceNamed());
                } else {
                    return reportErrors(fakePlaceId);
                }
                break;
            case MAX_INTERSTITIAL:
                MaxInterstitialAd maxAd = mCurrentAdsAdapter.getAd();
                if(maxAd != null && maxAd.isReady()){
                    // With an empty fakePlaceId the ad is shown without a placement string;
                    // otherwise the unit's placement id is passed, not fakePlaceId itself.
                    if (fakePlaceId.isEmpty()) {
                        maxAd.showAd();
                    } else {
                        maxAd.showAd(mCurrentProviderUnit.getPlacementId());
                    }
                }
                else{
                    return reportErrors(fakePlaceId);
                }
                break;
            case MAX_REWARD:
                MaxRewardedAd rewardedAd = mCurrentAdsAdapter.getAd();
                if(rewardedAd != null && rewardedAd.isReady())  {
                    rewardedAd.showAd();
                }
                else {
                    return reportErrors(fakePlaceId);
                }
                break;
            case MINTEGRAL_INT:
                MBNewInterstitialHandler mbAd = mCurrentAdsAdapter.getAd();
                if (mbAd != null && mbAd.isReady()) {
                    mbAd.show();
                }
                else {
                    return reportErrors(fakePlaceId);
                }
                break;
            case UNITY_INT:
                // No ad presence is checked, and the show is posted, so this path always returns
                // success. The adapter must implement IUnityAdsShowListener, or the cast fails
                // inside the posted task.
                Handler unityInterstitialAdHandler = new Handler(Looper.getMainLooper());
                unityInterstitialAdHandler.post(()->{
                    UnityAds.show(mActivity, mCurrentProviderUnit.getBlockId(), (IUnityAdsShowListener) mCurrentAdsAdapter);
                });
                break;
            case BIGO_INT:
                // The type check also rejects an adapter of another class that is still held in
                // the field. An expired Bigo ad is reported as an error.
                if (mCurrentAdsAdapter != null && mCurrentAdsAdapter instanceof BigoInterstitialAdsMediationAdapter) {
                    sg.bigo.ads.api.InterstitialAd bigoAd = mCurrentAdsAdapter.getAd();
                    if (bigoAd != null && !bigoAd.isExpired()) {
                        bigoAd.show();
                    } else {
                        return reportErrors(fakePlaceId);
                    }
                } else {
                    return reportErrors(fakePlaceId);
                }
                break;
            case BIGO_NATIVE:
                sg.bigo.ads.api.NativeAd bigoNativeAd = (sg.bigo.ads.api.NativeAd) mCurrentAdsAdapter.getAd(String.valueOf(getPlaceId()));
                if(bigoNativeAd != null) {
                    Intent intent = fillIntentByData(new Intent(mActivity, BigoNativeAdActivity.class));
                    mActivity.goToActivity(intent);
                    // The Bigo native path calls onShown only; onWatched is left to other code.
                    onShown();
                } else {
                    return reportErrors(fakePlaceId);
                }
                break;
        }

        // The unit was checked non-null at entry, so this block runs on every path that reaches
        // it.
        if (mCurrentProviderUnit != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
            if (!fakePlaceId.isEmpty()) {
                params.put("placement_string_real", fakePlaceId);
            } else {
                params.put("placement_string_real", getPlaceId());
            }
            params.put("placement_string_requested", getPlaceId());
            params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            params.put("block_id", mCurrentProviderUnit.getBlockId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_show_ok", params);
            onDisplayed(fakePlaceId);
        }
        return CODE_SHOW_SUCCESS;
    }

    /**
     * Sends a preload-failure event and an error statistic, then returns CODE_SHOW_ERROR so that
     * callers can write return reportErrors(...).
     */
    private int reportErrors(String fakePlaceId) {
        if (mCurrentProviderUnit != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
            if (!fakePlaceId.isEmpty()) {
                params.put("placement_string_real", fakePlaceId);
            } else {
                params.put("placement_string_real", getPlaceId());
            }
            params.put("placement_string_requested", getPlaceId());
            params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            params.put("block_id", mCurrentProviderUnit.getBlockId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_preload_fail", params);
        }
        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, String> attrs = new HashMap<>();
            attrs.put("name", "advert_view_error");
            attrs.put("placement_id", mCurrentProviderUnit.getPlacementId());
            if (!fakePlaceId.isEmpty()) {
                attrs.put("placement_string_real", fakePlaceId);
            } else {
                attrs.put("placement_string_real", getPlaceId());
            }
            attrs.put("placement_string_requested", getPlaceId());
            attrs.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            Statistic.getInstance().addEventV3(attrs);
        }
        return CODE_SHOW_ERROR;
    }

    /**
     * When onSuccessLoad received no network name or network place id, the provider title and the
     * block id are logged in their place. The time is measured from INTENT. Integer.valueOf
     * requires a numeric placement id.
     */
    protected void onDisplayed(String fakePlaceId) {

        logPndEvent("ad_displayed", mCurrentProviderUnit.getPlacementId(), getAdPlacementId(fakePlaceId), mCurrentProviderUnit.getImpressionNetworkName() == null ? mCurrentProviderUnit.getProviderTitle() : mCurrentProviderUnit.getImpressionNetworkName(), mCurrentProviderUnit.getImpressionNetworkPlaceId() == null ? mCurrentProviderUnit.getBlockId() : mCurrentProviderUnit.getImpressionNetworkPlaceId(), mCurrentProviderUnit.getAdGroup(), null, null, String.valueOf(getTimeBetween(TimestampTrigger.INTENT)));
        PNDTracker.getInstance().logAdDisplayed(Integer.valueOf(mCurrentProviderUnit.getPlacementId()), mCurrentProviderUnit.getAdGroup(), getAdPlacementId(fakePlaceId), mCurrentProviderUnit.getImpressionNetworkName() == null ? mCurrentProviderUnit.getProviderTitle() : mCurrentProviderUnit.getImpressionNetworkName(), mCurrentProviderUnit.getImpressionNetworkPlaceId() == null ? mCurrentProviderUnit.getBlockId() : mCurrentProviderUnit.getImpressionNetworkPlaceId(), getTimeBetween(TimestampTrigger.INTENT));
        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, String> attrs = new HashMap<>();
            attrs.put("name", "advert_view");
            attrs.put("placement_id", mCurrentProviderUnit.getPlacementId());
            attrs.put("placement_string_requested", getPlaceId());
            // Reads the fakePlaceId that showAdvert stored on the unit; an empty value reports the
            // place id as the real string.
            if (!mCurrentProviderUnit.getFakePlacementId().isEmpty()) {
                attrs.put("placement_string_real", mCurrentProviderUnit.getFakePlacementId());
            } else {
                attrs.put("placement_string_real", getPlaceId());
            }
            attrs.put("block_id", mCurrentProviderUnit.getBlockId());
            Log.d("STAT_LOG", new Gson().toJson(attrs));
            Statistic.getInstance().addEventV3(attrs);
        }
    }

    /**
     * keyAdInStore is the same place id string that is passed to getAd(String) when checking the
     * ad, so the started activity can look it up under that key.
     */
    private Intent fillIntentByData(Intent intent){
        intent.putExtra("keyAdInStore", String.valueOf(getPlaceId()));
        intent.putExtra("placement",  getPlaceNamed());
        intent.putExtra("providerId", String.valueOf(mCurrentProviderUnit.getProviderId()));
        intent.putExtra("placementId",  mCurrentProviderUnit.getPlacementId());
        intent.putExtra("placement_requested_id", getPlaceId());
        intent.putExtra("providerTitle", mCurrentProviderUnit.getProviderTitle());
        intent.putExtra("blockId", mCurrentProviderUnit.getBlockId());
        intent.putExtra("predicatedRevenue", mCurrentProviderUnit.getPredicatedRevenue());
        intent.putExtra("predicatedPrecision", mCurrentProviderUnit.getPredicatedPrecision());
        return intent;
    }

    /**
     * Requires an adapter; it throws if no unit has produced one yet.
     */
    public Object getAd() {
       return mCurrentAdsAdapter.getAd();
    }

    private String getAdvertKey() {
        return "adv" + getPlaceId();
    }

    /**
     * Empty when there is no unit, so the log lines still print.
     */
    private String getLogText() {
        return mCurrentProviderUnit != null ? "block_id " + mCurrentProviderUnit.getBlockId() + ", provider_id " + mCurrentProviderUnit.getProviderId() + ", place_id "+ getPlaceId()
                : "";
    }

    public abstract List<Integer> setAvailableProviders();
    public abstract String getPlaceId();
    public abstract String getPlaceNamed();

    /**
     * Null until a unit has been selected.
     */
    public Providers getCurrentProvider() {
        if (mCurrentProviderUnit == null) {
            return null;
        }
        return Providers.getById(mCurrentProviderUnit.getProviderId());
    }

    public int getMaxTimeForInterstitialsMisclick(){
        return mMaxTimeForInterstitialsMisclick;
    }

    /**
     * Called by the adapter when a load begins. It sets ADVERT_LOADING, which isLoading reports,
     * and starts the per-provider duration clock.
     */
    @Override
    public void onStartLoad() {
        setState(AdapterState.ADVERT_LOADING);
        Log.i("==adv", "START LOAD: "+ getLogText());
        Statistic.getInstance().increment(Statistic.FIELD_ADVERT_NEW_START_LOAD);
        if (mCurrentProviderUnit != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            params.put("block_id", mCurrentProviderUnit.getBlockId());
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "provider_load_start", params);
        }
        mStartLoadAdvertTimestamp = System.currentTimeMillis();
    }

    /**
     * Records the mediated network name and placement id on the unit. onDisplayed, onWatched and
     * onDisplayFailed read them later. The unit must be non-null here, because it is used before
     * any check.
     */
    @Override
    public void onSuccessLoad(String networkName, String networkPlacementId) {
        setState(AdapterState.LOADED);
        Log.i("==adv", "ADVERT LOADED: "+ getLogText());

        mCurrentProviderUnit.setImpressionNetworkName(networkName);
        mCurrentProviderUnit.setImpressionNetworkPlaceId(networkPlacementId);

        logPndEvent("ad_loaded", mCurrentProviderUnit.getPlacementId(), null, networkName, networkPlacementId, mCurrentProviderUnit.getAdGroup(), null, null, String.valueOf(getTimeBetween(TimestampTrigger.START_LOADING)));
        PNDTracker.getInstance().logAdLoaded(Integer.valueOf(mCurrentProviderUnit.getPlacementId()), mCurrentProviderUnit.getAdGroup(), networkName, networkPlacementId, getTimeBetween(TimestampTrigger.START_LOADING));

        Statistic.getInstance().increment(Statistic.FIELD_ADVERT_NEW_LOADED);
        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_preload_ok", params);
        }
        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            params.put("block_id", mCurrentProviderUnit.getBlockId());
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "provider_load_ok", params);
        }
        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, Object> params = new HashMap<>();
            // Example: a load that started at 1000 ms and finished at 3500 ms passes 2500 ms to
            // getTimeRange.
            params.put("duration", BaseApp.getTimeRange(System.currentTimeMillis() - mStartLoadAdvertTimestamp));
            params.put("placement_id", mCurrentProviderUnit.getPlacementId() == null ? getPlaceId() : mCurrentProviderUnit.getPlacementId());
            params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            params.put("block_id", mCurrentProviderUnit.getBlockId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "provider_load_time_on_success", params);
            mStartLoadAdvertTimestamp = 0;
        }
    }

    /**
     * Counts the failure and sends the error statistics. It then either advances to the next unit
     * or, below the limit, reloads the same adapter.
     */
    @Override
    public void onErrorLoad() {
        setState(AdapterState.LOADING_FAILED);
        mCountFailLoadingByProvider++;
        Log.i("==adv", "ERROR LOADING: "+ getLogText());
        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, String> attrs = new HashMap<>();
            attrs.put("name", "advert_error");
            attrs.put("placement_id", mCurrentProviderUnit.getPlacementId());
            attrs.put("placement_string_requested", getPlaceId());
            if (!mCurrentProviderUnit.getFakePlacementId().isEmpty()) {
                attrs.put("placement_string_real", mCurrentProviderUnit.getFakePlacementId());
            } else {
                attrs.put("placement_string_real", getPlaceId());
            }
            attrs.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            attrs.put("block_id", mCurrentProviderUnit.getBlockId());
            Statistic.getInstance().addEventV3(attrs);
        }
        Statistic.getInstance().increment(Statistic.FIELD_ADVERT_NEW_ERROR);
        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            params.put("block_id", mCurrentProviderUnit.getBlockId());
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "provider_load_fail", params);
        }
        if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("duration", BaseApp.getTimeRange(System.currentTimeMillis() - mStartLoadAdvertTimestamp));
            params.put("placement_id", mCurrentProviderUnit.getPlacementId());
            params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            params.put("block_id", mCurrentProviderUnit.getBlockId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "provider_load_time_on_fail", params);
            mStartLoadAdvertTimestamp = 0;
        }
        // The counter is reset before advancing, so the next unit starts from zero failures.
        if(mCountFailLoadingByProvider >= MAX_COUNT_FAIL_LOADING_ON_PROVIDER) {
            mCountFailLoadingByProvider = 0;
            tryNextProviderUnit();
        }
        else {
            loadAdByAdapter();
        }

    }

    /**
     * Moving to SHOWN makes isLoaded false, so a second showAdvert without a new load reports "not
     * loading".
     */
    @Override
    public void onShown() {
        setState(AdapterState.SHOWN);
    }

    @Override
    public void onOpen() {

    }

    @Override
    public void onClose() {

    }

    /**
     * The fakePlaceId is looked up in the placements map when it is non-empty, otherwise the place
     * id is. If there is no entry, the unit's placement id is parsed. Example: "" with no map
     * entry for the place id and a unit placement "42" returns 42. Map values must be Integers for
     * the cast.
     */
    private Integer getAdPlacementId(String fakePlaceId) {
        if (fakePlaceId.length() > 0) {
            if (AdvertSettingsProvider.getInstance().getPlacementsMap().get(fakePlaceId) == null) {
                return Integer.valueOf(mCurrentProviderUnit.getPlacementId());
            }
            return (Integer) AdvertSettingsProvider.getInstance().getPlacementsMap().get(fakePlaceId);
        }
        if (AdvertSettingsProvider.getInstance().getPlacementsMap().get(getPlaceId()) == null) {
            return Integer.valueOf(mCurrentProviderUnit.getPlacementId());
        }
        return (Integer) AdvertSettingsProvider.getInstance().getPlacementsMap().get(getPlaceId());
    }

    /**
     * Requires a current unit with a numeric placement id.
     */
    public void logIntentSuppressed(String fakePlaceId) {
        logPndEvent("ad_intent_suppressed", mCurrentProviderUnit.getPlacementId(), getAdPlacementId(fakePlaceId), null, null, mCurrentProviderUnit.getAdGroup(), null, null, null);
        PNDTracker.getInstance().logAdIntentSuppressed(Integer.valueOf(mCurrentProviderUnit.getPlacementId()), mCurrentProviderUnit.getAdGroup(), getAdPlacementId(fakePlaceId));
    }

    /**
     * Same requirements as logIntentSuppressed; only the event name differs.
     */
    public void logIntent(String fakePlaceId) {
        logPndEvent("ad_intent", mCurrentProviderUnit.getPlacementId(), getAdPlacementId(fakePlaceId), null, null, mCurrentProviderUnit.getAdGroup(), null, null, null);
        PNDTracker.getInstance().logAdIntent(Integer.valueOf(mCurrentProviderUnit.getPlacementId()), mCurrentProviderUnit.getAdGroup(), getAdPlacementId(fakePlaceId));
    }

    /**
     * The watched time is measured from the INTENT stamp set by showAdvert. The WATCHED stamp then
     * becomes the base for onClicked. The predicted revenue must be a parseable float string.
     */
    @Override
    public void onWatched() {
        // Read before the stamp below replaces the place's map and drops INTENT.
        int watchedTime = getTimeBetween(TimestampTrigger.INTENT);
        HashMap<TimestampTrigger, Integer> trigger = new HashMap<>();
        trigger.put(TimestampTrigger.WATCHED, (int) System.currentTimeMillis());
        statusTimestamps.put(getPlaceId(), trigger);

        logPndEvent("ad_watched", mCurrentProviderUnit.getPlacementId(), getAdPlacementId(mCurrentProviderUnit.getFakePlacementId()), mCurrentProviderUnit.getImpressionNetworkName(), mCurrentProviderUnit.getImpressionNetworkPlaceId(), mCurrentProviderUnit.getAdGroup(), mCurrentProviderUnit.getPredicatedRevenue(), mCurrentProviderUnit.getPredicatedPrecision(), String.valueOf(watchedTime));
        PNDTracker.getInstance().logAdWatched(Integer.valueOf(mCurrentProviderUnit.getPlacementId()), mCurrentProviderUnit.getAdGroup(), getAdPlacementId(mCurrentProviderUnit.getFakePlacementId()), mCurrentProviderUnit.getImpressionNetworkName(), mCurrentProviderUnit.getImpressionNetworkPlaceId(), watchedTime, Float.valueOf(mCurrentProviderUnit.getPredicatedRevenue()), mCurrentProviderUnit.getPredicatedPrecision());
    }

    /**
     * includePrecision controls whether revenue and precision are sent. The time is measured from
     * WATCHED and is 0 if a later START_LOADING or INTENT stamp has replaced it.
     */
    @Override
    public void onClicked(String adNetworkName, String adNetworkPlacementId, boolean includePrecision) {
        logPndEvent("ad_clicked", mCurrentProviderUnit.getPlacementId(), getAdPlacementId(mCurrentProviderUnit.getFakePlacementId()), adNetworkName, adNetworkPlacementId, mCurrentProviderUnit.getAdGroup(), includePrecision ? mCurrentProviderUnit.getPredicatedRevenue() : null, includePrecision ? mCurrentProviderUnit.getPredicatedPrecision() : null, String.valueOf(getTimeBetween(TimestampTrigger.WATCHED)));
        PNDTracker.getInstance().logAdClicked(Integer.valueOf(mCurrentProviderUnit.getPlacementId()), mCurrentProviderUnit.getAdGroup(), getAdPlacementId(mCurrentProviderUnit.getFakePlacementId()), adNetworkName, adNetworkPlacementId, getTimeBetween(TimestampTrigger.WATCHED), includePrecision ? Float.valueOf(mCurrentProviderUnit.getPredicatedRevenue()) : null, includePrecision ? mCurrentProviderUnit.getPredicatedPrecision() : null);
    }

    /**
     * Reports the failure with the time since INTENT and the network data stored by onSuccessLoad.
     */
    @Override
    public void onDisplayFailed() {
        PNDTracker.getInstance().logAdFailed(Integer.valueOf(mCurrentProviderUnit.getPlacementId()), mCurrentProviderUnit.getAdGroup(), getAdPlacementId(mCurrentProviderUnit.getFakePlacementId()), mCurrentProviderUnit.getImpressionNetworkName(), mCurrentProviderUnit.getImpressionNetworkPlaceId(), getTimeBetween(TimestampTrigger.INTENT));
    }

    public enum TimestampTrigger{
        START_LOADING, INTENT, WATCHED
    }

    /**
     * Returns 0 when the place has no map or the trigger is absent. The stamps and the current
     * time are both truncated to int, and the int subtraction wraps, so the result is right while
     * the span is under 2^31 ms. Example: stored 2147483000, one second later now truncates to
     * -2147483296, and the difference wraps to 1000.
     */
    private int getTimeBetween(TimestampTrigger trigger) {
        return statusTimestamps.get(getPlaceId()) != null && statusTimestamps.get(getPlaceId()).get(trigger) != null ? (int) System.currentTimeMillis() - statusTimestamps.get(getPlaceId()).get(trigger) : 0;
    }

    /**
     * Builds one log line per status and writes it at error level. An unknown status logs an empty
     * message. A null placementId prints as "null" under %d.
     */
    private void logPndEvent(String status,
                             String blockId,
                             Integer placementId,
                             String networkName,
                             String networkPlacementId,
                             String adGroup,
                             String revenue,
                             String precision,
                             String time) {
        String message = "";
        switch (status) {
            case "ad_loaded":
                message = String.format(Locale.ENGLISH, "[AD LOADED] adUnit: %s, group: %s, network name: %s, network placement Id: %s, time: %s",
                        blockId, adGroup, networkName, networkPlacementId, time);
                break;
            case "ad_failed":
                message = String.format(Locale.ENGLISH, "[AD LOAD FAILED] adUnit: %s, group: %s, time: %s",
                        blockId, adGroup, time);
                break;
            case "ad_intent":
                message = String.format(Locale.ENGLISH, "[AD INTENT] adUnit: %s, group: %s, placement id: %d", blockId, adGroup, placementId);
                break;
            case "ad_intent_suppressed":
                message = String.format(Locale.ENGLISH, "[AD INTENT SUPPRESSED] adUnit: %s, group: %s, placement id: %d", blockId, adGroup, placementId);
                break;
            case "ad_displayed":
                message = String.format(Locale.ENGLISH, "[AD DISPLAYED] adUnit: %s, group: %s, placement Id: %d, network name: %s, network placement Id: %s, time: %s",
                        blockId, adGroup, placementId, networkName, networkPlacementId, time);
                break;
            case "ad_watched":
                message = String.format(Locale.ENGLISH, "[AD WATCHED] adUnit: %s, group: %s, placement Id: %d, network name: %s, network placement Id: %s, time: %s, revenue: %s, precision: %s",
                        blockId, adGroup, placementId, networkName, networkPlacementId, time, revenue, precision);
                break;
            case "ad_clicked":
                message = String.format(Locale.ENGLISH, "[AD CLICKED] adUnit: %s, group: %s, placement Id: %d, network name: %s, network placement Id: %s, time: %s, revenue: %s, precision: %s",
                        blockId, adGroup, placementId, networkName, networkPlacementId, time, revenue, precision);
                break;
        }
        Log.e("PNDEvent", message);
    }

}
