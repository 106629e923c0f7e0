// Stand-in for the AppLovin SDK (old API): the configuration given to the start-up listener. The
// consent dialog applies in the EEA, the UK and Switzerland, judged by the device's locale country.
package com.applovin.sdk;

import java.util.Arrays;
import java.util.List;

public class AppLovinSdkConfiguration {
    private static final List<String> CONSENT_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
            "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE", "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO",
            "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB", "CH");

    private final ConsentDialogState mConsentDialogState;

    AppLovinSdkConfiguration(String countryCode) {
        if (countryCode == null || countryCode.isEmpty()) {
            mConsentDialogState = ConsentDialogState.UNKNOWN;
        } else {
            mConsentDialogState = CONSENT_COUNTRIES.contains(countryCode.toUpperCase())
                    ? ConsentDialogState.APPLIES : ConsentDialogState.DOES_NOT_APPLY;
        }
    }

    public ConsentDialogState getConsentDialogState() {
        return mConsentDialogState;
    }

    public enum ConsentDialogState {
        UNKNOWN, APPLIES, DOES_NOT_APPLY
    }
}
