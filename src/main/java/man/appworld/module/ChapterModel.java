package man.appworld.module;

/**
 * One chapter of a manga. Field names are also the database columns and the JSON keys.
 */
public class ChapterModel {
    public String ChapterID = "";
    public String MangaID = "";
    public String Name = "";
    public String Link = "";
    public String UpdateDate = "";
    public int iNum = 0;
    public long Timestamp = 0;
    public boolean isSynced = false;

    /**
     * Keeps the stored chapter's local state: the time it was first seen.
     */
    public void updateData(ChapterModel stored) {
        Timestamp = stored.Timestamp;
    }
}
