// Stand-in for the Google Mobile Ads SDK (not served here): only the members AdsManager calls.
package com.google.android.gms.ads;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
