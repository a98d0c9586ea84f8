/*
 * Loads lists, details, chapter lists and page images from the MangaDex JSON API and maps them
 * onto MangaModel and ChapterModel. The home list fetches a page, gives each entry an ID from the
 * language code and its title, skips blocked IDs, merges the entry into any stored record, and
 * inserts or updates it in the local database. Manga and chapter links are built on host(), and
 * idAfter later reads the MangaDex IDs back out of them. That is why loadMangaTemplate8 and
 * getChapterTemplate_8 expect links made by fillManga and the chapter loop. Every request goes
 * through AppCommon.getStringFromUrl.
 */
package man.appworld;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import man.appworld.database.DBMangaManager;
import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;
import man.appworld.vi.common.PrivateCommon;

/**
 * Template 8: the MangaDex source, read through its public JSON API.
 */
public class TemplateCommon {
    /**
     * The API's address: the "appworld.mangadex" setting.
     */
    public static final String MANGADEX_API = System.getProperty("appworld.mangadex", "https://api.mangadex.org");
    /**
     * A cover address is this prefix, then the MangaDex manga ID, a slash and the cover's file
     * name.
     */
    private static final String COVER_URL = "https://uploads.mangadex.org/covers/";
    /**
     * Pages are 1-based: offset = (page - 1) * 10, so page 1 starts at 0 and page 3 at 20.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * One page of the mangas that have chapters in lang, newest updates first, filtered by title
     * when the query is not empty. Empty past the last page.
     */
    public static List<MangaModel> loadHomeTemplate8(List<MangaModel> shown, String lang, String query, int page) {
        List<MangaModel> result = new ArrayList<>();
        // %5B%5D is an encoded "[]", the array form the API expects for these parameters.
        String url = MANGADEX_API + "/manga?limit=" + PAGE_SIZE + "&offset=" + (page - 1) * PAGE_SIZE
                + "&availableTranslatedLanguage%5B%5D=" + lang + "&includes%5B%5D=cover_art&order%5BupdatedAt%5D=desc";
        if (!AppCommon.isEmpty(query))
            url += "&title=" + AppCommon.encode(query);
        JsonObject json = getJson(url);
        if (json == null)
            return result;

        // Block is read as a JSON array of manga IDs, the same IDs that makeID produces below.
        List<String> blockedIDs = AppCommon.getArrayList(AppCommon.getCurrentUser().Block);
        for (JsonElement element : json.getAsJsonArray("data")) {
            JsonObject item = element.getAsJsonObject();
            JsonObject attributes = item.getAsJsonObject("attributes");
            String name = localized(attributes.get("title"));
            // The ID depends only on the title text chosen by localized, not on the MangaDex ID,
            // so entries with the same chosen title share one ID.
            String mangaID = AppCommon.makeID(AppCommon.getMangaCode(), name);
            if (blockedIDs.contains(mangaID))
                continue;

            // The stored record is reused, so its fields that are not set here keep their values
            // when it is updated.
            MangaModel manga = DBMangaManager.getInstance().getManga(mangaID);
            boolean isStored = manga != null;
            if (!isStored)
                manga = new MangaModel();
            manga.MangaID = mangaID;
            manga.Name = name;
            fillManga(manga, item);
            manga.UpdateDate = date(attributes.get("updatedAt"));

            // An entry is added to the page only if it is not shown already and not earlier on
            // this page, but it is stored either way.
            AppCommon.checkForAddManga(shown, result, manga);
            if (isStored)
                DBMangaManager.getInstance().updateManga(manga);
            else
                DBMangaManager.getInstance().addManga(manga);
        }
        return result;
    }

    /**
     * Fills the manga's details from the API and gives its chapters in the app's language, newest
     * first; the newest one also gives the manga's Chapter, ChapterLink and UpdateDate.
     */
    public static List<ChapterModel> loadMangaTemplate8(MangaModel manga, String link) {
        // The MangaDex ID is the path segment right after "/title/" in a link built by fillManga.
        String mangaDexID = idAfter(link, "/title/");
        // The includes make the author and cover relationships carry attributes; without them,
        // relationship() finds no attributes and gives "".
        JsonObject item = getJson(MANGADEX_API + "/manga/" + mangaDexID + "?includes%5B%5D=author&includes%5B%5D=cover_art").getAsJsonObject("data");
        fillManga(manga, item);

        List<String> genres = new ArrayList<>();
        for (JsonElement tag : item.getAsJsonObject("attributes").getAsJsonArray("tags"))
            genres.add(localized(tag.getAsJsonObject().getAsJsonObject("attributes").get("name")));
        // Tag names come in the API's order, in the app's language where one is present, joined
        // with ", ".
        manga.Genres = String.join(", ", genres);
        manga.Author = relationship(item, "author", "name");

        List<ChapterModel> chapters = new ArrayList<>();
        // One request, limited to 100 entries, in the app's language only, ordered by chapter
        // number from highest to lowest.
        JsonObject feed = getJson(MANGADEX_API + "/manga/" + mangaDexID + "/feed?translatedLanguage%5B%5D=" + AppCommon.getMangaCode()
                + "&order%5Bchapter%5D=desc&limit=100");
        for (JsonElement element : feed.getAsJsonArray("data")) {
            JsonObject attributes = element.getAsJsonObject().getAsJsonObject("attributes");
            // A JSON null chapter number gives "Oneshot". Otherwise, number 12 with title "End"
            // gives "Chapter 12: End", and number 12 without a title gives "Chapter 12".
            String name = attributes.get("chapter").isJsonNull() ? "Oneshot" : "Chapter " + attributes.get("chapter").getAsString();
            String title = string(attributes.get("title"));
            if (!AppCommon.isEmpty(title))
                name += ": " + title;

            ChapterModel chapter = new ChapterModel();
            // The ID comes from the manga ID and the chapter name, so feed entries with the same
            // name share one ID.
            chapter.ChapterID = AppCommon.makeID(manga.MangaID, name);
            chapter.MangaID = manga.MangaID;
            // iNum 1 is the first feed entry, the highest chapter number. DBChapterManager sorts
            // by iNum ascending, so it also reads the newest first.
            chapter.iNum = chapters.size() + 1;
            chapter.Name = name;
            // getChapterTemplate_8 reads the ID after "/chapter/" in this link.
            chapter.Link = host() + "/chapter/" + element.getAsJsonObject().get("id").getAsString();
            chapter.UpdateDate = date(attributes.get("publishAt"));
            chapters.add(chapter);
        }

        // With an empty feed, the manga keeps its earlier Chapter, ChapterLink and UpdateDate.
        if (!chapters.isEmpty()) {
            manga.Chapter = chapters.get(0).Name;
            manga.ChapterLink = chapters.get(0).Link;
            manga.UpdateDate = chapters.get(0).UpdateDate;
        }
        return chapters;
    }

