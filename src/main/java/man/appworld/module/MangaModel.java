package man.appworld.module;

/**
 * One manga as the lists, the database and the app's server hold it. Field names are also the
 * database columns and the JSON keys.
 */
public class MangaModel {
    public String MangaID = "";
    public String Name = "";
    public String Link = "";
    public String Description = "";
    public String Chapter = "";
    public String ChapterLink = "";
    public String ImgLink = "";
    public String Views = "";
    public String Note = "";
    public String UpdateDate = "";
    public String Genres = "";
    public String Author = "";
    public String Status = "";
    public String Category = "";
    public String Rate = "";
    public long Timestamp = 0;
    public int iTemplate = 0;
    public boolean isCompleted = false;
    public boolean isNew = false;
    public boolean isSynced = false;

    /**
     * Takes the other copy's data, Timestamp included; the local flags isNew and isSynced stay.
     */
    public void updateData(MangaModel other) {
        Name = other.Name;
        Link = other.Link;
        Description = other.Description;
        Chapter = other.Chapter;
        ChapterLink = other.ChapterLink;
        ImgLink = other.ImgLink;
        Views = other.Views;
        Note = other.Note;
        UpdateDate = other.UpdateDate;
        Genres = other.Genres;
        Author = other.Author;
        Status = other.Status;
        Category = other.Category;
        Rate = other.Rate;
        Timestamp = other.Timestamp;
        iTemplate = other.iTemplate;
        isCompleted = other.isCompleted;
    }
}
