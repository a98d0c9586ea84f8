/*
 * Checks MyApplication's lifecycle handling: it tracks the current activity, applies the saved
 * source language on resume, shows the open ad on return only after more than a minute hidden,
 * syncs the user after a chapter screen stops, and closes the database when the UI is hidden. The
 * open ad is replaced by reflection with a MaxAppOpenAd subclass that counts showAd calls.
 */
package man.appworld;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.applovin.mediation.ads.MaxAppOpenAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import man.appworld.database.DatabaseHelper;
import man.appworld.vi.activity.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

public class ApplicationLifecycleHandlerTest extends AppTestCase {

    /**
     * An empty activity for the sync test to start and stop.
     */
    public static class ChapterActivity extends Activity {
    }

    @Test
    public void tracksActivityAppliesLocaleAndShowsOpenAdOnlyAfterAMinuteAway() throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        assertSame(main, MyApplication.getApp().getCurrentActivity());

        // commit() writes synchronously, so the "EN" source is stored before the resume reads it
        // and gives language "en".
        main.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("MANGA-SOURCE", "EN").commit();
        controller.pause().resume();
        assertEquals("en", main.getResources().getConfiguration().getLocales().get(0).getLanguage());

        Field field = AdsManager.class.getDeclaredField("appOpenAd");
        field.setAccessible(true);
        int[] shown = {0};
        MaxAppOpenAd openAd = new MaxAppOpenAd("count", main) {
            @Override
            public void showAd() {
                shown[0]++;
                super.showAd();
            }
        };
        // The counting ad is loaded before it is installed so that it is ready to show.
        openAd.loadAd();
        field.set(null, openAd);

        // Hiding the UI starts the time away. 59 seconds then a resume shows nothing, while 61
        // seconds shows one ad, so the limit lies between them.
        MyApplication.getApp().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        controller.pause().resume();
        assertEquals(0, shown[0]);

        MyApplication.getApp().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        controller.pause().resume();
        assertEquals(1, shown[0]);
    }

    @Test
    public void syncsAfterAChapterScreenStopsAndClosesDatabaseWhenHidden() {
        AppCommon.getCurrentUser().Email = "reader@example.com";
        try {
            // Stopping the chapter screen starts a sync on another thread that writes the user to
            // the database. waitFor keeps running the looper until the email can be read back.
            Robolectric.buildActivity(ChapterActivity.class).setup().pause().stop();
            waitFor(() -> "reader@example.com".equals(DatabaseHelper.getInstance().getUser().Email));
        } finally {
            // The email is cleared so that later tests start with no signed-in user.
            AppCommon.getCurrentUser().Email = "";
        }

        // The handle is taken before hiding the UI so that its closed state can be checked
        // afterward.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        MyApplication.getApp().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertFalse(db.isOpen());
    }
}