    /**
     * The chapter's page images, in order.
     */
    public static List<String> getChapterTemplate_8(String mangaID, String chapterID, String link) {
        // The at-home answer gives a baseUrl and the chapter's hash and file list; each page
        // address is baseUrl + "/data/" + hash + "/" + file name.
        JsonObject json = getJson(MANGADEX_API + "/at-home/server/" + idAfter(link, "/chapter/"));
        JsonObject chapter = json.getAsJsonObject("chapter");
        String base = json.get("baseUrl").getAsString() + "/data/" + chapter.get("hash").getAsString() + "/";
        List<String> images = new ArrayList<>();
        for (JsonElement file : chapter.getAsJsonArray("data"))
            images.add(base + file.getAsString());
        return images;
    }

    /**
     * Sets the fields that the list and the detail calls share. ImgLink is overwritten only when a
     * cover relationship exists, so an earlier cover stays otherwise.
     */
    private static void fillManga(MangaModel manga, JsonObject item) {
        JsonObject attributes = item.getAsJsonObject("attributes");
        String mangaDexID = item.get("id").getAsString();
        manga.Link = host() + "/title/" + mangaDexID;
        manga.Description = localized(attributes.get("description"));
        manga.Status = string(attributes.get("status"));
        // The API's status word "completed" matches isStatusCompleted's English check.
        manga.isCompleted = AppCommon.isStatusCompleted(manga.Status);
        manga.iTemplate = 8;
        String cover = relationship(item, "cover_art", "fileName");
        if (!AppCommon.isEmpty(cover))
            manga.ImgLink = COVER_URL + mangaDexID + "/" + cover;
    }

    /**
     * The template-8 entry of LIST_MANGA_HOST, so that getTemplateHost maps its links to 8.
     */
    private static String host() {
        // Walks both parallel arrays only as far as the shorter one and takes the first entry with
        // template 8; the mangadex.org address is used when there is none.
        for (int i = 0; i < PrivateCommon.LIST_MANGA_TEMPLATE.length && i < PrivateCommon.LIST_MANGA_HOST.length; i++)
            if (PrivateCommon.LIST_MANGA_TEMPLATE[i] == 8)
                return PrivateCommon.LIST_MANGA_HOST[i];
        return "https://mangadex.org";
    }

    private static String idAfter(String link, String marker) {
        // Takes the text after the first marker up to the next slash, so a link ending in
        // "/title/abc/name" gives "abc".
        String id = link.substring(link.indexOf(marker) + marker.length());
        return id.contains("/") ? id.substring(0, id.indexOf("/")) : id;
    }

    private static JsonObject getJson(String url) {
        String text = AppCommon.getStringFromUrl(url);
        // A failed or empty fetch gives null; a body that is not a JSON object throws.
        return AppCommon.isEmpty(text) ? null : JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Returns the named attribute of the first relationship of this type that carries attributes,
     * or "" when none does.
     */
    private static String relationship(JsonObject item, String type, String attribute) {
        JsonArray relationships = item.getAsJsonArray("relationships");
        for (JsonElement element : relationships) {
            JsonObject relation = element.getAsJsonObject();
            if (type.equals(string(relation.get("type"))) && relation.has("attributes"))
                return string(relation.getAsJsonObject("attributes").get(attribute));
        }
        return "";
    }

    /**
     * A localized text: the app's language first, then English, then any.
     */
    private static String localized(JsonElement element) {
        if (element == null || !element.isJsonObject())
            return "";
        JsonObject texts = element.getAsJsonObject();
        // The app's language is tried first, then English; after that comes the first entry in the
        // object's own order.
        for (String lang : new String[]{AppCommon.getMangaCode(), "en"})
            if (texts.has(lang))
                return texts.get(lang).getAsString();
        for (Map.Entry<String, JsonElement> entry : texts.entrySet())
            return entry.getValue().getAsString();
        return "";
    }

    private static String string(JsonElement element) {
        // A missing or JSON-null value gives "".
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static String date(JsonElement element) {
        // The pattern has no fraction or offset. DateFormat.parse(String) may stop before the end
        // of the text, so the rest is ignored. Parsing and formatting both use the default time
        // zone, so the day written in the text is the day given.
        return AppCommon.convertDateString(string(element), "yyyy-MM-dd'T'HH:mm:ss");
    }
}
