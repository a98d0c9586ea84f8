/*
 * Starts Main from scratch and checks its first screen once the manga list shows more than one
 * row: the home list names, the chapter map, the title, and the home template read back as "0".
 */
package man.appworld.vi.activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import man.appworld.AppCommon;
import man.appworld.AppTestCase;
import man.appworld.fifteen.R;
import man.appworld.vi.common.PrivateCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainTest extends AppTestCase {

    @Test
    public void startLoadsConfigAndChapterMapThenShowsHomeList() {
        // The template is set to "1" before launch, so the later assertion of "0" shows that
        // starting Main rewrites it.
        PrivateCommon.USE_HOME_TEMPLATE = "1";
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> main.findViewById(R.id.mangaList) != null
                && ((RecyclerView) main.findViewById(R.id.mangaList)).getAdapter().getItemCount() > 1);

        List<String> names = names(main.findViewById(R.id.mangaList));
        assertEquals("0", PrivateCommon.USE_HOME_TEMPLATE);
        assertEquals("Kiếm Sĩ Bóng Đêm", names.get(0));
        assertEquals(5, names.size());
        assertTrue(AppCommon.MAP_CHAPTER.containsKey("Cô Nàng Bán Trà"));
        assertEquals("Trang chủ", main.getTitle());
    }
}
