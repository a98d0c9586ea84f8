// Stand-in for the Google Mobile Ads SDK (not served here): only the members AdsManager calls.
package com.google.android.gms.ads;

/** Handed to the init listener; AdsManager reads nothing from it. */
public class InitializationStatus {
}
