// Stand-in for the Google User Messaging Platform SDK (UMP): the parameters of a consent
// information update. The stand-in's consent state does not depend on them, so the under-age tag
// the app sets is accepted and not kept.
package com.google.android.ump;

public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
