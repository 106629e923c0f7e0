// Stand-in for the PNDTracker SDK (cloud.itpub.api): receives the campaign deep link found by the
// tracker's attribution.
package cloud.itpub.api;

public interface PNDTrackerDeeplinkListener {
    void onDeeplink(String deeplink);
}
