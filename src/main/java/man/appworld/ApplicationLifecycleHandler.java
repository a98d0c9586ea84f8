/*
 * Listens to activity and memory events for the whole app. It keeps the most recently created,
 * started or resumed activity and tracks moves between background and foreground. When
 * onTrimMemory receives TRIM_MEMORY_UI_HIDDEN, it marks the app as in the background, records the
 * time and closes the database. The next onActivityResumed clears that mark and, if more than a
 * minute has passed and ads are enabled, asks AdsManager to show an app-open ad. Stopping a
 * Chapter activity can start an account sync on a worker thread.
 */
package man.appworld;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import man.appworld.database.DatabaseHelper;

public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private final String TAG = ApplicationLifecycleHandler.class.getSimpleName();
    private boolean isInBackground = false;
    /**
     * Marked volatile because the sync thread resets it in finally while the main thread reads it;
     * it keeps a second sync from starting while one is running.
     */
    private volatile boolean isSyncData = false;
    private Activity mActivity;
    /**
     * Time in milliseconds when the UI was last hidden, checked on the next resume.
     */
    private long timer;

    public ApplicationLifecycleHandler() {
        super();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    public Activity getCurrentActivity() {
        return mActivity;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        this.mActivity = activity;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        this.mActivity = activity;

        // Reapplies the locale from the lower-cased saved source on every resume; an empty value
        // leaves the locale as it is.
        SharedPreferences rootInfo = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String source = rootInfo.getString("MANGA-SOURCE", "");
        if (!source.isEmpty()) {
            AppCommon.applyLocale(activity, source.toLowerCase());
        }

        if (isInBackground) {
            Log.d(TAG, "app went to foreground");
            isInBackground = false;
            // Example: hidden at t and resumed at t + 30 s shows no ad, while resumed at t + 90 s
            // tries to show one.
            if (timer + 60 * 1000 < System.currentTimeMillis() && !AdsManager.disableAdView) {
                AdsManager.tryToPresentOpenAd(mActivity);
            }
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Syncs only when a Chapter activity stops, auto sync is on and the current user has an
        // email. The finally block lets a later stop start a new sync even if this one throws.
        if (activity.getClass().getSimpleName().contains("Chapter") && mActivity != null && AppCommon.AUTO_SYNC && !isSyncData) {
            isSyncData = true;
            new Thread(() -> {
                try {
                    if (!AppCommon.isEmpty(AppCommon.getCurrentUser().Email)) {
                        AppCommon.syncAccountData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isSyncData = false;
                }
            }).start();
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Log.d(TAG, "app went to background");
            isInBackground = true;
            timer = System.currentTimeMillis();
            try {
                // Closes the database while the UI is hidden; a failure is only printed.
                DatabaseHelper.getInstance().closeDB();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
