// Stand-in for the AppLovin MAX SDK (not served here): only the members AdsManager calls.
package com.applovin.sdk;

/** Handed to the init listener; AdsManager reads nothing from it. */
public class AppLovinSdkConfiguration {
}
