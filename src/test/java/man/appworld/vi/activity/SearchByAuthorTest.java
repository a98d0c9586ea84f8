/*
 * Opens SearchByAuthor for an author name and checks the listed mangas, the title, paging, and the
 * case of an unknown author. Each test builds a fresh activity through open and waits for the
 * first page. Where paging is checked, it scrolls to the end and waits for isLoading to fall.
 */
package man.appworld.vi.activity;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import man.appworld.AppCommon;
import man.appworld.AppTestCase;
import man.appworld.vi.adapter.MangaAdap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SearchByAuthorTest extends AppTestCase {

    /**
     * The author goes in through the static AppCommon.SEARCH_AUTHOR_DATA, and the intent carries
     * no extras, so the field must be set before the activity is built and set up.
     */
    private static SearchByAuthor open(String author) {
        AppCommon.SEARCH_AUTHOR_DATA = author;
        return Robolectric.buildActivity(SearchByAuthor.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchByAuthor.class)).setup().get();
    }

    @Test
    public void listsTheAuthorsMangasPageByPage() {
        SearchByAuthor screen = open("Nguyen Van An");
        RecyclerView list = list(screen);
        MangaAdap adapter = (MangaAdap) list.getAdapter();
        waitFor(() -> adapter.getItemCount() > 1);
        // The action bar title is the author prefixed with "Tác giả: ".
        assertEquals("Tác giả: Nguyen Van An", screen.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Kiếm Sĩ Bóng Đêm", "Long Thần Trở Lại"), names(list));
        // isLoading is still true after page one, so a second page is expected.
        assertTrue(adapter.isLoading);

        scrollToEnd(list);
        waitFor(() -> !adapter.isLoading);
        // The second page appends one more name after the first two, keeping their order.
        assertEquals(Arrays.asList("Kiếm Sĩ Bóng Đêm", "Long Thần Trở Lại", "Huyền Thoại Rồng Lửa"), names(list));
    }

    @Test
    public void searchHostEntriesComeOnlyWithPageOne() {
        AppCommon.USE_SEARCH_HOST = true;
        RecyclerView list = list(open("Nguyen Van An"));
        MangaAdap adapter = (MangaAdap) list.getAdapter();
        waitFor(() -> adapter.getItemCount() > 1);
        scrollToEnd(list);
        waitFor(() -> !adapter.isLoading);
        // With the search host on, paging still ends at three names, the same count as without it,
        // so the host adds nothing beyond page one.
        assertEquals(3, names(list).size());
    }

    @Test
    public void unknownAuthorShowsToast() {
        MangaAdap adapter = (MangaAdap) list(open("Nobody Here")).getAdapter();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
        // For an unknown author the adapter ends with no items and isLoading false, so no further
        // page is awaited.
        assertFalse(adapter.isLoading);
        assertEquals(0, adapter.getItemCount());
    }
}
