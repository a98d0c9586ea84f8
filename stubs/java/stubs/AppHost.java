// Stand-in for the device that hosts the app: starts Main under Robolectric with the stand-in
// servers of StubServer, prints what the screen lists and writes target/screen.png. Run it with the
// README's start command; -Dsearch=TEXT submits a search through Main's search action and
// -Dauthor=NAME starts SearchByAuthor for that author, as the app's callers do.
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

import man.appworld.AppCommon;
import man.appworld.MyApplication;
import man.appworld.fifteen.R;
import man.appworld.vi.activity.Main;
import man.appworld.vi.activity.SearchByAuthor;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        StubServer.start();
        Activity screen = Robolectric.buildActivity(Main.class).setup().get();
        settle(screen);

        String search = System.getProperty("search", "");
        if (!search.isEmpty()) {
            Menu menu = ((Toolbar) screen.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
            menu.findItem(R.id.action_search).expandActionView();
            ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(search, true);
            settle(screen);
        }

        String author = System.getProperty("author", "");
        if (!author.isEmpty()) {
            AppCommon.SEARCH_AUTHOR_DATA = author;
            screen = Robolectric.buildActivity(SearchByAuthor.class, new Intent(screen, SearchByAuthor.class)).setup().get();
            settle(screen);
        }

        System.out.println("== " + ((androidx.appcompat.app.AppCompatActivity) screen).getSupportActionBar().getTitle() + " (current activity: "
                + MyApplication.getApp().getCurrentActivity().getClass().getSimpleName() + ")");
        RecyclerView list = screen.findViewById(R.id.mangaList);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            StringBuilder row = new StringBuilder((i + 1) + ".");
            collect(holder.itemView, row);
            System.out.println(row);
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void collect(View view, StringBuilder row) {
        if (view instanceof TextView)
            row.append(" | ").append(((TextView) view).getText());
        else if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), row);
    }

    /**
     * Lets the app's threads load while the main looper runs, until the list stops changing.
     */
    private static void settle(Activity screen) throws InterruptedException {
        int stable = 0, last = -1;
        // The app's loaders finish only while the main looper is idled, so this polls up to 500
        // times, 20 ms apart, and stops once the list's item count has stayed the same
        // non-negative number for 25 polls in a row.
        for (int i = 0; i < 500 && stable < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = screen.findViewById(R.id.mangaList);
            int count = list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
            stable = count == last && count >= 0 ? stable + 1 : 0;
            last = count;
            Thread.sleep(20);
        }
    }
}
