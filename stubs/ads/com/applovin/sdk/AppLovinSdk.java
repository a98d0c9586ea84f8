// Stand-in for the AppLovin MAX SDK (not served here): only the members AdsManager calls.
package com.applovin.sdk;

import android.content.Context;

/** One shared instance. Initialisation finishes at once and calls back right away. */
public class AppLovinSdk {
    private static AppLovinSdk instance;

    private final AppLovinCmpService cmpService = new AppLovinCmpService();

    private AppLovinSdk() {
    }

    public static AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        return getInstance(context);
    }

    public static AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public void setMediationProvider(String mediationProvider) {
    }

    public void initializeSdk(SdkInitializationListener listener) {
        listener.onSdkInitialized(new AppLovinSdkConfiguration());
    }

    public AppLovinCmpService getCmpService() {
        return cmpService;
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
