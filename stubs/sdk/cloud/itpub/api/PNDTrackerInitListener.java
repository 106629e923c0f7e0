// Stand-in for the PNDTracker SDK (cloud.itpub.api): the tracker's start-up callbacks.
package cloud.itpub.api;

public interface PNDTrackerInitListener {
    void onDeviceInfoInit();

    void onAttributionInit();

    void onSessionStart();

    void onSessionEnd();
}
