// Stand-in for the Mintegral (MBridge) SDK: the placement and unit ids a callback is about.
package com.mbridge.msdk.out;

public class MBridgeIds {
    /**
     * Both ids are dropped in this stub, while the real MBridgeIds keeps them for its getters.
     */
    public MBridgeIds(String placementId, String unitId) {
    }
}
