// Stand-in for the AppLovin MAX SDK (not served here): only the members AdsManager calls.
package com.applovin.mediation;

public interface MaxAdListener {
    void onAdLoaded(MaxAd maxAd);
    void onAdDisplayed(MaxAd maxAd);
    void onAdHidden(MaxAd maxAd);
    void onAdClicked(MaxAd maxAd);
    void onAdLoadFailed(String adUnitId, MaxError maxError);
    void onAdDisplayFailed(MaxAd maxAd, MaxError maxError);
}
