/*
 * Sets the theme and locale, shows the layout and banner ads, and on first creation reads the
 * server config and the chapter map on a background thread. Only after both are read does it show
 * the home fragment on the UI thread, so the home list starts with MAP_CHAPTER filled. The search
 * action stores the trimmed query in AppCommon.SEARCH_DATA and then swaps in the search fragment,
 * which reads it. Both fragment swaps go through showFragment, which drops the swap when the
 * activity can no longer take one.
 */
package man.appworld.vi.activity;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

import man.appworld.AdsManager;
import man.appworld.AppCommon;
import man.appworld.fifteen.R;
import man.appworld.vi.common.PrivateCommon;

/**
 * The program's start: reads the server config and the chapter map, then shows the home list. Its
 * search action shows the search results.
 */
public class Main extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated views use it.
        AppCommon.setTheme(this, AppCommon.getInstance().getThemeChange(this));
        AppCommon.applyLocale(getApplicationContext(), AppCommon.getMangaCode());

        setContentView(R.layout.activity_main);
        AdsManager.initAdNetwork(this);
        AdsManager.loadBannerAds(this);

        // A recreated activity gets its shown fragment back from the fragment manager, so the load
        // and the swap to the home list run only on the first creation.
        if (savedInstanceState != null)
            return;

        new Thread(() -> {
            PrivateCommon.getInstance().getServerData();
            // One entry a line: the manga name, then its source values.
            for (String line : AppCommon.getStringFromUrl(PrivateCommon.MAP_URL).split("\n")) {
                // A line "Name;a;b" maps "Name" to {"a", "b"}. A line with no ';' has one value
                // and is skipped. So is "Name;", because split drops trailing empty strings.
                String[] values = line.trim().split(";");
                if (values.length > 1)
                    AppCommon.MAP_CHAPTER.put(values[0], Arrays.copyOfRange(values, 1, values.length));
            }
            // Fragment transactions must run on the main thread, so the swap is posted back to it
            // from the loader thread.
            runOnUiThread(() -> showFragment(FragmentHome.newInstance()));
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                AppCommon.SEARCH_DATA = query.trim();
                showFragment(FragmentSearch.newInstance());
                // Returning false leaves the submit unhandled for the SearchView, so it still runs
                // its default action after the results fragment is shown.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    public void onSectionAttached(int number) {
        // Only section 1 sets a title; any other number leaves the current one.
        if (number == 1)
            setTitle(R.string.title_home);
    }

    private void showFragment(Fragment fragment) {
        // Committing after the state is saved throws IllegalStateException. The loader thread can
        // finish after the activity has stopped or is closing, so the swap is dropped in that
        // case.
        if (!isFinishing() && !getSupportFragmentManager().isStateSaved())
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
