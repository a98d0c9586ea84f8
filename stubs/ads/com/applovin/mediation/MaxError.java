// Stand-in for the AppLovin MAX SDK (not served here): only the members AdsManager calls.
package com.applovin.mediation;

/** The error handed to listeners when an ad cannot be shown; AdsManager reads nothing from it. */
public class MaxError {
}
