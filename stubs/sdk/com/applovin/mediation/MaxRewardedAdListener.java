// Stand-in for the AppLovin MAX SDK: callbacks of rewarded ads.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
