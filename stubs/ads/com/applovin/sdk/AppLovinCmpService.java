// Stand-in for the AppLovin MAX SDK (not served here): only the members AdsManager calls.
package com.applovin.sdk;

import android.app.Activity;

/** Shows no consent form: the flow completes at once with no error (a null error). */
public class AppLovinCmpService {
    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        listener.onCompleted(null);
    }

    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }
}
