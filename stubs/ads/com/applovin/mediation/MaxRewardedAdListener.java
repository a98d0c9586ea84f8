// Stand-in for the AppLovin MAX SDK (not served here): only the members AdsManager calls.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onRewardedVideoStarted(MaxAd maxAd);
    void onRewardedVideoCompleted(MaxAd maxAd);
    void onUserRewarded(MaxAd maxAd, MaxReward maxReward);
}
