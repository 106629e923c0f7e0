/*
 * Hosts the app's web front end in a WebView and connects it to native features. Before the first
 * load, cookies carry session, device, locale and attribution values, and later changes are pushed
 * into the page by evaluating JavaScript against window.webviewBridgeJs. Install events from
 * WelcomeActivity arrive through an Rx subscription. They are pushed at once, or queued in
 * missedCookies until the first page finishes. The page calls back through the WebViewListener
 * methods to load, show and rotate ads, toggle the native signup fragment, clear cookies or log
 * out. Inline ads rotate on mAdHandler, which onResume starts and onPause stops.
 */
package com.galbeto.core.ui.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;

import cloud.itpub.api.PNDTracker;

import com.andremion.louvre.PndMultipicker;
import com.galbeto.core.BuildConfig;
import com.galbeto.core.R;
import com.galbeto.core.application.BaseApp;
import com.galbeto.core.application.CoreApp;
import com.galbeto.core.mediation.base.AdEventsObservable;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.base.OnAdStateListener;
import com.galbeto.core.mediation.place.IMediationPlaceable;
import com.galbeto.core.oapi.OapiRequest;
import com.galbeto.core.oapi.OapiSession;
import com.galbeto.core.providers.AdvertSettingsProvider;
import com.galbeto.core.signup.SignupFragment;
import com.galbeto.core.ui.WelcomeActivity;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.utils.BaseUtils;
import com.galbeto.core.utils.ImageChooser;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.Statistic;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.galbeto.core.utils.websockets.WebSocketMsg;
import com.galbeto.core.view.ExtendedCardStackView;
import com.galbeto.core.webapp.WebAppInterface;
import com.galbeto.core.webapp.WebViewChromeClient;
import com.galbeto.core.webapp.pickerphoto.PickPhotoMethod;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.disposables.Disposable;

/**
 * Implements WebViewListener so the page bridge can drive it. It also implements
 * AdEventsObservable so AdMediationProvider can deliver ad events through notify.
 */
