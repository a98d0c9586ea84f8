/*
 * Starts the ad SDKs and drives each ad format the app shows: app-open, banner, interstitial,
 * rewarded and in-list native ads. initAdNetwork must run first. Its AppLovin completion callback
 * sets isInitConsent, which tryToPresentOpenAd requires, and preloads the MAX app-open and
 * interstitial ads; the Google Mobile Ads init callback preloads an AdMob app-open ad used as a
 * fallback. Ad objects and the pending interstitial callback live in static fields shared by all
 * activities, so each format is created once and reloaded after it is hidden or fails. When
 * disableAdView is true, many entry points return early, and those returning a boolean report
 * true.
 */
package man.appworld;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.nativeAds.adPlacer.MaxRecyclerAdapter;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.smaato.sdk.core.SmaatoSdk;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import man.appworld.fifteen.R;

public class AdsManager {
    public static final String REMOVE_ADS_PRODUCT = "removeads";

    private static final String ADMOB_APPOPEN = "YOUR_ADMOB_APPOPEN_ID";

    // Max
    private static final String APPLOVIN_PRIVACY = "https://privacy.example/privacy-policy.html";
    private static final String APPLOVIN_BANNER = "YOUR_APPLOVIN_BANNER_ID";
    private static final String APPLOVIN_INTERSTITIAL = "YOUR_APPLOVIN_INTERSTITIAL_ID";
    private static final String APPLOVIN_REWARD = "YOUR_APPLOVIN_REWARD_ID";
    private static final String APPLOVIN_NATIVE = APPLOVIN_BANNER;
    private static final String APPLOVIN_APPOPEN = "YOUR_APPLOVIN_APPOPEN_ID";

    /**
     * Global switch that turns ads off. When it is true, ad entry points return at once, and the
     * boolean ones report true so callers carry on as if the ad had run.
     */
    public static boolean disableAdView = false;
    /**
     * Set only in the AppLovin init callback. Until then tryToPresentOpenAd returns false without
     * showing or loading anything.
     */
    private static boolean isInitConsent = false;

    private static AppOpenAd admobOpenAd;
    private static MaxAppOpenAd appOpenAd;
    /**
     * Becomes true once a MAX open ad has been shown or an AdMob open ad dismissed. After that,
     * tryToPresentOpenAd with force returns at once and isReadyOpenAds reports ready.
     */
    private static boolean isInitMain = false;
    /**
     * Millisecond timestamp compared by wasLoadTimeLessThanNMinutesAgo; it starts at 0.
     */
    private static long loadTime = 0;

    private static MaxRewardedAd mReward;
    private static MaxInterstitialAd mInterstitial;
    private static MaxRecyclerAdapter adAdapter;
    /**
     * Callback from the latest detailInterstitialAds call, shared with the interstitial listener.
     * The listener calls onDisplay when the ad shows, then calls onClose and clears this field
     * when the ad is hidden or fails to display.
     */
    private static CallbackInterstitial callbackInter;

    // CallbackInterstitial
    public interface CallbackInterstitial {
        void onDisplay();
        void onClose();
    }

    public static void initAdNetwork(Context context) {
        initAdNetwork(context, null);
    }

