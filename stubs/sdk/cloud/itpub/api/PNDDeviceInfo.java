// Stand-in for the PNDTracker SDK (cloud.itpub.api): the device information the tracker gathers
// when it starts.
package cloud.itpub.api;

import java.util.Locale;

public class PNDDeviceInfo {
    private final boolean mFirstStart;
    private final String mCountry;

    PNDDeviceInfo(boolean firstStart) {
        mFirstStart = firstStart;
        mCountry = Locale.getDefault().getCountry();
    }

    public boolean isFirstStart() {
        return mFirstStart;
    }

    /**
     * The country of the default locale, e.g. "US".
     */
    public String getCountry() {
        return mCountry;
    }
}