public class WebViewActivity extends BaseActivity implements WebViewListener,
        ImageChooser.OnFileSelectedListener,
        AdEventsObservable {

    public static final String EXTRA_OAUTH_URL = "OAUTH_URL";

    @BindView(R.id.webView_login)
    LollipopFixedWebView webView;

    /**
     * Every snippet begins with a window.webviewBridgeJs guard, so evaluating it before the page
     * has defined the bridge does nothing instead of raising a script error.
     */
    private String jsBack = "window.webviewBridgeJs && window.webviewBridgeJs.goBack()";
    private String jsAdvId = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('set_adv_id', '%s')";
    private String jsDeeplink = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('set_deeplink', '%s')";
    /**
     * The %s here is not quoted, so the inserted text becomes a raw JavaScript expression. A
     * numeric id becomes a number, and a null id is formatted as the text null, which is
     * JavaScript null.
     */
    private String jsTrackId = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('set_track_id', %s)";
    private String jsActivityState = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('set_activity_state', '%s')";


    /**
     * Takes an object literal built by updateAdsStatus, for example { 'status': 'loaded',
     * 'placement': 'p1' }, inserted unquoted as the call's argument.
     */
    private String jsAdsUpdateStatus = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('ads_update_status', %s)";

    private String jsAdsUpdateProviderStatus = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('provider_failed', %s)";

    private String jsAdsDisable = "window.webviewBridgeJs && window.webviewBridgeJs.invokeMethod('disable_ads', %s)";

    /**
     * Created in onCreate only when the WebView is bound. onActivityResult hands picked photos to
     * it.
     */
    private WebViewChromeClient mChromeClient;
    /**
     * Set by setDefaultCookie. Until then, handle drops install events instead of queuing them.
     */
    private boolean isCookieSetted = false;
    /**
     * Set by the first onPageFinished and never reset, so events are queued only before that first
     * load completes.
     */
    private boolean isFirstPageLoaded = false;
    /**
     * Filled by checkIfFromPush from the "url" extra, used once to build the start URL, then set
     * back to null.
     */
    private String mNavigationPostfix;

    /**
     * Names of install events that arrived before the first page finished. Duplicates are harmless
     * because the replay checks with contains and then clears the list.
     */
    private ArrayList<String> missedCookies = new ArrayList<>();
    @BindView(R.id.logo)
    ImageView mLogo;
    @BindView(R.id.text_loading)
    TextView mTextLoading;

    private AdMediationProvider mMediationProvider = AdMediationProvider.getInstance();
    private Handler mPreloaderHandler;
    private Disposable mInstallSubscription;
    private FrameLayout mAdContainer;
    /**
     * Placement whose ad the rotation loads on every tick. A change of placement triggers the
     * pseudo view in startLoadInlineAd.
     */
    private String mBottomPlacement;

    @BindView(R.id.card_stack_view)
    ExtendedCardStackView mCardStackView;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_webview;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker still reaches handleCallback, with null instead of a list of URIs.
        if (requestCode == PickPhotoMethod.RequestCodePicker) {
            if (data != null) {
                List<Uri> selected = PndMultipicker.getSelection(data);
                mChromeClient.handleCallback(selected);
            } else {
                mChromeClient.handleCallback(null);
            }
        }
    }


    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions nothing
        // is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }

    private ConsentInformation consentInformation;

    /**
     * Asks the User Messaging Platform for fresh consent info without the under-age tag. On
     * success it logs whether a form exists and loads it if so. Update errors end in an empty
     * callback, so the flow just stops.
     */
    private void checkAdmobGDPRConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // The consent information state was updated.
                    // You are now ready to check if a form is available.
                    if (consentInformation.isConsentFormAvailable()) {
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADMOB_CONSENT", "consent_form_available");
                        loadForm();
                    } else {
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADMOB_CONSENT", "consent_form_not_available");
                    }
                },
                formError -> {
                }
        );
    }

    /**
     * Loads the consent form, then branches on the current status. Only REQUIRED shows the form;
     * every other status just logs a metric.
     */
    private void loadForm() {
        // Loads a consent form.
        UserMessagingPlatform.loadConsentForm(
                this,
                consentForm -> {
                    int consentStatus = consentInformation.getConsentStatus();
                    if (consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADMOB_CONSENT", "consent_required");

                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADMOB_CONSENT", "consent_show");
                        // The dismiss callback calls loadForm again, so the status is read anew
                        // after the form closes. OBTAINED then logs and stops, while a status
                        // still REQUIRED shows the form again.
                        consentForm.show(
                                this,
                                formError -> loadForm());
                    } else if (consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADMOB_CONSENT", "consent_not_required");
                    } else if (consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADMOB_CONSENT", "consent_obtained");
                    } else {
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADMOB_CONSENT", "consent_unknown_status");
                    }
                },
                formError -> {
                }
        );
    }

    /**
     * The order matters. checkIfFromPush must run before the start URL is built, and
     * setDefaultCookie must run before loadUrl so that the first request already carries the
     * cookies.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "on_start_2");

        // handle drops any event delivered before setDefaultCookie runs further down, because
        // isCookieSetted is still false then. Stream errors are swallowed.
        mInstallSubscription = WelcomeActivity.getInstallSubject()
                .subscribe(
                        this::handle,
                        e -> {
                        }
                );

        requestNotificationPermission();
        mTextLoading.setText(R.string.loading_page);

        checkIfFromPush();

        // Native signup is shown when enabled and no session token exists. Otherwise the consent
        // flow runs, and it also requires a token.
        if (checkNativeSignupNeeded()) {
            showSignup();
        } else {
            checkConsent();
        }

        if (webView != null) {
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
            // The page stays invisible behind the logo and loading text until onPageFinished sets
            // alpha back to 1.
            webView.setAlpha(0);

            WebSettings webBrowserSettings = webView.getSettings();

            webBrowserSettings.setAllowFileAccess(true);
            webBrowserSettings.setDomStorageEnabled(true);

            webBrowserSettings.setJavaScriptEnabled(true);
            webBrowserSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            setDefaultCookie();

            mChromeClient = new WebViewChromeClient(this);

            // Page scripts reach WebAppInterface under window.webviewBridgeNative. The name must
            // match what the page calls.
            webView.addJavascriptInterface(new WebAppInterface(this), "webviewBridgeNative");

            String baseUrl = !isPostfixOnDomain(mNavigationPostfix) ? String.format(Locale.getDefault(), "https://%s/app/", CoreApp.getDomain())
                    : String.format(Locale.getDefault(), "https://%s%s", CoreApp.getDomain(), mNavigationPostfix);
            // Cleared so the push target is used for this first load only.
            mNavigationPostfix = null;

            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "start_load_url_3");
            webView.loadUrl(baseUrl);
            webView.setWebChromeClient(mChromeClient);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "web_view_loaded_4");
                    isFirstPageLoaded = true;
                    webView.setAlpha(1);
                    mLogo.setVisibility(View.GONE);
                    mTextLoading.setVisibility(View.GONE);
                    // Queued events replay in the fixed order adv, track, deeplink, whatever order
                    // they arrived in.
                    if (missedCookies.size() > 0) {

                        if (missedCookies.contains("adv")) {
                            setAdvId();
                        }

                        if (missedCookies.contains("track")) {
                            setTrackInstallId();
                        }

                        if (missedCookies.contains("deeplink")) {
                            setDeeplink();
                        }

                        missedCookies.clear();
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // WebResourceError.getErrorCode exists only from API 23, so older devices
                    // report the literal null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "web_view_on_receive_error::" + error.getErrorCode());
                    } else {
                        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "web_view_on_receive_error::null");
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "web_view_on_receive_http_error::" + errorResponse.getStatusCode());
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The base implementation cancels the request, so a page with a certificate
                    // error does not load. This override only adds the metric.
                    super.onReceivedSslError(view, handler, error);
                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "web_view_on_receive_ssl_error::" + error.toString());

                }
            });
        } else {
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "on_start_has_web_view_3");
        }

        initCardStack(mCardStackView);
        // Inline show and hide requests are ignored until initInlineAd has found the ad container.
        setInlineListener(
                (needToShowInline) -> {
                    if (mAdContainer != null) {
                        if (needToShowInline) {
                            showInlineAdvert();
                        } else {
                            hideInlineAdvert();
                        }
                    }
                }
        );
    }

    private static boolean isPostfixOnDomain(String postfix) {
        if (postfix == null) return false;
        if (postfix.isEmpty()) return true;
        char first = postfix.charAt(0);
        return first == '/' || first == '?' || first == '#';
    }

    /**
     * Extras are removed after being read, so a later read of the same intent does not navigate or
     * count the click again.
     */
    private void checkIfFromPush() {
        if (getIntent().getExtras() != null) {
            final Object rawUrl = getIntent().getExtras().get("url");
            if (rawUrl != null) {
                mNavigationPostfix = getIntent().getStringExtra("url");
                getIntent().removeExtra("url");
            }
        }

        if (getIntent().getExtras() != null) {

            final Object rawType = getIntent().getExtras().get("notifyType");
            final Object rawTimestamp = getIntent().getExtras().get("notifyTimestamp");

            // Both keys must be present. getInt and getLong would otherwise return 0 and record a
            // click that never happened.
            if (rawType != null && rawTimestamp != null) {
                int notifyType = getIntent().getExtras().getInt("notifyType");
                long notifyTimestamp = getIntent().getExtras().getLong("notifyTimestamp");

                // The counter id is offset by the type. For example, notifyType 3 increments
                // counter 5203 by 1 at the notification's timestamp.
                Statistic.getInstance().increment(5200 + notifyType, 1, notifyTimestamp);
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "NOTIFICATIONS", "click_" + notifyType);
                getIntent().removeExtra("notifyType");
                getIntent().removeExtra("notifyTimestamp");
            }
        }
    }

    /**
     * Routes one install event. It is dropped before cookies are seeded and queued before the
     * first page loads; after that, it is pushed into the page at once. Unknown event names are
     * ignored.
     */
    private void handle(String event) {
        if (!isCookieSetted) return;

        if (isFirstPageLoaded) {

            switch (event) {
                case "adv":
                    setAdvId();
                    break;
                case "track":
                    setTrackInstallId();
                    break;
                case "deeplink":
                    setDeeplink();
                    break;
                default:
                    break;
            }
        } else {
            missedCookies.add(event);
        }
    }

    private void setDefaultCookie() {
        Map<String, String> cookies = new HashMap<>();

        String oapiUrl = OapiRequest.getOapiUrl();
        String token = SharedPrefs.getInstance().getToken();
        String deviceId = Statistic.getDeviceId();
        String assistId = String.valueOf(SharedPrefs.getInstance().getInt(SharedPrefs.KEY_ASSIST_ID));
        String supportId = SharedPrefs.getInstance().get(SharedPrefs.KEY_SUPPORT_ID);
        String appVersionCode = String.valueOf(BuildConfig.VERSION_CODE);
        String appVersionName = BuildConfig.VERSION_NAME;
        Locale locale = BaseUtils.getLocale();
        // Built as language-country, for example "en-US". A locale with no country gives "en-".
        String defaultLocale = String.format(Locale.getDefault(), "%s-%s", locale.getLanguage(), locale.getCountry());

        String trackId = SharedPrefs.getPersistInstance().get(SharedPrefs.KEY_TRACK_ID);
        String gaid = BaseApp.getGoogleAid();
        String appId = String.valueOf(CoreApp.getAppId());
        String wsUrl = WebSocketMsg.getWsUrl();
        String deeplink = SharedPrefs.getInstance().get(SharedPrefs.KEY_PND_USER_CAMPAIGN_DEEPLINK);
        boolean enableNativePageSignup = SharedPrefs.getInstance().getBoolean(SharedPrefs.KEY_ENABLE_NATIVE_PAGE_SIGNUP, false);

        // Set before the cookies are written, so install events from this point on are handled
        // instead of dropped.
        isCookieSetted = true;

        cookies.put("apiUrl", oapiUrl);
        // Optional values are added only when present. supportId is added unconditionally, and a
        // null there is formatted into the text "null".
        if (token != null) {
            cookies.put("token", token);
        }
        cookies.put("deviceId", deviceId);
        cookies.put("assistId", assistId);
        cookies.put("supportId", supportId);
        cookies.put("appVersionCode", appVersionCode);
        cookies.put("appVersionName", appVersionName);
        cookies.put("locale", defaultLocale);
        cookies.put("vendor", OapiRequest.VENDOR_ANDROID);
        // Sent as 1 or 0 rather than true or false.
        cookies.put("enableNativePageSignup", String.valueOf(enableNativePageSignup ? 1 : 0));

        if (deeplink != null) {
            cookies.put("deeplink", deeplink);
        }

        if (trackId != null) {
            cookies.put("trackId", trackId);
        }

        if (gaid != null) {
            cookies.put("advId", gaid);
        }

        // The country code is added only after the tracker's device info has been initialised and
        // reports a country.
        if (CoreApp.isPNDTrackerDeviceInfoInited()) {
            if (PNDTracker.getInstance().getDeviceInfo() != null && PNDTracker.getInstance().getDeviceInfo().getCountry() != null) {
                cookies.put("biCountryCode", PNDTracker.getInstance().getDeviceInfo().getCountry());
            }
        }

        cookies.put("appId", appId);
        cookies.put("wsChatUrl", wsUrl);

        // HashMap iteration order is arbitrary, but each setCookie call is independent, so the
        // order does not matter.
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            CookieManager.getInstance().setCookie("https://" + CoreApp.getDomain(), String.format(Locale.getDefault(), "%s=%s", entry.getKey(), entry.getValue()));
        }

        // Only cookie names are logged, values may contain the session token
        Log.e("Cookies", cookies.keySet().toString());
    }

    @Override
    public void evaluateJavascript(String jsString) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (webView != null) {
                Log.e("JS", jsString);
                webView.evaluateJavascript(jsString, null);
            }
        });
    }

    @Override
    public void startLoadAd(String placement) {
        IMediationPlaceable placeable = mMediationProvider.getOrCreate(placement);
        if (placeable == null) return;
        Log.e("Ads", "Start loading ad for placement: " + placement);
        AdMediationProvider.getInstance().registerObserver(this);
        placeable.init(this, this);

        // Подписка на событие загрузки конкретной рекламы
        placeable.setAdStateListener(new OnAdStateListener() {
            @Override
            public void onSuccessLoad(String placement) {
                // Only fullscreen placements get the extra log line. Every placement still reaches
                // the page.
                if(placement.contains("fullscreen")) {
                    Log.d("AD_STATUS_CHANGE", "loaded");
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> updateAdsStatus("loaded", placement));
            }

            @Override
            public void onProviderFailed(String placement) {
                if(placement.contains("fullscreen")) {
                    Log.d("AD_STATUS_CHANGE", "provider failed");
                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> updateProviderStatus(placement));
            }
        });

    }

    private long mAdInlineDelay;

    /**
     * Загрузка/Отображение конкретной inline рекламы
     */
    @Override
    public void startLoadInlineAd(String placement, long delay) {
        IMediationPlaceable placeable = mMediationProvider.getOrCreate(placement);
        if (placeable == null) return;

        if (mBottomPlacement != null && !mBottomPlacement.equals(placement)) {
            runOnUiThread(() -> {
                placeable.showPseudoView(this, mAdContainer);
            });
        }
        mBottomPlacement = placement;
        mAdInlineDelay = delay;
        // Destroying the placeable here lets the next tick's init load a fresh ad into the
        // container.
        placeable.destroy();
        initInlineAd();
    }

    @Override
    public void showAdvert(String placementName, long delay, String advertId) {
        // Unknown placements are ignored.
        IMediationPlaceable placeable = mMediationProvider.getOrCreate(placementName);
        if (placeable == null) return;
        showAdPreloader(placeable, delay, advertId);
    }

    @Override
    public String getAdStatus(String placementName) {
        IMediationPlaceable placeable = mMediationProvider.getOrCreate(placementName);
        if (placeable == null) return null;
        // Every placeable the provider returns must extend AdsMediationBase, or this cast throws
        // ClassCastException.
        AdsMediationBase placement = (AdsMediationBase) placeable;
        return placement.getHumanReadableState();
    }

    /**
     * Does nothing unless an ad is already loaded. With a positive delay, a progress dialog covers
     * the wait, and the delayed message hides it and then shows the ad. A zero or negative delay
     * shows the ad at once.
     */
    private void showAdPreloader(IMediationPlaceable placeable, long delay, String advertId) {
        if (!placeable.isAdLoaded()) return;

        if (delay > 0) {
            mPreloaderHandler = new Handler(message -> {
                hideProgress();
                placeable.showAdvert(advertId);
                return true;
            });
            showProgress(getResources().getString(R.string.ad_preloader_text));
            mPreloaderHandler.sendEmptyMessageDelayed(0, delay);
        } else {
            placeable.showAdvert(advertId);
        }
    }

    private void updateProviderStatus(String placement) {
        // Example: placement "p1" produces { 'placement': 'p1' }, passed unquoted into the
        // provider_failed call.
        String mapString = String.format(Locale.getDefault(), "{ 'placement': '%s' }", placement);
        if (webView != null) {
            String jsString = String.format(Locale.getDefault(), jsAdsUpdateProviderStatus, mapString);
            Log.e("JS", jsString);
            webView.evaluateJavascript(jsString, null);
        }
    }

    private void updateAdsStatus(String status, String placement) {
        String mapString = String.format(Locale.getDefault(), "{ 'status': '%s', 'placement': '%s' }", status, placement);
        if (webView != null) {
            String jsString = String.format(Locale.getDefault(), jsAdsUpdateStatus, mapString);
            Log.e("JS", jsString);
            webView.evaluateJavascript(jsString, null);
        }
    }

    @Override
    public void hideCardAd() {
        runOnUiThread(this::hideCardView);
    }

    /**
     * Looks up the container lazily and makes it visible. It then restarts the tick chain so a
     * load happens at once; removing pending messages first keeps only one chain alive.
     */
    private void initInlineAd() {
        mAdContainer = findViewById(R.id.inline_ads_container);
        if (mAdContainer == null) return;
        mAdContainer.setVisibility(View.VISIBLE);
        try {
            mAdHandler.removeMessages(0);
            mAdHandler.sendEmptyMessage(0);
        } catch (Exception e) { }
    }

    @Override
    public void showInlineAdvert() {
        // Posted to the main thread because the page bridge may call it from another thread.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {
            if (mAdContainer != null) mAdContainer.setVisibility(View.VISIBLE);
            startInlineAdsRotation();
        });
    }

    @Override
    public void hideInlineAdvert() {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {
            if (mAdContainer != null) {
                mAdContainer.setVisibility(View.GONE);
                // Removing the views also drops the ad currently shown, so the next show starts
                // from an empty container.
                mAdContainer.removeAllViews();
            }
            stopInlineAdsRotation();
        });
    }

    /**
     * Each tick loads an ad into the container and then schedules the next tick after
     * mAdInlineDelay. For example, a delay of 30000 reloads the ad every 30 seconds. The chain
     * runs until removeMessages(0) is called.
     */
    private Handler mAdHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            loadInlineAdvertFromHandler();
            mAdHandler.sendEmptyMessageDelayed(0, mAdInlineDelay);

            return true;
        }
    });

    private void stopInlineAdsRotation() {
        if (mAdHandler != null) mAdHandler.removeMessages(0);
    }

    private void startInlineAdsRotation() {
        if (mAdHandler != null) {
            mAdHandler.removeMessages(0);
            mAdHandler.sendEmptyMessage(0);
        }
    }

    /**
     * If the placement cannot be resolved, the container is hidden and the rotation stopped
     * instead of retrying every tick.
     */
    private void loadInlineAdvertFromHandler() {
        IMediationPlaceable placeable = AdMediationProvider.getInstance().getOrCreate(mBottomPlacement);
        if (placeable == null) {
            hideInlineAdvert();
            return;
        }
        placeable.init(this, this, mAdContainer);
    }

    /**
     * Нотификация
     */
    @Override
    public void notify(String event, String placement, String jsonData) {
        switch (event) {
            case "update_ad_status":
                if(placement.contains("fullscreen")) {
                    Log.d("AD_STATUS_CHANGE", jsonData);
                }
                updateAdsStatus(jsonData, placement);
                break;
            case "disable_ads":
                onDisableAd(placement);
                break;
        }
    }

    /**
     * Example: placement "p1" produces { 'placement' : 'p1' }, passed unquoted into the
     * disable_ads call.
     */
    private void onDisableAd(String placement) {
        String mapString = String.format(Locale.getDefault(), "{ 'placement' : '%s' }", placement);
        if (webView != null) {
            String jsString = String.format(Locale.getDefault(), jsAdsDisable, mapString);
            webView.evaluateJavascript(jsString, null);
        }

    }



    @Override
    public void onFileSelected(File file) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handed to the page's own goBack only while the WebView has history. Otherwise
        // the default back handling runs, normally closing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.evaluateJavascript(jsBack, null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the persisted track id each time rather than a cached copy, and inserts it unquoted
     * through jsTrackId.
     */
    private void setTrackInstallId() {
        String trackId = SharedPrefs.getPersistInstance().get(SharedPrefs.KEY_TRACK_ID);

        if (webView != null) {
            String jsString = String.format(Locale.getDefault(), jsTrackId, trackId);

            webView.evaluateJavascript(jsString, null);

            Log.e("JS", jsString);
        }
    }

    /**
     * Tells the page about the lifecycle state, either "resume" or "pause", from onResume and
     * onPause.
     */
    private void sendActivityState(String state) {
        if (webView != null) {
            String jsString = String.format(Locale.getDefault(), jsActivityState, state);

            webView.evaluateJavascript(jsString, null);

            Log.e("JS", jsString);
        }
    }

    private void setDeeplink() {
        String deeplink = SharedPrefs.getInstance().get(SharedPrefs.KEY_PND_USER_CAMPAIGN_DEEPLINK);
        // Escape the value so it stays inside the single-quoted JS string literal
        if (deeplink != null) {
            // The backslash is replaced first so that the backslashes added for quotes are not
            // doubled. For example, O'Brien becomes O\'Brien.
            deeplink = deeplink.replace("\\", "\\\\").replace("'", "\\'");
        }

        if (webView != null) {
            String jsString = String.format(Locale.getDefault(), jsDeeplink, deeplink);

            webView.evaluateJavascript(jsString, null);

            Log.d("JS", jsString);
        }
    }

    /**
     * Unlike setDeeplink, the value is placed between quotes without escaping.
     */
    private void setAdvId() {
        String gaid = BaseApp.getGoogleAid();

        if (webView != null) {
            String jsString = String.format(Locale.getDefault(), jsAdvId, gaid);

            webView.evaluateJavascript(jsString, null);

            Log.e("JS", jsString);
        }
    }

    @Override
    public void clearCookies() {
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
        }

        // From API 22, removeAllCookies plus flush writes the removal to storage. Older versions
        // need a CookieSyncManager sync around the removal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("Cookies", "Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d("Cookies", "Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * True only when native signup is enabled and no session token exists. An enabled flag with a
     * token returns false.
     */
    private boolean checkNativeSignupNeeded() {
        boolean isNativeSignupEnabled = SharedPrefs.getInstance().getBoolean(SharedPrefs.KEY_ENABLE_NATIVE_PAGE_SIGNUP, false);
        String token = OapiSession.getInstance().getToken();

        return isNativeSignupEnabled && token == null;
    }

    public String mGenderSignup;

    @BindView(R.id.signup_container)
    FrameLayout mSignupContainer;

    /**
     * Guards against adding a second SignupFragment. hideSignup only hides the container, so a
     * later showSignup just makes the existing fragment visible again.
     */
    private boolean mSignupIsMounted = false;

    @Override
    public void showSignup() {
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "signup_native_shown");
        if (mSignupContainer != null) {
            mSignupContainer.setVisibility(View.VISIBLE);
        }

        if (mSignupIsMounted) return;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.signup_container, new SignupFragment());
        // Allows a commit after state has been saved, so a late call does not throw, though the
        // transaction may be lost on restore.
        ft.commitAllowingStateLoss();
        mSignupIsMounted = true;
    }

    @Override
    public void hideSignup() {
        if (mSignupContainer != null) {
            mSignupContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Consent is checked only for logged-in users, and only when the advert settings ask for it.
     */
    private void checkConsent() {
        String token = OapiSession.getInstance().getToken();
        if (token == null) return;

        if (AdvertSettingsProvider.getInstance().isNeedToShowAdmobConsent()) {
            checkAdmobGDPRConsent();
        }
    }

    @Override
    public void logout() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so WelcomeActivity is left to start fresh.
        finishAffinity();
    }

    @Override
    protected void onDestroy() {
        // Detaches from ad events and install events so neither can reach this activity after it
        // is destroyed.
        AdMediationProvider.getInstance().unregisterObserver(this);
        mInstallSubscription.dispose();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Restarts the inline rotation, which onPause stopped, and reports the state to the page.
        startInlineAdsRotation();
        sendActivityState("resume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        stopInlineAdsRotation();
        sendActivityState("pause");
        super.onPause();
    }
}
