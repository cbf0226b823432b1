/*
 * Stand-in for the AdColony SDK (com.adcolony.sdk), which no registry serves. Only the members the
 * app and the bundled ad bridge call. It serves no ads: every interstitial request is answered
 * with onRequestNotFilled.
 */
package com.adcolony.sdk;

import app.adcolony.bridge.AdMessage;

/** A reward, read from the engine's message (reward_name, reward_amount, zone_id, success). */
public class AdColonyReward {
    private final String mRewardName;
    private final int mRewardAmount;
    private final String mZoneId;
    private final boolean mSuccess;

    public AdColonyReward(AdMessage message) {
        mRewardName = message.data.optString("reward_name");
        mRewardAmount = message.data.optInt("reward_amount");
        mZoneId = message.data.optString("zone_id");
        mSuccess = message.data.optBoolean("success");
    }

    public String getRewardName() {
        return mRewardName;
    }

    public int getRewardAmount() {
        return mRewardAmount;
    }

    public String getZoneID() {
        return mZoneId;
    }

    public boolean success() {
        return mSuccess;
    }
}
