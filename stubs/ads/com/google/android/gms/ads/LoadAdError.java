// Stand-in for the Google Mobile Ads SDK (not served here): only the members AdsManager calls.
package com.google.android.gms.ads;

/** The load error type; the stand-in never reports one. */
public class LoadAdError {
}
