// Stand-in for the Smaato SDK (not served here): only the members AdsManager calls.
package com.smaato.sdk.core;

import android.app.Application;

public class SmaatoSdk {
    public static void init(Application application, String publisherId) {
    }
}
