// Stand-in for the AppLovin MAX SDK (not served here): only the members AdsManager calls.
package com.applovin.mediation;

/** The reward handed to onUserRewarded; AdsManager reads nothing from it. */
public class MaxReward {
}
