// Stand-in for the AppLovin MAX SDK: the reward a rewarded ad grants.
package com.applovin.mediation;

/**
 * Real MaxReward also exposes getLabel() and getAmount().
 */
public class MaxReward {
    private final String mLabel;
    private final int mAmount;

    public MaxReward(String label, int amount) {
        mLabel = label;
        mAmount = amount;
    }

    @Override
    public String toString() {
        return mAmount + " " + mLabel;
    }
}
