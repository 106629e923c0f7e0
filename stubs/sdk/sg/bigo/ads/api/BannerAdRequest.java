// Stand-in for the Bigo Ads SDK: a request for one banner ad slot.
package sg.bigo.ads.api;

public class BannerAdRequest {
    final String mSlotId;

    private BannerAdRequest(String slotId) {
        mSlotId = slotId;
    }

    public static class Builder {
        private String mSlotId;

        public Builder withSlotId(String slotId) {
            mSlotId = slotId;
            return this;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(mSlotId);
        }
    }
}
