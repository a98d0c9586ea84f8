/*
 * Looks up, inserts and updates rows of the manga table keyed by MangaID, turning models into
 * column values through DatabaseHelper.
 */
package man.appworld.database;

import android.content.ContentValues;
import android.database.Cursor;

import man.appworld.module.MangaModel;

public class DBMangaManager {
    private static DBMangaManager instance;

    public static DBMangaManager getInstance() {
        if (instance == null)
            instance = new DBMangaManager();

        return instance;
    }

    /**
     * The stored manga, or null.
     */
    public MangaModel getManga(String mangaID) {
        try (Cursor c = DatabaseHelper.getInstance().getDB().query(DatabaseHelper.TABLE_MANGA, null, "MangaID = ?", new String[]{mangaID}, null, null, null)) {
            return c.moveToFirst() ? DatabaseHelper.fromCursor(c, MangaModel.class) : null;
        }
    }

    public long addManga(MangaModel manga) {
        // Returns the new row ID, or -1 if the insert fails, for example when the MangaID is
        // already stored, since it is the primary key.
        return DatabaseHelper.getInstance().getDB().insert(DatabaseHelper.TABLE_MANGA, null, DatabaseHelper.toValues(manga));
    }

    /**
     * The rows changed: 0 when the manga is not stored.
     */
    public int updateManga(MangaModel manga) {
        return update(manga.MangaID, DatabaseHelper.toValues(manga));
    }

    public int updateMangaNew(MangaModel manga) {
        ContentValues values = new ContentValues();
        // Writes only the isNew column, as 1 or 0, and leaves the others as they are.
        values.put("isNew", manga.isNew ? 1 : 0);
        return update(manga.MangaID, values);
    }

    /**
     * Shared by both updates; returns the number of rows changed, 0 for an unknown MangaID.
     */
    private int update(String mangaID, ContentValues values) {
        return DatabaseHelper.getInstance().getDB().update(DatabaseHelper.TABLE_MANGA, values, "MangaID = ?", new String[]{mangaID});
    }
}
