/*
 * Writes mangas and chapters through DBMangaManager and DBChapterManager. Each test then calls
 * closeDB before reading, so the values it checks come from what was stored and reopened.
 */
package man.appworld.database;

import org.junit.Test;

import java.util.Arrays;

import man.appworld.AppTestCase;
import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DatabaseTest extends AppTestCase {

    private static ChapterModel chapter(String id, String name, int num) {
        ChapterModel chapter = new ChapterModel();
        chapter.ChapterID = id;
        chapter.Name = name;
        chapter.iNum = num;
        return chapter;
    }

    @Test
    public void mangasAreStoredOnceAndReadBackAfterClose() {
        DBMangaManager mangas = DBMangaManager.getInstance();
        MangaModel manga = new MangaModel();
        manga.MangaID = "m1";
        manga.Name = "Tên";
        assertNull(mangas.getManga("m1"));
        // updateManga returns the number of rows changed: 0 before the row exists and 1 after
        // addManga.
        assertEquals(0, mangas.updateManga(manga));
        mangas.addManga(manga);
        manga.Author = "Tác giả";
        manga.Timestamp = 42;
        manga.isCompleted = true;
        assertEquals(1, mangas.updateManga(manga));
        manga.isNew = true;
        manga.Author = "not saved";
        // updateMangaNew stores isNew but not Author, so the stored Author keeps the earlier
        // value.
        mangas.updateMangaNew(manga);

        DatabaseHelper.getInstance().closeDB();
        MangaModel stored = mangas.getManga("m1");
        assertEquals("Tác giả", stored.Author);
        assertEquals(42, stored.Timestamp);
        assertTrue(stored.isCompleted && stored.isNew);
    }

    @Test
    public void chaptersAreReplacedByIdAndTheFirstIsTheLowestNumber() {
        DBChapterManager chapters = DBChapterManager.getInstance();
        assertNull(chapters.getFirstChapter("m1"));
        // c2 comes again with a new name and is replaced by its ID, not doubled. c1, missing from
        // the second batch, is kept, and m2's chapter stays apart from m1's.
        chapters.updateAllChapter(Arrays.asList(chapter("c2", "Chapter 2", 2), chapter("c1", "Chapter 1", 3)), "m1");
        chapters.updateAllChapter(Arrays.asList(chapter("c3", "Chapter 3", 1), chapter("c2", "Chapter 2 (sửa)", 2)), "m1");
        chapters.updateAllChapter(Arrays.asList(chapter("x", "Other", 0)), "m2");

        DatabaseHelper.getInstance().closeDB();
        // Keys come back ordered by iNum (c3 has 1, c2 has 2, c1 has 3), not by ID or insert
        // order. The first chapter is therefore c3.
        assertEquals(Arrays.asList("c3", "c2", "c1"), Arrays.asList(chapters.getMapChapter("m1").keySet().toArray()));
        assertEquals("Chapter 2 (sửa)", chapters.getMapChapter("m1").get("c2").Name);
        assertEquals("c3", chapters.getFirstChapter("m1").ChapterID);
        // The image content update returns one changed row for c3.
        assertEquals(1, chapters.updateChapImageContent("[\"a.jpg\"]", "c3"));
        assertFalse(chapters.getMapChapter("m2").containsKey("c1"));
    }
}
