// Stand-in for the Bigo Ads SDK: a request for one native ad slot.
package sg.bigo.ads.api;

public class NativeAdRequest {
    final String mSlotId;

    private NativeAdRequest(String slotId) {
        mSlotId = slotId;
    }

    public static class Builder {
        private String mSlotId;

        public Builder withSlotId(String slotId) {
            mSlotId = slotId;
            return this;
        }

        public NativeAdRequest build() {
            return new NativeAdRequest(mSlotId);
        }
    }
}
