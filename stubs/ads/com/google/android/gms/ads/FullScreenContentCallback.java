// Stand-in for the Google Mobile Ads SDK (not served here): only the members AdsManager calls.
package com.google.android.gms.ads;

/** Extended by callers; the base method does nothing. */
public class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