    /**
     * The two SDKs initialise side by side. The AdMob open-ad load waits for Google's init
     * callback, while MAX preloading and the caller's callback wait for AppLovin's, so callback
     * can run after this method returns. The context is cast to Activity for the interstitial, so
     * it must be an Activity.
     */
    public static void initAdNetwork(Context context, CallbackInit callback) {
        if (disableAdView) return;

        MobileAds.initialize(context, initializationStatus -> requestAdmobOpenAd(context));
        AppLovinSdkSettings settings = new AppLovinSdkSettings(context);
        // Turns on the SDK's terms and privacy consent flow, with the policy link below, so it
        // runs as part of initializeSdk.
        settings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);
        settings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(Uri.parse(APPLOVIN_PRIVACY));
        AppLovinSdk sdkMax = AppLovinSdk.getInstance(settings, context);
        sdkMax.setMediationProvider("max");
        SmaatoSdk.init(MyApplication.getApp(), "YOUR_SMAATO_PUBLISHER_ID");
        sdkMax.initializeSdk(configuration -> {
            // Marks the consent flow as finished, which unlocks tryToPresentOpenAd.
            isInitConsent = true;
            requestAppOpenAd(context);
            prepareInterstitial((Activity) context, APPLOVIN_INTERSTITIAL);
            if (callback != null) callback.onInitialized();
        });
    }

    // Open Ads Manager
    public static void requestAppOpenAd(Context context) {
        if (disableAdView) return;

        try {
            // Each call builds a new MaxAppOpenAd, replacing the previous instance, and starts a
            // load. The listener reloads after the ad is hidden or fails to display so that a
            // fresh ad is waiting; a failed load is not retried here.
            appOpenAd = new MaxAppOpenAd(APPLOVIN_APPOPEN, context);
            appOpenAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd maxAd) {
                }

                @Override
                public void onAdHidden(MaxAd maxAd) {
                    appOpenAd.loadAd();
                }

                @Override
                public void onAdClicked(MaxAd maxAd) {
                }

                @Override
                public void onAdLoadFailed(String s, MaxError maxError) {
                }

                @Override
                public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                    appOpenAd.loadAd();
                }

                @Override
                public void onAdDisplayed(MaxAd maxAd) {
                }
            });
            appOpenAd.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the AdMob fallback open ad. On success the ad is cached in admobOpenAd; on failure the
     * field keeps whatever it held before.
     */
    public static void requestAdmobOpenAd(Context context) {
        if (disableAdView) return;

        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(context, ADMOB_APPOPEN, request, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
                AdsManager.admobOpenAd = appOpenAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            }
        });
    }

    /**
     * Tells whether fewer than numMinutes have passed since loadTime. For example, numMinutes 4
     * gives a window of 240000 ms. While loadTime is 0, the difference is the full current epoch
     * time, so the result is false.
     */
    private static boolean wasLoadTimeLessThanNMinutesAgo(long numMinutes) {
        long dateDifference = (new Date()).getTime() - loadTime;
        long numMilliSecondsPerMinute = 60000;
        return (dateDifference < (numMilliSecondsPerMinute * numMinutes));
    }

    /**
     * Returns true only when the caller need not wait for an ad: ads are disabled, force is set
     * and an open ad was already shown, or the MAX ad is shown now. It returns false before
     * AppLovin init has finished. Otherwise it loads or recreates the MAX ad and, if an AdMob ad
     * is cached, shows that ad on MyApplication's current activity rather than on the activity
     * parameter, still returning false.
     */
    public static boolean tryToPresentOpenAd(Activity activity, boolean force) {
        if (disableAdView) return true;
        if (!isInitConsent) return false;
        if (force && isInitMain) return true;

        if (appOpenAd != null) {
            if (appOpenAd.isReady()) {
                appOpenAd.showAd();
                isInitMain = true;
                return true;
            } else {
                appOpenAd.loadAd();
            }
        } else {
            requestAppOpenAd(activity);
        }

        if (admobOpenAd != null) {
            // On dismissal this marks the open ad as shown, drops the used AdMob ad and requests a
            // new one, because each cached AdMob ad is shown only once.
            admobOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    isInitMain = true;
                    admobOpenAd = null;
                    requestAdmobOpenAd(activity);
                }
            });
            admobOpenAd.show(MyApplication.getApp().getCurrentActivity());
        }

        return false;
    }

    public static boolean tryToPresentOpenAd(Activity activity) {
        return tryToPresentOpenAd(activity, false);
    }

    /**
     * Ready means ads are disabled, a MAX open ad is loaded, or an open ad has already been shown
     * or dismissed.
     */
    public static boolean isReadyOpenAds() {
        return disableAdView || (appOpenAd != null && appOpenAd.isReady()) || isInitMain;
    }

    // Init Network

    public static void disableSplash(Context context) {
    }

    /**
     * Reopens the AppLovin consent dialog for a user who has already answered. The context must be
     * an Activity because of the cast, and any error from the dialog is ignored.
     */
    public static void editAdNetwork(Context context) {
        AppLovinSdk.getInstance(context).getCmpService().showCmpForExistingUser((Activity) context, error -> {
        });
    }

    // BANNERS =============================================================================================================================================================================

    public static void destroyBannerAds(Activity activity) {
        hideBannerAds(activity);
    }

    public static void loadBannerAds(Activity activity) {
        MaxAdView adView = activity.findViewById(R.id.adView);
        loadBannerAds(activity, adView);
    }

    /**
     * Makes the MAX banner visible and loads it as an adaptive banner with auto-refresh; when ads
     * are disabled it hides the banner instead. A null adView falls back to R.id.adView in the
     * activity, and if that is missing too, the resulting exception is caught and printed.
     */
    public static void loadBannerAds(Activity activity, MaxAdView adView){
        try {
            if (disableAdView) {
                destroyBannerAds(activity);
                return;
            }

            if (adView == null) adView = activity.findViewById(R.id.adView);
            adView.setExtraParameter("adaptive_banner", "true");
            adView.setVisibility(View.VISIBLE);
            adView.setBackgroundColor(Color.TRANSPARENT);
            adView.loadAd();
            adView.startAutoRefresh();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the bottom margin of the activity's content container to newHeight, picking the
     * container by a substring of the activity's simple class name. Main is tested first, then
     * Detail, then Chapter, and other activities are left unchanged. The container's layout params
     * must be RelativeLayout.LayoutParams, or the cast throws.
     */
    private static void updateRelatedView(Activity activity, int newHeight) {
        if (activity.getClass().getSimpleName().contains("Main")) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(com.smaato.sdk.R.id.container).getLayoutParams();
            params.setMargins(0, 0, 0, newHeight);
            activity.findViewById(com.smaato.sdk.R.id.container).setLayoutParams(params);
        } else if (activity.getClass().getSimpleName().contains("Detail")) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.detailContainer).getLayoutParams();
            params.setMargins(0, 0, 0, newHeight);
            activity.findViewById(R.id.detailContainer).setLayoutParams(params);
        } else if (activity.getClass().getSimpleName().contains("Chapter")) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.chapContainer).getLayoutParams();
            params.setMargins(0, 0, 0, newHeight);
            activity.findViewById(R.id.chapContainer).setLayoutParams(params);
        }
    }


    public static void hideBannerAds(Activity activity) {
        MaxAdView adView = activity.findViewById(R.id.adView);
        hideBannerAds(activity, adView);
    }

    /**
     * INVISIBLE keeps the banner's layout space, and stopping auto-refresh halts further banner
     * loads while it is hidden.
     */
    public static void hideBannerAds(Activity activity, MaxAdView adView) {
        try {
            if (adView == null) adView = activity.findViewById(R.id.adView);
            adView.setVisibility(View.INVISIBLE);
            adView.stopAutoRefresh();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // ====================================================================================================================================================================================

    public static void prepareReward(Activity activity) {
        // The rewarded ad is created once; later calls only ask the existing instance to load
        // again.
        if (mReward != null){
            mReward.loadAd();
            return;
        }

        mReward = MaxRewardedAd.getInstance(APPLOVIN_REWARD, activity);
        mReward.loadAd();
        mReward.setListener(new MaxRewardedAdListener() {
            // Counts load failures in a row for this listener; a successful load resets it to 0.
            int iReload = 0;
            @Override
            public void onAdLoaded(MaxAd maxAd) {
                Log.d("prepareReward", "Key: " + APPLOVIN_REWARD + " -> add Reward");
                iReload = 0;
            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                mReward.loadAd();
            }

            @Override
            public void onAdLoadFailed(String s, MaxError maxError) {
                Log.d("prepareInterstitial", "Key: " + APPLOVIN_REWARD + " -> reload Interstitial");
                //Retry load ad
                iReload++;
                // Backoff example: the first failure waits 2^1 = 2 s, the second waits 2^2 = 4 s,
                // and the third gets no retry. That allows at most two delayed retries until a
                // load succeeds and resets the count.
                if (iReload < 3){
                    long exponentialBackoff = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, iReload)));
                    // new Handler() binds to the calling thread's Looper, so this callback must
                    // arrive on a thread that has one.
                    new Handler().postDelayed(() -> mReward.loadAd(), exponentialBackoff);
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                mReward.loadAd();
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {
            }

            @Override
            public void onRewardedVideoStarted(MaxAd maxAd) {
            }

            @Override
            public void onRewardedVideoCompleted(MaxAd maxAd) {
            }

            @Override
            public void onUserRewarded(MaxAd maxAd, @NonNull MaxReward maxReward) {
            }
        });
    }

    /**
     * Shows a ready rewarded ad. Otherwise it starts a rewarded load and falls back to an
     * interstitial, which shows only if one is already loaded.
     */
    public static void rewardAds(Activity activity) {
        if (disableAdView) return;
        if (mReward != null && mReward.isReady()) {
            mReward.showAd();
        } else {
            prepareReward(activity);
            detailInterstitialAds(activity);
        }
    }

    public static boolean detailInterstitialAds(Activity activity) {
        return detailInterstitialAds(activity, null);
    }

    /**
     * Returns true when the interstitial is shown now or ads are disabled; when ads are disabled
     * the callback is never called. When no ad is ready, it starts a load and calls onClose at
     * once, so the caller continues without waiting, and returns false.
     */
    public static boolean detailInterstitialAds(Activity activity, CallbackInterstitial callback) {
        if (disableAdView) return true;

        callbackInter = callback;
        if (mInterstitial != null && mInterstitial.isReady()) {
            mInterstitial.showAd();
            return true;
        } else {
            prepareInterstitial(activity, APPLOVIN_INTERSTITIAL);
            if (callbackInter != null) callbackInter.onClose();
            return false;
        }
    }

    public static void prepareInterstitial(Activity activity) {
        prepareInterstitial(activity, APPLOVIN_INTERSTITIAL);
    }

    /**
     * strKey is used only when the interstitial is first created. After that, every call reloads
     * the existing instance whatever key is passed, and the listener keeps its creation key for
     * logging.
     */
    public static void prepareInterstitial(Activity activity, String strKey) {
        if (mInterstitial != null){
            mInterstitial.loadAd();
            return;
        }

        mInterstitial = new MaxInterstitialAd(strKey, activity);
        mInterstitial.loadAd();
        mInterstitial.setListener(new MaxAdListener() {
            int iReload = 0;

            @Override
            public void onAdLoaded(MaxAd maxAd) {
                Log.d("prepareInterstitial", "Key: " + strKey + " -> add Interstitial");
                iReload = 0;
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {
                if (callbackInter != null) callbackInter.onDisplay();
            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                // Reloads before notifying so the next interstitial is already loading. Clearing
                // callbackInter ensures a later ad does not notify the same caller again.
                mInterstitial.loadAd();
                if (callbackInter != null) {
                    callbackInter.onClose();
                    callbackInter = null;
                }
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {
            }

            @Override
            public void onAdLoadFailed(String s, MaxError maxError) {
                Log.d("prepareInterstitial", "Key: " + strKey + " -> reload Interstitial");
                //Retry load ad
                iReload++;
                // Same backoff as the rewarded ad: 2 s, then 4 s, then no further retries.
                if (iReload < 3){
                    long exponentialBackoff = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, iReload)));
                    new Handler().postDelayed(() -> mInterstitial.loadAd(), exponentialBackoff);
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                mInterstitial.loadAd();
                if (callbackInter != null) {
                    callbackInter.onClose();
                    callbackInter = null;
                }
            }
        });
    }

    /**
     * Shows an interstitial on every third chapter index above zero. For example, 3, 6 and 9 show
     * one, while 0, 1, 2, 4 and 5 only preload.
     */
    public static void chapterInterstitialAds(Activity activity, int indexOfChapter) {
        if (disableAdView) return;

        if (indexOfChapter > 0 && indexOfChapter % 3 == 0) {
            detailInterstitialAds(activity);
        } else {
            prepareInterstitial(activity, APPLOVIN_INTERSTITIAL);
        }
    }

    // NATIVE ADS ==========================================================================================================================================================================

    public static void loadNativeAds(Activity activity, RecyclerView recyclerView, RecyclerView.Adapter<RecyclerView.ViewHolder> originalAdapter) {
        try {
            // If the list already wraps its adapter in a MaxRecyclerAdapter, this only requests
            // fresh native ads. Otherwise the plain adapter is installed and a banner is loaded
            // instead.
            if (recyclerView.getAdapter() instanceof MaxRecyclerAdapter) {
                MaxRecyclerAdapter adapter = (MaxRecyclerAdapter) recyclerView.getAdapter();
                adapter.loadAds();
                return;
            }
            recyclerView.setAdapter(originalAdapter);
            AdsManager.loadBannerAds(activity);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // If an exception was thrown before any adapter was set, this still installs
        // originalAdapter so the list can show its content.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(originalAdapter);
        }
    }

    public static void destroyNativeAds(RecyclerView.Adapter originalAdapter) {
        // Only a MaxRecyclerAdapter holds native ads to release; plain adapters are left alone.
        if (originalAdapter instanceof MaxRecyclerAdapter) {
            try {
                MaxRecyclerAdapter adapter = (MaxRecyclerAdapter) originalAdapter;
                adapter.destroy();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // Interface for the Activity
    public interface CallbackInit {
        /**
         * Called from initAdNetwork once the AppLovin SDK has finished initialising and its
         * consent flow is done.
         */
        void onInitialized();
    }
}
