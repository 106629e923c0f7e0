// Stand-in for the Mintegral (MBridge) SDK: the placement and unit ids a callback is about.
package com.mbridge.msdk.out;

public class MBridgeIds {
    private final String mPlacementId;
    private final String mUnitId;

    public MBridgeIds(String placementId, String unitId) {
        mPlacementId = placementId;
        mUnitId = unitId;
    }

    @Override
    public String toString() {
        return "placementId=" + mPlacementId + ", unitId=" + mUnitId;
    }
}
