/*
 * Reads and writes the chapter table through DatabaseHelper's shared connection. A manga's
 * chapters come back in iNum order, a whole list is inserted or updated in one transaction, and a
 * chapter's image list is saved on its own column.
 */
package man.appworld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import man.appworld.module.ChapterModel;

public class DBChapterManager {
    private static DBChapterManager instance;

    /**
     * Holds no state; every call goes through DatabaseHelper.getInstance().
     */
    public static DBChapterManager getInstance() {
        if (instance == null)
            instance = new DBChapterManager();

        return instance;
    }

    /**
     * The stored chapters of the manga by ChapterID, in iNum order.
     */
    public Map<String, ChapterModel> getMapChapter(String mangaID) {
        Map<String, ChapterModel> map = new LinkedHashMap<>();
        // try-with-resources closes the cursor. The LinkedHashMap keeps the query's iNum order,
        // and ChapterID is the table's key, so no entry is overwritten.
        try (Cursor c = query(mangaID, null)) {
            while (c.moveToNext()) {
                ChapterModel chapter = DatabaseHelper.fromCursor(c, ChapterModel.class);
                map.put(chapter.ChapterID, chapter);
            }
        }
        return map;
    }

    /**
     * Stores every chapter of the list for the manga, updating those already stored by ChapterID
     * (their image list stays) and inserting the others.
     */
    public void updateAllChapter(List<ChapterModel> chapters, String mangaID) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDB();
        db.beginTransaction();
        try {
            for (ChapterModel chapter : chapters) {
                // This overwrites MangaID on the caller's own model objects, not on copies.
                chapter.MangaID = mangaID;
                ContentValues values = DatabaseHelper.toValues(chapter);
                // An update by key comes first; if it changed no row, the chapter is new and is
                // inserted.
                if (db.update(DatabaseHelper.TABLE_CHAPTER, values, "ChapterID = ?", new String[]{chapter.ChapterID}) == 0)
                    db.insert(DatabaseHelper.TABLE_CHAPTER, null, values);
            }
            // If any step throws, this line is skipped and endTransaction rolls back every row of
            // the list.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The chapter with the lowest iNum (the newest), or null.
     */
    public ChapterModel getFirstChapter(String mangaID) {
        // The limit "1" returns just the first row in iNum order.
        try (Cursor c = query(mangaID, "1")) {
            return c.moveToFirst() ? DatabaseHelper.fromCursor(c, ChapterModel.class) : null;
        }
    }

    public int updateChapImageContent(String content, String chapterID) {
        ContentValues values = new ContentValues();
        values.put("ImageContent", content);
        // Returns the number of rows changed; 0 means the chapter is not stored and nothing was
        // saved.
        return DatabaseHelper.getInstance().getDB().update(DatabaseHelper.TABLE_CHAPTER, values, "ChapterID = ?", new String[]{chapterID});
    }

    private Cursor query(String mangaID, String limit) {
        return DatabaseHelper.getInstance().getDB().query(DatabaseHelper.TABLE_CHAPTER, null, "MangaID = ?", new String[]{mangaID}, null, null, "iNum ASC", limit);
    }
}
