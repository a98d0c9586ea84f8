package man.appworld;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import man.appworld.fifteen.R;
import man.appworld.vi.activity.Main;
import man.appworld.vi.common.PrivateCommon;
import stubs.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in servers before anything reads the addresses, and applies their config before
 * each test with the flags back at the config's values. The app's classes are instrumented so that
 * their clock is Robolectric's, which tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "man.appworld")
public abstract class AppTestCase {
    protected StubServer server;

    @Before
    public void applyServerConfig() {
        server = StubServer.start();
        PrivateCommon.getInstance().getServerData();
        PrivateCommon.USE_HOME_TEMPLATE = "0";
        AppCommon.USE_HOST = AppCommon.USE_HOST_UPDATED = AppCommon.CHANGE_HOST = AppCommon.AUTO_SYNC = true;
        AppCommon.USE_HOME_HOST = AppCommon.USE_SEARCH_HOST = false;
        AppCommon.GENRES_DATA = "";
        AppCommon.MAP_CHAPTER.clear();
        // Past the hour within which PrivateCommon does not refresh a manga
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
    }

    /**
     * Starts the app and waits for its home list.
     */
    protected static Main startMain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> list(main) != null && list(main).getAdapter().getItemCount() > 1);
        return main;
    }

    protected static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.mangaList);
    }

    /**
     * Scrolls to the last row and drags the list up there, as a user asking for more.
     */
    protected static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        }
    }

    /**
     * Runs the main looper until the condition holds, while the app's threads load pages.
     */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The names in the list's rows, as the adapter binds them.
     */
    protected static List<String> names(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View name = holder.itemView.findViewById(R.id.txtName);
            if (name != null)
                names.add(((TextView) name).getText().toString());
        }
        return names;
    }
}
