/*
 * Drives Main's toolbar search through Robolectric and checks the result list under several home
 * templates and with the search-host switch on. The search helper expands the search action and
 * submits a query. It then polls until the container holds a different fragment that either lists
 * names or has raised a toast, so each test reads the list only after the swap. Tests set static
 * flags such as PrivateCommon.USE_HOME_TEMPLATE and AppCommon.USE_SEARCH_HOST before calling
 * search, and the assertions after each call show how those flags change what is listed.
 */
package man.appworld.vi.activity;

import android.view.Menu;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import man.appworld.AppCommon;
import man.appworld.AppTestCase;
import man.appworld.fifteen.R;
import man.appworld.vi.adapter.MangaAdap;
import man.appworld.vi.common.PrivateCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FragmentSearchTest extends AppTestCase {

    /**
     * Submits the text through Main's search action and waits for the last page's state.
     */
    private static RecyclerView search(Main main, String text) {
        // The fragment shown before the query is kept so the wait below can tell when a new one
        // has replaced it; without it the wait could pass at once on the old list.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Clearing earlier toasts makes getTextOfLatestToast null again, so a toast left by a
        // previous search cannot end this wait or satisfy a later assertion.
        ShadowToast.reset();
        Menu menu = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // The action view is expanded before setQuery, and setQuery is called with submit true, so
        // the query is sent as if the user pressed search.
        menu.findItem(R.id.action_search).expandActionView();
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(text, true);
        // A search that finds nothing shows no names, so the toast is its only sign of being done;
        // the wait therefore accepts either names or a toast.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != shown
                && (!names(list(main)).isEmpty() || ShadowToast.getTextOfLatestToast() != null));
        return list(main);
    }

    @Test
    public void template0SearchPagesWithLoadMoreRow() {
        Main main = startMain();
        RecyclerView list = search(main, "h");
        MangaAdap adapter = (MangaAdap) list.getAdapter();
        assertEquals("h", AppCommon.SEARCH_DATA);
        // The first page gives four names while isLoading is still true, so another page is
        // expected.
        assertEquals(4, names(list).size());
        assertTrue(adapter.isLoading);

        // Scrolling to the end asks for the next page, and the wait ends once isLoading falls.
        scrollToEnd(list);
        waitFor(() -> !adapter.isLoading);
        // Eight names hold an "h", one of them blocked
        List<String> names = names(list);
        assertEquals(7, names.size());
        assertFalse(names.contains("Ngôi Nhà Ma Ám"));
        assertTrue(names.stream().allMatch(n -> n.toLowerCase().contains("h")));
        // No toast, since the search found results.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void templates1And8ListOnlyMatches() {
        Main main = startMain();
        // The template is switched between searches on the same Main, and each search call waits
        // for a fresh fragment.
        PrivateCommon.USE_HOME_TEMPLATE = "1";
        assertEquals(Collections.singletonList("Long Thần Trở Lại"), names(search(main, "long")));

        PrivateCommon.USE_HOME_TEMPLATE = "8";
        assertEquals(Arrays.asList("Kiếm Sĩ Bóng Đêm"), names(search(main, "Kiếm")));
    }

    @Test
    public void searchHostEntriesComeFirstElseToastWhenNothingMatches() {
        Main main = startMain();
        // Without the search host, the only match is the name the first test found blocked, so the
        // test expects an empty list and the toast.
        search(main, "Ngôi Nhà");
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());

        // With USE_SEARCH_HOST on, the same query lists that blocked name.
        AppCommon.USE_SEARCH_HOST = true;
        assertEquals(Collections.singletonList("Ngôi Nhà Ma Ám"), names(search(main, "Ngôi Nhà")));

        // The search host's entries come with page 1 alone, so paging ends when the API runs out
        PrivateCommon.USE_HOME_TEMPLATE = "8";
        RecyclerView list = search(main, "Kiếm");
        scrollToEnd(list);
        waitFor(() -> !((MangaAdap) list.getAdapter()).isLoading);
        assertEquals(Collections.singletonList("Kiếm Sĩ Bóng Đêm"), names(list));
    }
}
