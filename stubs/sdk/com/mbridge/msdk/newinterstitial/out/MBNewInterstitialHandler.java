// Stand-in for the Mintegral (MBridge) SDK: loads and shows a new interstitial. load() with a non-blank
// unit id succeeds (campaign, then resources), a blank one fails; show() on a ready ad reports shown,
// video complete and closed. Callbacks arrive on the main looper.
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

public class MBNewInterstitialHandler {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mUnitId;
    private final MBridgeIds mIds;
    private NewInterstitialListener mListener;
    private boolean mReady;

    public MBNewInterstitialHandler(Context context, String placementId, String unitId) {
        mUnitId = unitId;
        mIds = new MBridgeIds(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        mListener = listener;
    }

    /**
     * This stub never contacts a server: any non-blank unit id loads after one main-looper post,
     * while the real SDK requests a campaign over the network and can fail for other reasons.
     */
    public void load() {
        mMainHandler.post(() -> {
            if (mUnitId == null || mUnitId.trim().isEmpty()) {
                mReady = false;
                if (mListener != null) mListener.onResourceLoadFail(mIds, "The unit id is blank");
                return;
            }
            mReady = true;
            if (mListener != null) {
                mListener.onLoadCampaignSuccess(mIds);
                mListener.onResourceLoadSuccess(mIds);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void show() {
        final boolean ready = mReady;
        mReady = false;
        mMainHandler.post(() -> {
            if (mListener == null) return;
            if (!ready) {
                mListener.onShowFail(mIds, "The ad is not ready");
                return;
            }
            mListener.onAdShow(mIds);
            mListener.onVideoComplete(mIds);
            mListener.onAdClose(mIds, new RewardInfo(true));
        });
    }
}
