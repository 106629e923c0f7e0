// Stand-in for the Bigo Ads SDK: the SDK configuration.
package sg.bigo.ads.api;

public class AdConfig {
    private AdConfig() {
    }

    public static class Builder {
        public Builder setAppId(String appId) {
            // The app id is dropped, not kept.
            return this;
        }

        public AdConfig build() {
            return new AdConfig();
        }
    }
}
