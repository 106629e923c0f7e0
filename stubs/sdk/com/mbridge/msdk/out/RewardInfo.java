// Stand-in for the Mintegral (MBridge) SDK: whether a closed ad was watched to its end.
package com.mbridge.msdk.out;

public class RewardInfo {
    /**
     * completeView is dropped here, while the real RewardInfo reports it through isCompleteView().
     */
    public RewardInfo(boolean completeView) {
    }
}
