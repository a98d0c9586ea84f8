/*
 * Checks PrivateCommon's scraping and syncing: manga details, chapter lists and chapter images for
 * templates 0, 1 and 8. It also covers merging with copies held on the server, choosing which link
 * to read, building the update list, spotting new chapters, applying server config and mapping
 * links to templates. Small helpers fill a fresh MangaModel through getManga and read the first
 * stored chapter from DBChapterManager, so images only works after getManga has stored chapters.
 * Tests flip static flags such as AppCommon.USE_HOST and CHANGE_HOST, then read results back from
 * the database managers and from AppCommon's server calls.
 */
package man.appworld.vi.common;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import man.appworld.AppCommon;
import man.appworld.AppTestCase;
import man.appworld.JSONData;
import man.appworld.TemplateCommon;
import man.appworld.database.DBChapterManager;
import man.appworld.database.DBMangaManager;
import man.appworld.database.DatabaseHelper;
import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PrivateCommonTest extends AppTestCase {
    private static final String KIEM = "Kiếm Sĩ Bóng Đêm";
    private static final String CO_NANG = "Cô Nàng Bán Trà";

    /**
     * getManga fills the passed model in place instead of returning one; this helper wraps that.
     */
    private static MangaModel getManga(String name, String link) {
        MangaModel manga = new MangaModel();
        PrivateCommon.getInstance().getManga(name, manga, link);
        return manga;
    }

    /**
     * Reads from the database, so it only sees chapters that getManga or a test has already
     * stored.
     */
    private static ChapterModel firstChapter(MangaModel manga) {
        return DBChapterManager.getInstance().getFirstChapter(manga.MangaID);
    }

    private static List<String> images(MangaModel manga) {
        ChapterModel chapter = firstChapter(manga);
        return PrivateCommon.getInstance().getMangaChapter(manga.MangaID, chapter.ChapterID, chapter.Link);
    }

    @Test
    public void template0DetailsChaptersAndImages() {
        AppCommon.USE_HOST = false;
        MangaModel manga = getManga(KIEM, server.site0 + "/101/kiem-si-bong-dem");
        // The id is built from the language code and the name, not from the link.
        assertEquals(AppCommon.makeID("vi", KIEM), manga.MangaID);
        assertEquals("Nguyen Van An", manga.Author);
        assertEquals("Action, Fantasy", manga.Genres);
        assertEquals("Đang tiến hành", manga.Status);
        // Note holds the number from the link path, 101 in /101/kiem-si-bong-dem.
        assertEquals("101", manga.Note);
        assertEquals("Chapter 3", manga.Chapter);
        assertEquals(0, manga.iTemplate);
        assertEquals(3, DBChapterManager.getInstance().getMapChapter(manga.MangaID).size());
        // The scraped details also reach DBMangaManager, not only the model.
        assertEquals("Nguyen Van An", DBMangaManager.getInstance().getManga(manga.MangaID).Author);

        List<String> images = images(manga);
        assertEquals(4, images.size());
        assertTrue(images.get(0).startsWith(server.site0));
    }

    @Test
    public void template1DetailsChaptersAndImages() {
        AppCommon.USE_HOST = false;
        MangaModel manga = getManga(CO_NANG, server.site1 + "/truyen-tranh/co-nang-ban-tra");
        assertEquals("Tran Thi Binh", manga.Author);
        assertTrue(manga.isCompleted);
        assertEquals(1, manga.iTemplate);
        assertEquals("09/12/2026", manga.UpdateDate);
        // The chapter map yields Chapter 2 before Chapter 1, so the newest comes first.
        assertEquals(Arrays.asList("Chapter 2", "Chapter 1"), new ArrayList<>(names(DBChapterManager.getInstance().getMapChapter(manga.MangaID).values())));
        assertEquals(5, images(manga).size());
    }

    /**
     * Collects names in the iteration order of the collection it is given, so the assertion above
     * checks order as well as content.
     */
    private static List<String> names(Iterable<ChapterModel> chapters) {
        List<String> names = new ArrayList<>();
        chapters.forEach(c -> names.add(c.Name));
        return names;
    }

    @Test
    public void template8DetailsChaptersAndImages() {
        AppCommon.USE_HOST = false;
        // For template 8 the manga is first found by name on page 1 of loadHomeTemplate8, and the
        // link it returns is then read for details.
        MangaModel manga = TemplateCommon.loadHomeTemplate8(new ArrayList<>(), "vi", KIEM, 1).get(0);
        PrivateCommon.getInstance().getManga(manga.Name, manga, manga.Link);
        assertEquals(8, manga.iTemplate);
        assertEquals("Nguyen Van An", manga.Author);
        assertEquals("Action, Fantasy", manga.Genres);
        assertTrue(manga.Chapter.startsWith("Chapter 3"));
        assertEquals("15/12/2026", manga.UpdateDate);
        assertEquals(3, DBChapterManager.getInstance().getMapChapter(manga.MangaID).size());

        List<String> images = images(manga);
        assertEquals(4, images.size());
        // Template 8 image links point under server.mangadex's /data/ path, not at the page host.
        assertTrue(images.get(0).startsWith(server.mangadex + "/data/"));
    }

    @Test
    public void serverCopyIsMergedAndScrapesAreUploaded() {
        // A recent server copy with more chapters than stored is taken, and the page is not scraped
        MangaModel copy = new MangaModel();
        copy.MangaID = AppCommon.makeID("vi", "Long Thần Trở Lại");
        copy.Name = "Long Thần Trở Lại";
        copy.Description = "Bản trên máy chủ";
        // A Timestamp of now marks the uploaded copy as recent.
        copy.Timestamp = System.currentTimeMillis();
        ChapterModel chapter = new ChapterModel();
        chapter.ChapterID = AppCommon.makeID(copy.MangaID, "Chapter 9");
        chapter.Name = "Chapter 9";
        // Details and chapters are uploaded as JSON before getManga runs, so the server already
        // holds them when getManga reads the link.
        AppCommon.uploadMangaData(copy.MangaID, JSONData.toJSONString(copy));
        AppCommon.uploadAllChapterData(copy.MangaID, JSONData.toJSONString(Collections.singletonList(chapter)));
        MangaModel merged = getManga(copy.Name, server.site0 + "/103/long-than-tro-lai");
        assertEquals("Bản trên máy chủ", merged.Description);
        // The description and the first chapter both come from the uploaded copy, not from the
        // page.
        assertEquals("Chapter 9", firstChapter(merged).Name);

        // Scraped details, chapters and images go up to the server
        MangaModel manga = getManga("Thám Tử Nhí", server.site0 + "/106/tham-tu-nhi");
        // isSynced is set once the scraped details have been sent to the server.
        assertTrue(manga.isSynced);
        MangaModel uploaded = AppCommon.getMangaData(manga.MangaID, "", manga.Link);
        // The uploaded copy keeps the same Timestamp, the value the recency check at the start of
        // this test depends on.
        assertEquals(manga.Timestamp, uploaded.Timestamp);
        assertEquals(manga.Author, uploaded.Author);
        assertEquals(2, AppCommon.getAllChaptersData(manga.MangaID, "", manga.Link).size());
        List<String> images = images(manga);
        // Reading the images scrapes them and uploads the same list under the chapter id.
        assertEquals(images, AppCommon.getImageContent(firstChapter(manga).ChapterID, ""));
    }

    @Test
    public void serverImageListIsUsedBeforeScraping() {
        String chapterID = AppCommon.makeID("test", "cached");
        AppCommon.uploadImageContent(chapterID, AppCommon.convertListToString(Collections.singletonList("http://img.example/1.jpg")));
        // The list stored for the chapter id comes back unchanged. The second call below shows
        // that scraping this link yields nothing, so this list can only come from the server.
        assertEquals(Collections.singletonList("http://img.example/1.jpg"),
                PrivateCommon.getInstance().getMangaChapter("m", chapterID, server.site0 + "/c1/none"));

        AppCommon.USE_HOST = false;
        // With USE_HOST off, the stored list is skipped and scraping the link gives an empty list.
        assertTrue(PrivateCommon.getInstance().getMangaChapter("m", chapterID, server.site0 + "/c1/none").isEmpty());
    }

    @Test
    public void linkChoiceChangeHostMapChapterAndHourRule() {
        AppCommon.USE_HOST = false;
        // CHANGE_HOST looks the stale link up by name
        assertEquals(server.site0 + "/104/hoc-vien-phep-thuat", getManga("Học Viện Phép Thuật", server.site0 + "/999/old").Link);
        AppCommon.CHANGE_HOST = false;
        // With CHANGE_HOST off, the stale link is read as given and no details are found, so
        // Author stays empty.
        assertEquals("", getManga("Học Viện Phép Thuật", server.site0 + "/999/old").Author);

        // A MAP_CHAPTER entry with two values reads the manga from LIST_MANGA_HOST[1]
        AppCommon.MAP_CHAPTER.put(CO_NANG, new String[]{"/102/co-nang-ban-tra", "/truyen-tranh/co-nang-ban-tra"});
        MangaModel mapped = getManga(CO_NANG, server.site0 + "/102/co-nang-ban-tra");
        assertEquals(server.site1 + "/truyen-tranh/co-nang-ban-tra", mapped.Link);
        // The link passed was on site0, yet the manga is read from site1 with template 1.
        assertEquals(1, mapped.iTemplate);

        MangaModel recent = new MangaModel();
        recent.Timestamp = System.currentTimeMillis() - 1000;
        PrivateCommon.getInstance().getManga(KIEM, recent, server.site0 + "/101/kiem-si-bong-dem");
        // A Timestamp one second old counts as fresh, so getManga leaves the model unread and
        // Author stays empty.
        assertEquals("", recent.Author);
    }

    @Test
    public void updateListAndNewChapterCheck() {
        ArrayList<String> updates = PrivateCommon.getInstance().getListUpdate();
        List<String> fromServer = AppCommon.getAllMangasUpdated();
        // The update list starts with the server's list of updated ids and then adds others, eight
        // distinct ids in all.
        assertEquals(fromServer, updates.subList(0, 3));
        assertEquals(8, updates.size());
        assertEquals(updates.size(), updates.stream().distinct().count());
        AppCommon.USE_HOST_UPDATED = false;
        // With USE_HOST_UPDATED off, the list starts with Kiếm Sĩ Bóng Đêm's id instead.
        assertEquals(AppCommon.makeID("vi", KIEM), PrivateCommon.getInstance().getListUpdate().get(0));

        // Stored up to Chapter 2; the site now has Chapter 3
        AppCommon.USE_HOST = false;
        MangaModel manga = new MangaModel();
        manga.MangaID = AppCommon.makeID("vi", KIEM);
        manga.Name = KIEM;
        manga.Link = server.site0 + "/101/kiem-si-bong-dem";
        DBMangaManager.getInstance().addManga(manga);
        ChapterModel old = new ChapterModel();
        old.ChapterID = AppCommon.makeID(manga.MangaID, "Chapter 2");
        old.Name = "Chapter 2";
        old.iNum = 1;
        DBChapterManager.getInstance().updateAllChapter(Collections.singletonList(old), manga.MangaID);
        // mangaUpdate returns true on finding a chapter that is not stored, marks the manga isNew
        // and stores the new chapter so that it reads first.
        assertTrue(PrivateCommon.getInstance().mangaUpdate(manga.MangaID));
        assertTrue(DBMangaManager.getInstance().getManga(manga.MangaID).isNew);
        assertEquals("Chapter 3", firstChapter(manga).Name);
        // A second call finds nothing new and returns false.
        assertFalse(PrivateCommon.getInstance().mangaUpdate(manga.MangaID));
    }

    @Test
    public void serverConfigRewritesHostsAndMergesBlockList() {
        // Setup has already applied the server config: HOST and the chapter and search links point
        // at the test sites, the templates are 0, 1, 8, and the blocked id is in the user's Block
        // list.
        assertEquals(server.site0, PrivateCommon.HOST);
        assertTrue(PrivateCommon.CHAPTER_LIST_LINK.startsWith(server.site0 + "/ajax/"));
        assertTrue(PrivateCommon.MANGA_SEARCH_1.startsWith(server.site1 + "/"));
        assertArrayEquals(new int[]{0, 1, 8}, PrivateCommon.LIST_MANGA_TEMPLATE);
        String blocked = AppCommon.makeID("vi", "Ngôi Nhà Ma Ám");
        assertTrue(AppCommon.getArrayList(DatabaseHelper.getInstance().getUser().Block).contains(blocked));

        // Appends a template line with a non-numeric entry and a block line for an id that is
        // already blocked.
        server.viet += "LIST_MANGA_TEMPLATE:1;x;0\nLIST_MANGA_BLOCK:" + blocked + "\n";
        try {
            PrivateCommon.getInstance().getServerData();
        } finally {
            // The finally block strips the added lines even if getServerData throws, so later
            // tests see the config unchanged.
            server.viet = server.viet.substring(0, server.viet.indexOf("LIST_MANGA_TEMPLATE:1;x"));
        }
        // The template line with a bad entry leaves the earlier array as it was.
        assertArrayEquals(new int[]{0, 1, 8}, PrivateCommon.LIST_MANGA_TEMPLATE);
        // The blocked id already present is not added a second time.
        assertEquals(1, Collections.frequency(AppCommon.getArrayList(AppCommon.getCurrentUser().Block), blocked));
    }

    @Test
    public void templateHostMapsLinksToTemplates() {
        // The https form of site0 still maps to template 0.
        assertEquals(0, PrivateCommon.getTemplateHost(server.site0.replace("http", "https") + "/101/x"));
        assertEquals(1, PrivateCommon.getTemplateHost(server.site1 + "/truyen-tranh/x"));
        assertEquals(8, PrivateCommon.getTemplateHost(server.mangadex + "/title/x"));
        // A host in no list falls back to TEMPLATE_DEFAULT.
        assertEquals(PrivateCommon.TEMPLATE_DEFAULT, PrivateCommon.getTemplateHost("http://unknown.example/x"));

        // A prefix entry covers the site's other domains
        PrivateCommon.LIST_MANGA_HOST = new String[]{server.site1, "https://blogtruyen"};
        PrivateCommon.LIST_MANGA_TEMPLATE = new int[]{1, 0};
        // LIST_MANGA_HOST and LIST_MANGA_TEMPLATE are read as parallel arrays, so a link starting
        // with the host at index 1 gets the template at index 1, which is 0.
        assertEquals(0, PrivateCommon.getTemplateHost("https://blogtruyenvn.com/101/x"));
    }
}
