/*
 * Runs the home list against the served pages for home templates 0, 1 and 8. It checks the names
 * and their order, paging on scroll, the genre filter, that the blocked manga is never listed, and
 * what is stored for each entry. The template is switched after startMain, and showHome then puts
 * in a new FragmentHome so the load uses the new value. AppTestCase resets the template, flags and
 * genre filter before each test.
 */
package man.appworld.vi.activity;

import androidx.recyclerview.widget.RecyclerView;

import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import man.appworld.AppCommon;
import man.appworld.AppTestCase;
import man.appworld.database.DBMangaManager;
import man.appworld.fifteen.R;
import man.appworld.module.MangaModel;
import man.appworld.vi.common.PrivateCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FragmentHomeTest extends AppTestCase {
    /**
     * A manga name that must never appear in any list.
     */
    private static final String BLOCKED = "Ngôi Nhà Ma Ám";

    private static RecyclerView showHome(Main main) {
        // commitNow attaches the fragment at once. A count above 1 means rows beyond the loading
        // row have arrived.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commitNow();
        waitFor(() -> list(main).getAdapter().getItemCount() > 1);
        return list(main);
    }

    @Test
    public void template0PagesOnScrollSkipsBlockedAndStoresEntries() {
        Main main = startMain();
        RecyclerView list = list(main);
        assertEquals(Arrays.asList("Kiếm Sĩ Bóng Đêm", "Long Thần Trở Lại", "Chiến Binh Thép", "Thám Tử Nhí", "Huyền Thoại Rồng Lửa"), names(list));

        scrollToEnd(list);
        // The second page is appended after the five rows of the first, at indices 5 to 8.
        waitFor(() -> names(list).size() > 5);
        List<String> names = names(list);
        assertEquals(Arrays.asList("Cô Nàng Bán Trà", "Học Viện Phép Thuật", "Vua Bếp Sài Gòn", "Bạn Cùng Bàn"), names.subList(5, 9));
        assertFalse(names.contains(BLOCKED));

        MangaModel stored = DBMangaManager.getInstance().getManga(AppCommon.makeID("vi", "Cô Nàng Bán Trà"));
        // The stored link is the template 0 site's host joined to the entry's path, and the stored
        // chapter keeps the "Chương: " prefix.
        assertEquals(server.site0 + "/102/co-nang-ban-tra", stored.Link);
        assertEquals("Chương: Chapter 2", stored.Chapter);

        // A long press shows the description over the list
        ToolTipRelativeLayout tooltips = main.findViewById(R.id.tooltipRelativeLayout);
        // A long press on the first row adds exactly one tooltip to the layout.
        list.getChildAt(0).performLongClick();
        assertEquals(1, tooltips.getChildCount());
    }

    @Test
    public void genreFilterListsOnlyThatGenre() {
        // The genre is set before startMain so that the first load uses it; one of the five page-1
        // names drops out.
        AppCommon.GENRES_DATA = "1";
        Main main = startMain();
        assertEquals(Arrays.asList("Kiếm Sĩ Bóng Đêm", "Long Thần Trở Lại", "Chiến Binh Thép", "Huyền Thoại Rồng Lửa"), names(list(main)));
    }

    @Test
    public void template1AndHomeHostEntriesFirst() {
        Main main = startMain();
        // Set after startMain, so the first load used template 0 and only showHome reads template
        // 1.
        PrivateCommon.USE_HOME_TEMPLATE = "1";
        // Page 1 by newest manga holds the blocked one
        List<String> names = names(showHome(main));
        assertEquals(4, names.size());
        assertFalse(names.contains(BLOCKED));
        MangaModel first = DBMangaManager.getInstance().getManga(AppCommon.makeID("vi", names.get(0)));
        assertTrue(first.Link.startsWith(server.site1 + "/truyen-tranh/"));
        // Template 1 entries are stored with a dd/MM/yyyy date.
        assertTrue(first.UpdateDate.matches("\\d\\d/\\d\\d/2026"));

        // With the home host on, its five entries come first, followed by all of the template
        // page's entries, with no name repeated.
        AppCommon.USE_HOME_HOST = true;
        List<String> withHost = names(showHome(main));
        assertEquals(Arrays.asList("Kiếm Sĩ Bóng Đêm", "Long Thần Trở Lại", "Chiến Binh Thép", "Thám Tử Nhí", "Huyền Thoại Rồng Lửa"), withHost.subList(0, 5));
        assertTrue(withHost.containsAll(names));
        assertEquals(withHost.size(), withHost.stream().distinct().count());
    }

    @Test
    public void template8PagesThroughMangaDex() {
        Main main = startMain();
        PrivateCommon.USE_HOME_TEMPLATE = "8";
        RecyclerView list = showHome(main);
        List<String> names = names(list);
        assertEquals(9, names.size());
        assertFalse(names.contains(BLOCKED));
        MangaModel first = DBMangaManager.getInstance().getManga(AppCommon.makeID("vi", names.get(0)));
        // The stored link maps back to template 8.
        assertEquals(8, PrivateCommon.getTemplateHost(first.Link));

        scrollToEnd(list);
        waitFor(() -> names(list).size() > 9);
        // Scrolling to the end loads a second page of two more, which takes the list from 9 to 11.
        assertEquals(11, names(list).size());
    }
}
