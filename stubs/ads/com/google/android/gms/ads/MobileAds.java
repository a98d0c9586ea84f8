// Stand-in for the Google Mobile Ads SDK (not served here): only the members AdsManager calls.
package com.google.android.gms.ads;

import android.content.Context;

/** Initialisation finishes at once and calls back right away. */
public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }
}
