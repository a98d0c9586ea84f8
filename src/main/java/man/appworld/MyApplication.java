/*
 * Stores the running Application in a static field during onCreate and passes current-activity
 * queries to a handler registered for activity and component callbacks.
 */
package man.appworld;

import android.app.Activity;
import android.app.Application;

public class MyApplication extends Application {
    private static MyApplication app;
    private final ApplicationLifecycleHandler lifecycleHandler = new ApplicationLifecycleHandler();

    public static MyApplication getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getApp returns null for every static caller.
        app = this;
        registerActivityLifecycleCallbacks(lifecycleHandler);
        registerComponentCallbacks(lifecycleHandler);
    }

    public Activity getCurrentActivity() {
        return lifecycleHandler.getCurrentActivity();
    }
}
