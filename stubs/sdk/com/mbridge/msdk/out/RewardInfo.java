// Stand-in for the Mintegral (MBridge) SDK: whether a closed ad was watched to its end.
package com.mbridge.msdk.out;

public class RewardInfo {
    private final boolean mCompleteView;

    public RewardInfo(boolean completeView) {
        mCompleteView = completeView;
    }

    @Override
    public String toString() {
        return "completeView=" + mCompleteView;
    }
}
