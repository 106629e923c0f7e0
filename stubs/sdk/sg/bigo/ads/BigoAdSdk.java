// Stand-in for the Bigo Ads SDK: SDK initialisation and user consent. initialize keeps the application context
// (banner views are made with it) and calls the listener back on the main looper.
package sg.bigo.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import sg.bigo.ads.api.AdConfig;

public final class BigoAdSdk {
    private static Context sContext;

    private BigoAdSdk() {
    }

    public static void initialize(Context context, AdConfig config, InitListener listener) {
        sContext = context.getApplicationContext();
        // The config is ignored here, while the SDK initialises for the app id it carries.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onInitialized();
        });
    }

    /**
     * Stand-in only (the loaders use it): the application context given to initialize, or null before it.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * The stand-in serves the same ads whatever the consent.
     */
    public static void setUserConsent(Context context, ConsentOptions option, boolean consent) {
    }

    public interface InitListener {
        void onInitialized();
    }
}
