/*
 * Fetches manga details, chapter lists and chapter image URLs from Vietnamese reading sites and
 * stores them through the local database managers. getServerData reads a line-based remote config
 * that overwrites AppCommon flags and the mutable static URL fields below, so it should run before
 * any scraping for rewritten hosts to take effect. getTemplateHost maps a link to a parser
 * template number through the parallel LIST_MANGA_HOST and LIST_MANGA_TEMPLATE arrays, and
 * getManga and getMangaChapter branch on that number. When AppCommon.USE_HOST is on, both methods
 * first try the sync server and afterwards upload what they scraped. getListUpdate and mangaUpdate
 * build on getManga to find titles with new chapters.
 */
package man.appworld.vi.common;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import man.appworld.AppCommon;
import man.appworld.HtmlSource;
import man.appworld.JSONData;
import man.appworld.StorageUtils;
import man.appworld.TemplateCommon;
import man.appworld.database.DBChapterManager;
import man.appworld.database.DBMangaManager;
import man.appworld.database.DatabaseHelper;
import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Site-specific IMangaCommon implementation whose configuration lives entirely in public static
 * fields shared with the rest of the app.
 */
public class PrivateCommon implements AppCommon.IMangaCommon {
    /**
     * Lazily created by getInstance; the class holds no per-instance state, so every caller works
     * on the same statics.
     */
    private static PrivateCommon instance;
    /**
     * Address of the remote config parsed by getServerData, built by appending a file name to an
     * AppCommon prefix.
     */
    public static final String DATA_URL = AppCommon.APP_SETTING_CONFIG + "viet.tvt";
    public static final String MAP_URL = AppCommon.APP_SETTING_DATA + "map_vietnamese.tvt";

    public final static String PREFS_MANGA = "MangaVietInfo";
    public final static String PREFS_MANGADB = "MangaViet_preferences";
    public static final String SERVER_FOLDER = "MangaViet";
    public static final String FOLDER_MANGA_DOWNLOAD = "MangaViet_DL";
    public static final String FOLDER_MANGA_COVER = "MangaViet_CV";

    public static List<StorageUtils.StorageInfo> listStorage = null;

    public static String USE_HOME_TEMPLATE = "1";
    public static String HOST_FORMAT_OLD = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
    public static String HOST_IMG_FORMAT_OLD = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
    /**
     * Replacement image host, applied to IMG_HOST when a HOST_URL_CHANGE line is read.
     */
    public static String HOST_IMG_CHANGE = "https://i.blogtruyenmoi.com";
    /**
     * Current main host; getManga template-0 pages and every dependent URL field are rewritten
     * onto it.
     */
    public static String HOST_URL_CHANGE = "http://blogtruyenmoi.com";

    /**
     * Creates the instance on first call and returns that same object on every later call.
     */
    public static PrivateCommon getInstance() {
        if (instance == null)
            instance = new PrivateCommon();

        return instance;
    }

    /**
     * Refreshes one manga in place. It merges server data if enabled, picks the real source link,
     * scrapes details and chapters by template, then writes the result back into it, the server
     * and the local database. Each field is first copied into a local, so if scraping throws part
     * way, the fields keep their previous values or whatever was parsed before the failure.
     */
    public void getManga(String mangaName, MangaModel it, String host) {
        // Skip refreshing a manga that was updated within the last hour
        if (System.currentTimeMillis() - it.Timestamp < 1000 * 60 * 60)
            return;

        // Trimmed before use, because the name feeds makeID, the MAP_CHAPTER lookup and the
        // host-finder query; untrimmed whitespace would give a different ID or key.
        mangaName = mangaName.trim();

        String MangaID = it.MangaID;
        // A manga with no ID gets one derived from the site code and its name, and it is stored on
        // it at once so the chapter lookup below can use it.
        if (AppCommon.isEmpty(MangaID)) {
            MangaID = AppCommon.makeID(AppCommon.getMangaCode(), mangaName);
            it.MangaID = MangaID;
        }

        String Genres = it.Genres;
        String Author = it.Author;
        String ImgLink = it.ImgLink;
        String UpdateDate = it.UpdateDate;
        String Status = it.Status;
        String Views = it.Views;
        String Category = it.Category;
        String Description = it.Description;
        String Rate = it.Rate;
        String Chapter = it.Chapter;
        String ChapterLink = it.ChapterLink;
        String Note = it.Note;
        List<ChapterModel> listChapter = new ArrayList<>();
        // Local chapters keyed by ChapterID. They are used twice: to merge into server chapters
        // and to carry local per-chapter data onto freshly scraped ones.
        Map<String, ChapterModel> mapChapterClient = DBChapterManager.getInstance().getMapChapter(MangaID);

        if (AppCommon.USE_HOST) {
            MangaModel clientModel = AppCommon.getMangaData(MangaID, AppCommon.getCurrentUser().Email, host);
            if (clientModel != null && !AppCommon.isEmpty(clientModel.MangaID)) {
                it.updateData(clientModel);
                if (DBMangaManager.getInstance().updateManga(it) == 0)
                    DBMangaManager.getInstance().addManga(it);

                List<ChapterModel> listChapterClient = AppCommon.getAllChaptersData(MangaID, AppCommon.getCurrentUser().Email, host);
                // Server chapters replace the local set only when the server has strictly more.
                // For example, 40 remote against 38 local triggers the update, while 38 against 38
                // does not. Each remote chapter first takes over data from its local twin.
                if (listChapterClient != null && listChapterClient.size() > 0 && listChapterClient.size() > mapChapterClient.size()) {
                    for (ChapterModel remoteChapter : listChapterClient) {
                        if (mapChapterClient.containsKey(remoteChapter.ChapterID))
                            remoteChapter.updateData(mapChapterClient.get(remoteChapter.ChapterID));
                    }
                    DBChapterManager.getInstance().updateAllChapter(listChapterClient, MangaID);
                    // Re-checks the one-hour window with it.Timestamp as it stands after the
                    // server merge; a recent value ends the refresh here and skips scraping.
                    if (System.currentTimeMillis() - it.Timestamp < 1000 * 60 * 60)
                        return;
                }
            }
        }

        // Only template-0 links are sent to the name lookup service, and its answer replaces host
        // only when non-empty.
        if (getTemplateHost(host) == 0 && AppCommon.CHANGE_HOST) {
            String sHost = AppCommon.getStringFromUrl(String.format(AppCommon.MANGA_FIND_MANGANAME, "MangaViet", AppCommon.encode(mangaName)));
            if (!AppCommon.isEmpty(sHost))
                host = sHost;
        }

        // A MAP_CHAPTER entry overrides the host. The array's last element is a tag, and its index
        // picks the LIST_MANGA_HOST entry: a three-element config joins LIST_MANGA_HOST[2] with
        // config[2] via makeUrl.
        if (!AppCommon.isEmpty(mangaName) && AppCommon.MAP_CHAPTER.containsKey(mangaName)) {
            String[] sourceConfig = AppCommon.MAP_CHAPTER.get(mangaName);
            if (sourceConfig != null && sourceConfig.length > 0) {
                // The index is config length minus one, so a config longer than LIST_MANGA_HOST
                // would throw here, outside the try block below.
                String sTag = sourceConfig[sourceConfig.length - 1];
                host = AppCommon.makeUrl(LIST_MANGA_HOST[sourceConfig.length - 1], sTag);
            }
        }

        // With no link left there is nothing to scrape, so it stays untouched and nothing is
        // saved.
        if (AppCommon.isEmpty(host))
            return;

        try {
            // Base used by makeUrl to complete image and chapter links found on the page.
            String sourceHost = AppCommon.getHost(host, HOST);
            int iTemplate = getTemplateHost(host);
            // The template is stored on the model before scraping, so it is kept even when
            // scraping fails.
            it.iTemplate = iTemplate;

            // Template 8 loads through TemplateCommon, which fills it directly, so its fields are
            // copied back into the locals; otherwise the write-back below would undo them. host
            // also takes it.Link.
            if (iTemplate == 8) {
                listChapter = TemplateCommon.loadMangaTemplate8(it, host);
                Description = it.Description;
                Rate = it.Rate;
                Views = it.Views;
                Genres = it.Genres;
                Author = it.Author;
                ImgLink = it.ImgLink;
                host = it.Link;
                UpdateDate = it.UpdateDate;
                Status = it.Status;
                Chapter = it.Chapter;
                ChapterLink = it.ChapterLink;
            } else if (iTemplate != 0) {
                host = host.replaceFirst(HOST_FORMAT_OLD, HOST_URL_CHANGE_1);
                Element doc = new HtmlSource(host).getDocumentViaServer().body();
                // Each lookup chains first() calls. A missing block yields null and a
                // NullPointerException, which the catch below absorbs, leaving the remaining
                // locals unchanged.
                Element elGenres = doc.getElementsByClass("kind row").first()
                        .getElementsByClass("col-xs-8").first();
                Element elImg = doc.getElementsByClass("col-xs-4 col-image").first()
                        .getElementsByTag("img").first();
                Element elAuthor = doc.getElementsByClass("author row").first()
                        .getElementsByClass("col-xs-8").first();
                Element elDescription = doc.getElementsByClass("detail-content").first()
                        .getElementsByTag("p").first();
                Element elViews = doc.getElementsByClass("list-info").first()
                        .getElementsByClass("col-xs-8").last();
                Element elStatus = doc.getElementsByClass("status row").first().getElementsByClass("col-xs-8").first();

                Genres = AppCommon.getNodeValue(elGenres, "");
                ImgLink = AppCommon.getNodeAttr(elImg, "src");
                ImgLink = AppCommon.makeUrl(sourceHost, ImgLink);
                Author = AppCommon.getNodeValue(elAuthor, "");
                // A placeholder author text is cleared so it is not stored as a real name.
                if (AppCommon.containsIgnoreCase(Author, "Đang cập nhật"))
                    Author = "";
                Description = AppCommon.getNodeValue(elDescription, "");
                Views = AppCommon.getNodeValue(elViews, "");
                Status = AppCommon.getNodeValue(elStatus, "");
                UpdateDate = "";

                // Chapters are numbered 1, 2, 3… in page order, and the first row's date becomes
                // the manga's UpdateDate.
                Elements allRows = doc.getElementsByClass("list-chapter").first()
                        .getElementsByTag("li");
                int i = 0;
                for (Element elTemp : allRows) {
                    Element elLink = elTemp.getElementsByTag("a").first();
                    Element elUpdated = elTemp.getElementsByClass("col-xs-4").first();

                    String chapterName = AppCommon.getNodeValue(elLink, "");

                    String chapterLink = AppCommon.getNodeAttr(elLink, "href");
                    chapterLink = AppCommon.makeUrl(sourceHost, chapterLink);

                    // The row's date text is converted with the pattern "dd/MM/yy" before it is
                    // stored on the chapter.
                    String ct = AppCommon.convertDateString(AppCommon.getNodeValue(elUpdated, ""), "dd/MM/yy");
                    if (UpdateDate.isEmpty())
                        UpdateDate = ct;

                    i++;
                    ChapterModel chapterModel = new ChapterModel();
                    // The ID combines the manga ID and the chapter name, so two rows with the same
                    // name get the same ID.
                    chapterModel.ChapterID = AppCommon.makeID(MangaID, chapterName);
                    chapterModel.MangaID = MangaID;
                    chapterModel.iNum = i;
                    chapterModel.Name = chapterName;
                    chapterModel.Link = chapterLink;
                    chapterModel.UpdateDate = ct;
                    listChapter.add(chapterModel);
                }
            } else {
                // Template 0 (and any link not handled above) is moved onto HOST_URL_CHANGE before
                // fetching.
                host = host.replaceFirst(HOST_FORMAT_OLD, HOST_URL_CHANGE);
                Element doc = new HtmlSource(host).getDocumentViaServer().body();

                // A page showing this block is treated as an intermediate page: its first link is
                // followed, with HOST prefixed when the href does not already start with it.
                if (doc.hasClass("bg-white al-c")) {
                    Element elTemp = doc.getElementsByClass("bg-white al-c").first()
                            .getElementsByTag("a").first();
                    String tmpHost = elTemp.attr("href");
                    if (!tmpHost.startsWith(HOST)) {
                        tmpHost = HOST + tmpHost;
                    }
                    doc = new HtmlSource(tmpHost).getDocumentViaServer().body();
                }

                // Genres, author and status come from the last "description" and "color-red"
                // elements, the cover from the first thumbnail.
                Elements elGenres = doc.getElementsByClass("description").last()
                        .getElementsByClass("category");
                Element elAuthor = doc.getElementsByClass("description").last()
                        .getElementsByTag("a").first();
                Element elStatus = doc.getElementsByClass("color-red").last();
                Element elImg = doc.getElementsByClass("thumbnail").first()
                        .getElementsByTag("img").first();
                Element elDescription = doc.getElementsByClass("content").first();

                Description = elDescription.text().trim();

                // Genre names are joined with ", ", e.g. "Action, Comedy", with no separator
                // before the first.
                Genres = "";
                for (Element el : elGenres) {
                    if (!Genres.isEmpty())
                        Genres += ", ";
                    Genres += el.text().trim();
                }
                Author = elAuthor.text().trim();
                Status = elStatus.text();

                ImgLink = elImg.attr("src");
                ImgLink = AppCommon.makeUrl(sourceHost, ImgLink);

                // The hidden MangaId value is kept in Note and also feeds the separate
                // chapter-list request below.
                Note = doc.getElementById("MangaId").attr("value");

                // The chapter list comes from a second request, CHAPTER_LIST_LINK plus the id,
                // fetched with HOST as the second argument; its rows are "p" elements inside
                // "list-chapters".
                doc = new HtmlSource(CHAPTER_LIST_LINK + Note, HOST).getDocumentViaServer().body();
                UpdateDate = "";
                Elements allRows = doc.getElementById("list-chapters").getElementsByTag("p");

                int i = 0;
                for (Element elRows : allRows) {
                    Element elLink = elRows.getElementsByTag("a").first();
                    String chapterName = elLink.text();
                    String chapterLink = AppCommon.makeUrl(sourceHost, elLink.attr("href"));
                    String published = elRows.getElementsByClass("publishedDate").text();

                    if (UpdateDate.isEmpty())
                        UpdateDate = published;

                    i++;
                    ChapterModel chapterModel = new ChapterModel();
                    chapterModel.ChapterID = AppCommon.makeID(MangaID, chapterName);
                    chapterModel.MangaID = MangaID;
                    chapterModel.iNum = i;
                    chapterModel.Name = chapterName;
                    chapterModel.Link = chapterLink;
                    chapterModel.UpdateDate = published;
                    listChapter.add(chapterModel);
                }
            }
        } catch (Throwable e) {
            // Any failure, including missing elements, only logs. Chapters parsed before the
            // failure stay in listChapter and are still saved below.
            e.printStackTrace();
        }

        // Writes the locals back, so it ends with either the scraped values or the ones it came in
        // with. Link takes host as rewritten above.
        it.MangaID = MangaID;
        it.Description = Description;
        it.Rate = Rate;
        it.Views = Views;
        it.Genres = Genres;
        it.Author = Author;
        it.Category = Category;
        it.ImgLink = ImgLink;
        it.Link = host;
        it.UpdateDate = UpdateDate;
        it.Status = Status;
        it.Note = Note;
        // Computed from the status just written, so it follows the scraped value.
        it.isCompleted = AppCommon.isStatusCompleted(it.Status);

        // Only a scrape that produced chapters refreshes Timestamp. A scrape that yields none
        // leaves the old time, so the next call is not held back by the one-hour check.
        if (listChapter.size() > 0) {
            it.Timestamp = System.currentTimeMillis();
            Chapter = listChapter.get(0).Name;
            ChapterLink = listChapter.get(0).Link;
            // The first chapter's date overrides UpdateDate only when it is non-empty.
            String sTime = listChapter.get(0).UpdateDate;
            if (!AppCommon.isEmpty(sTime))
                it.UpdateDate = sTime;

            // Renumbers from 1 in list order, the same order used by the loops above.
            int i = 0;
            for (ChapterModel chapter : listChapter) {
                i++;
                chapter.iNum = i;

                // Chapters already known locally take over their local data; new ones are stamped
                // with the current time.
                if (mapChapterClient.containsKey(chapter.ChapterID))
                    chapter.updateData(mapChapterClient.get(chapter.ChapterID));
                else chapter.Timestamp = System.currentTimeMillis();
            }
        }

        it.Chapter = Chapter;
        it.ChapterLink = ChapterLink;

        if (AppCommon.USE_HOST) {
            // The manga is uploaded only while isSynced is false, then marked synced. Chapters, by
            // contrast, are uploaded on every refresh that found any.
            if (!it.isSynced) {
                AppCommon.uploadMangaData(MangaID, JSONData.toJSONString(it));
                it.isSynced = true;
            }

            if (listChapter.size() > 0) {
                AppCommon.uploadAllChapterData(MangaID, JSONData.toJSONString(listChapter));
                for (ChapterModel chapter : listChapter) {
                    chapter.isSynced = true;
                }
            }
        }

        // Update-or-insert: a return of 0 from updateManga means no row was changed, so the manga
        // is added instead.
        if (DBMangaManager.getInstance().updateManga(it) == 0)
            DBMangaManager.getInstance().addManga(it);

        // Chapters are saved only when some were found, so an empty scrape does not touch the
        // stored chapter list.
        if (listChapter.size() > 0)
            DBChapterManager.getInstance().updateAllChapter(listChapter, MangaID);
    }

    /**
     * Returns a chapter's image URLs. The server copy wins when USE_HOST is on and it has any;
     * otherwise the page is scraped by template. A non-empty result is cached in the database and
     * uploaded, and an empty list means everything failed.
     */
    public ArrayList<String> getMangaChapter(String MangaID, String ChapterID, String host) {
        if (AppCommon.USE_HOST) {
            // The host passed here is encoded first.
            ArrayList<String> pictures = AppCommon.getImageContent(ChapterID, AppCommon.encode(host));
            if (pictures != null && pictures.size() > 0) {
                DBChapterManager.getInstance().updateChapImageContent(AppCommon.convertListToString(pictures), ChapterID);
                return pictures;
            }
        }

        ArrayList<String> list = new ArrayList<>();

        try {
            String sourceHost = AppCommon.getHost(host, HOST);
            int iTemplate = getTemplateHost(host);

            if (iTemplate == 0) {
                // The link is URL-decoded before fetching, so an encoded link reaches HtmlSource
                // in plain form.
                host = URLDecoder.decode(host, "UTF-8");
                Element doc = new HtmlSource(host).getDocumentViaServer().body();
                Element elTemp = doc.getElementById("content");
                Elements elImages = elTemp.getElementsByTag("img");

                for (Element el : elImages) {
                    String imgURL = el.attr("src");
                    if (imgURL.lastIndexOf("http") > 0) {
                        imgURL = imgURL.substring(imgURL.lastIndexOf("http"));
                        // indexOf("/", 8) skips the scheme and finds the first slash of the path,
                        // so only the host part is replaced by the fixed one.
                        if (imgURL.contains("blogspot.com"))
                            imgURL = "http://1.bp.blogspot.com" + imgURL.substring(imgURL.indexOf("/", 8));
                    }

                    // GIF images are dropped from the chapter.
                    if (imgURL.endsWith(".gif"))
                        continue;

                    // Removes size segments such as "/h720/" (h plus three digits) and "/s16/" (s
                    // plus two digits); "/s1600/" does not match and stays.
                    imgURL = imgURL.replaceAll("/h\\d{3}/", "/").replaceAll("/s\\d{2}/", "/").trim();
                    // For the listed image hosts, except any URL containing "imgur.com", the query
                    // is cut and "?imgmax=0" appended: "…/a.jpg?x=1" becomes "…/a.jpg?imgmax=0".
                    if (!imgURL.contains("imgur.com") && (imgURL.contains("blogspot.com") || imgURL.contains("googleusercontent.com") || imgURL.contains("ggpht.com"))) {
                        int iMark = imgURL.indexOf("?");
                        if (iMark > 0)
                            imgURL = imgURL.substring(0, iMark);

                        imgURL += "?imgmax=0";
                    }
                    // Every https in the string becomes http, including any inside an embedded
                    // URL.
                    list.add(imgURL.replaceAll("https://", "http://"));
                }
            } else if (iTemplate == 8) {
                // Template 8 images come from TemplateCommon, which gets the manga ID, chapter ID
                // and link.
                list.addAll(TemplateCommon.getChapterTemplate_8(MangaID, ChapterID, host));
            } else {
                host = URLDecoder.decode(host, "UTF-8");
                Element doc = new HtmlSource(host).getDocumentViaServer().body();
                Element elTemp = doc.getElementsByClass("reading-detail").first();
                Elements elImages = elTemp.getElementsByTag("img");

                for (Element el : elImages) {
                    // Lazy-loading attributes come first: data-cdn, then data-original, then src.
                    // Each URL is completed with sourceHost by makeUrl.
                    String imgURL = AppCommon.getNodeAttr(el, "data-cdn");
                    if (AppCommon.isEmpty(imgURL))
                        imgURL = AppCommon.getNodeAttr(el, "data-original");

                    if (AppCommon.isEmpty(imgURL))
                        imgURL = AppCommon.getNodeAttr(el, "src");

                    imgURL = AppCommon.makeUrl(sourceHost, imgURL);
                    list.add(imgURL);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (list.size() > 0) {
            DBChapterManager.getInstance().updateChapImageContent(AppCommon.convertListToString(list), ChapterID);
            if (AppCommon.USE_HOST)
                AppCommon.uploadImageContent(ChapterID, AppCommon.convertListToString(list));
        }

        return list;
    }

    /**
     * Collects IDs of recently updated manga: the server list when USE_HOST_UPDATED is on, then
     * pages 1 and 2 of MANGA_LIST_UPDATED. IDs already present are skipped, and a page failure
     * stops the paging but keeps what was gathered.
     */
    @Override
    public ArrayList<String> getListUpdate() {
        ArrayList<String> listUpdate = new ArrayList<>();

        if (AppCommon.USE_HOST_UPDATED)
            listUpdate = AppCommon.getAllMangasUpdated();

        for (int i = 1; i < 3; i++) {
            try {
                // Page i fills the %d of MANGA_LIST_UPDATED, so i from 1 to 2 gives "…/thumb-1"
                // and "…/thumb-2".
                String host = String.format(Locale.getDefault(), MANGA_LIST_UPDATED, i);
                Element doc = new HtmlSource(host).getDocumentViaServer();
                Element bodyEl = doc.getElementsByClass("list-mainpage").first();
                Elements listBook = bodyEl.getElementsByClass("storyitem");

                for (Element storyItem : listBook) {
                    Element htmlName = storyItem.getElementsByClass("title").first().getElementsByTag("a").first();
                    String mangaName = htmlName.attr("title").trim();
                    // The ID is derived from the title attribute with the same makeID call
                    // getManga uses, so both produce the same ID for the same trimmed name.
                    String mangaID = AppCommon.makeID(AppCommon.getMangaCode(), mangaName);
                    if (!listUpdate.contains(mangaID))
                        listUpdate.add(mangaID);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                break;
            }
        }
        return listUpdate;
    }

    /**
     * Applies the remote config line by line. Each line is tested against every prefix, and a
     * prefix that appears twice is applied in file order, so the later line wins.
     */
    public void getServerData() {
        String results = AppCommon.getStringFromUrl(DATA_URL, 5000);
        // Lines are split on "\n" only; a line matching no prefix is ignored.
        String[] resultLines = results.split("\n");

        for (String s : resultLines) {
            if (s.startsWith("EXCEPT_LINK:")) {
                AppCommon.EXCEPT_LINK = s.substring("EXCEPT_LINK:".length());
            }

            if (s.startsWith("EXCEPT_TEXT:")) {
                AppCommon.EXCEPT_TEXT = s.substring("EXCEPT_TEXT:".length());
            }

            // USER_AGENT is handled twice: here as the agent for HOST, and further down as the
            // global AppCommon.USER_AGENT.
            if (s.startsWith("USER_AGENT:")) {
                AppCommon.setUserAgent(HOST, s.substring("USER_AGENT:".length()));
            }

            if (s.startsWith("HOST_X_REQUEST:")) {
                AppCommon.HOST_X_REQUEST = s.substring("HOST_X_REQUEST:".length());
            }

            if (s.startsWith("STRING_CAPCHA:")) {
                AppCommon.STRING_CAPCHA = s.substring("STRING_CAPCHA:".length());
            }

            if (s.startsWith("STRING_5SECOND:")) {
                AppCommon.STRING_5SECOND = s.substring("STRING_5SECOND:".length());
            }

            // USE_HOME_TEMPLATE is stored as raw text, unlike the YES/no flags below, which
            // compare case-insensitively with "YES".
            if (s.startsWith("USE_HOME_TEMPLATE:"))
                USE_HOME_TEMPLATE = s.substring("USE_HOME_TEMPLATE:".length());

            if (s.startsWith("SHOW_SPLASH_ADS:"))
                AppCommon.SHOW_SPLASH_ADS = s.substring("SHOW_SPLASH_ADS:".length()).equalsIgnoreCase("YES");

            if (s.startsWith("HTTP_ACCEPT:"))
                AppCommon.HTTP_ACCEPT = s.substring("HTTP_ACCEPT:".length());

            if (s.startsWith("HTTP_ACCEPT_LANGUAGE:"))
                AppCommon.HTTP_ACCEPT_LANGUAGE = s.substring("HTTP_ACCEPT_LANGUAGE:".length());

            if (s.startsWith("USER_AGENT:"))
                AppCommon.USER_AGENT = s.substring("USER_AGENT:".length());

            if (s.startsWith("USE_HOST:"))
                AppCommon.USE_HOST = s.substring("USE_HOST:".length()).equalsIgnoreCase("YES");

            if (s.startsWith("USE_INFO_HOST:"))
                AppCommon.USE_INFO_HOST = s.substring("USE_INFO_HOST:".length()).equalsIgnoreCase("YES");

            if (s.startsWith("USE_HOST_UPDATED:"))
                AppCommon.USE_HOST_UPDATED = s.substring("USE_HOST_UPDATED:".length()).equalsIgnoreCase("YES");

            if (s.startsWith("USE_HOST_REDIRECT:"))
                AppCommon.USE_HOST_REDIRECT = s.substring("USE_HOST_REDIRECT:".length()).equalsIgnoreCase("YES");

            if (s.startsWith("USE_HOST_WEB:"))
                AppCommon.USE_HOST_WEB = s.substring("USE_HOST_WEB:".length()).equalsIgnoreCase("YES");

            if (s.startsWith("USE_SEARCH_HOST:"))
                AppCommon.USE_SEARCH_HOST = s.substring("USE_SEARCH_HOST:".length()).equalsIgnoreCase("YES");

            if (s.startsWith("CHANGE_HOST:"))
                AppCommon.CHANGE_HOST = s.substring("CHANGE_HOST:".length()).equalsIgnoreCase("YES");

            if (s.startsWith("AUTO_SYNC:"))
                AppCommon.AUTO_SYNC = s.substring("AUTO_SYNC:".length()).equalsIgnoreCase("YES");

            // The host patterns must come before the HOST_URL_CHANGE lines in the file, since the
            // rewrites below use whatever pattern is set when they run.
            if (s.startsWith("HOST_FORMAT_OLD:"))
                HOST_FORMAT_OLD = s.substring("HOST_FORMAT_OLD:".length());

            if (s.startsWith("HOST_IMG_FORMAT_OLD:"))
                HOST_IMG_FORMAT_OLD = s.substring("HOST_IMG_FORMAT_OLD:".length());

            if (s.startsWith("HOST_IMG_CHANGE:"))
                HOST_IMG_CHANGE = s.substring("HOST_IMG_CHANGE:".length());

            // Besides storing the new host, this moves every dependent URL field onto it. IMG_HOST
            // uses the image pattern and HOST_IMG_CHANGE as it stands at this point.
            if (s.startsWith("HOST_URL_CHANGE:")) {
                HOST_URL_CHANGE = s.substring("HOST_URL_CHANGE:".length());

                // replaceFirst swaps only the leading scheme and host, so each field keeps its
                // path and format placeholders.
                MANGA_HOST = MANGA_HOST.replaceFirst(HOST_FORMAT_OLD, HOST_URL_CHANGE);
                MANGA_HOST_GENRES = MANGA_HOST_GENRES.replaceFirst(HOST_FORMAT_OLD, HOST_URL_CHANGE);
                CHAPTER_LIST_LINK = CHAPTER_LIST_LINK.replaceFirst(HOST_FORMAT_OLD, HOST_URL_CHANGE);

                IMG_HOST = IMG_HOST.replaceFirst(HOST_IMG_FORMAT_OLD, HOST_IMG_CHANGE);
                HOST = HOST.replaceFirst(HOST_FORMAT_OLD, HOST_URL_CHANGE);
                HOST_MOBILE = HOST_MOBILE.replaceFirst(HOST_FORMAT_OLD, HOST_URL_CHANGE);
                MANGA_SEARCH = MANGA_SEARCH.replaceFirst(HOST_FORMAT_OLD, HOST_URL_CHANGE);
                MANGA_SEARCH_CONDITION = MANGA_SEARCH_CONDITION.replaceFirst(HOST_FORMAT_OLD, HOST_URL_CHANGE);
                MANGA_SEARCH_AUTHOR = MANGA_SEARCH_AUTHOR.replaceFirst(HOST_FORMAT_OLD, HOST_URL_CHANGE);
                MANGA_LIST_UPDATED = MANGA_LIST_UPDATED.replaceFirst(HOST_FORMAT_OLD, HOST_URL_CHANGE);
            }

            // Same rewrite for the secondary site fields, using HOST_URL_CHANGE_1.
            if (s.startsWith("HOST_URL_CHANGE_1:")) {
                HOST_URL_CHANGE_1 = s.substring("HOST_URL_CHANGE_1:".length());

                MANGA_HOST_1 = MANGA_HOST_1.replaceFirst(HOST_FORMAT_OLD, HOST_URL_CHANGE_1);
                HOST_1 = HOST_1.replaceFirst(HOST_FORMAT_OLD, HOST_URL_CHANGE_1);
                MANGA_SEARCH_1 = MANGA_SEARCH_1.replaceFirst(HOST_FORMAT_OLD, HOST_URL_CHANGE_1);
                MANGA_LIST_1 = MANGA_LIST_1.replaceFirst(HOST_FORMAT_OLD, HOST_URL_CHANGE_1);
            }

            // LIST_MANGA_HOST and LIST_MANGA_TEMPLATE are read by index together in
            // getTemplateHost, so both lines should give the same number of entries.
            if (s.startsWith("LIST_MANGA_HOST:")) {
                LIST_MANGA_HOST = s.substring("LIST_MANGA_HOST:".length()).split(";");
            }

            if (s.startsWith("LIST_MANGA_LINK:")) {
                LIST_MANGA_LINK = s.substring("LIST_MANGA_LINK:".length()).split(";");
            }

            if (s.startsWith("LIST_MANGA_BLOCK:")) {
                // Blocked entries are merged into the current user's Block list without
                // duplicates, and the user record is saved again.
                List<String> blockHostList = Arrays.asList(s.substring("LIST_MANGA_BLOCK:".length()).split(";"));
                if (blockHostList.size() > 0) {
                    ArrayList<String> blockList = AppCommon.getArrayList(AppCommon.getCurrentUser().Block);
                    for (String tagValue : blockHostList) {
                        if (!blockList.contains(tagValue))
                            blockList.add(tagValue);
                    }
                    AppCommon.getCurrentUser().Block = AppCommon.convertListToString(blockList);
                    DatabaseHelper.getInstance().updateUser(AppCommon.getCurrentUser());
                }
            }

            // Parsed into a new array that replaces LIST_MANGA_TEMPLATE only if every entry is an
            // integer; one bad value keeps the old array whole.
            if (s.startsWith("LIST_MANGA_TEMPLATE:")) {
                String[] templateArr = s.substring("LIST_MANGA_TEMPLATE:".length()).split(";");
                try {
                    int[] templateValueArr = new int[templateArr.length];
                    for (int k = 0; k < templateArr.length; k++) {
                        templateValueArr[k] = Integer.parseInt(templateArr[k]);
                    }
                    LIST_MANGA_TEMPLATE = templateValueArr;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (s.startsWith("CONTAINS_TEXT:"))
                AppCommon.CONTAINS_TEXT = s.substring("CONTAINS_TEXT:".length());

            if (s.startsWith("UNCONTAINS_TEXT:"))
                AppCommon.UNCONTAINS_TEXT = s.substring("UNCONTAINS_TEXT:".length());

            // A line starting "LINK:" sets LINK_LOAD_COOKIE.
            if (s.startsWith("LINK:"))
                LINK_LOAD_COOKIE = s.substring("LINK:".length());
        }
    }

    /**
     * 59 entries, the same count as LIST_GENRES, so the two arrays line up by index.
     */
    public static String[] LIST_GENRES_VALUE = {"54", "45", "1", "2", "3", "4", "5", "6", "7", "49", "48", "60",
            "50", "64", "61", "51", "12", "13", "14", "63", "15", "16", "46", "55",
            "17", "18", "19", "20", "21", "22", "56", "65", "62", "23", "24", "25",
            "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37",
            "38", "39", "40", "58", "57", "41", "66", "53", "42", "52", "59"};

    /**
     * Display names; entry i goes with LIST_GENRES_VALUE[i], e.g. "16+" with "54".
     */
    public static String[] LIST_GENRES = {"16+", "18+", "Action", "Adult", "Adventure", "Anime", "Comedy", "Comic",
            "Doujinshi", "Drama", "Ecchi", "Event BT", "Fantasy", "Full màu", "Game",
            "Gender Bender", "Harem", "Historical", "Horror", "Isekai/Dị giới/Trọng sinh",
            "Josei", "Live action", "Magic", "manga", "Manhua", "Manhwa", "Martial Arts",
            "Mature", "Mecha", "Mystery", "Nấu Ăn", "Ngôn Tình", "NTR", "One shot",
            "Psychological", "Romance", "School Life", "Sci-fi", "Seinen", "Shoujo",
            "Shoujo Ai", "Shounen", "Shounen Ai", "Slice of life", "Smut", "Soft Yaoi",
            "Soft Yuri", "Sports", "Supernatural", "Tạp chí truyện tranh",
            "Tragedy", "Trap (Crossdressing)", "Trinh Thám", "Truyện scan", "Tu chân - tu tiên", "Video Clip",
            "VnComic", "Webtoon", "Yuri"};

    /**
     * Template returned by getTemplateHost when no known host matches.
     */
    public static int TEMPLATE_DEFAULT = 1;
    public static String HOST_URL_CHANGE_1 = "https://nettruyenff.com";
    /**
     * First %s takes a path from LIST_TAG_VALUES_1, second a sort value from LIST_ORDER_VALUE_1,
     * and the page is appended: "/comedy-99", "10" and 2 give
     * "…/tim-truyen/comedy-99?status=-1&minchapter=1&sort=10&page=2".
     */
    public static String MANGA_HOST_1 = "https://nettruyenff.com/tim-truyen%s?status=-1&minchapter=1&sort=%s&page=";
    public static String HOST_1 = "https://nettruyenff.com";
    public static String MANGA_SEARCH_1 = "https://nettruyenff.com/tim-truyen?keyword=%s&page=";

    public static String[] LIST_TAG_1 = {"Action", "Adult", "Adventure", "Anime", "Chuyển Sinh", "Comedy", "Comic", "Cooking",
            "Cổ Đại", "Doujinshi", "Drama", "Đam Mỹ", "Ecchi", "Fantasy", "Gender Bender", "Harem", "Historical", "Horror", "Josei",
            "Live action", "Manga", "Manhua", "Manhwa", "Martial Arts", "Mature", "Mecha", "Mystery", "Ngôn Tình", "One shot",
            "Psychological", "Romance", "School Life", "Sci-fi", "Seinen", "Shoujo", "Shoujo Ai", "Shounen", "Shounen Ai", "Slice of Life",
            "Smut", "Soft Yaoi", "Soft Yuri", "Sports", "Supernatural", "Tạp chí truyện tranh", "Thiếu Nhi", "Tragedy", "Trinh Thám", "Truyện scan",
            "Truyện Màu", "Việt Nam", "Webtoon", "Xuyên Không", "16+"};

    /**
     * 54 paths, matching the 54 names in LIST_TAG_1 by index; each begins with "/" so it can
     * follow "tim-truyen" directly.
     */
    public static String[] LIST_TAG_VALUES_1 = {"/action-95", "/truong-thanh", "/adventure", "/anime", "/chuyen-sinh-2131", "/comedy-99", "/comic",
            "/cooking-101", "/co-dai-207", "/doujinshi", "/drama-103", "/dam-my", "/ecchi-104", "/fantasy-1050", "/gender-bender-106", "/harem-107",
            "/historical", "/horror", "/josei", "/live-action", "/manga-112", "/manhua", "/manhwa-11400", "/martial-arts", "/mature", "/mecha-117",
            "/mystery", "/ngon-tinh", "/one-shot", "/psychological", "/romance-121", "/school-life", "/sci-fi", "/seinen", "/shoujo", "/shoujo-ai-126",
            "/shounen-127", "/shounen-ai", "/slice-of-life", "/smut", "/soft-yaoi", "/soft-yuri", "/sports", "/supernatural", "/tap-chi-truyen-tranh",
            "/thieu-nhi", "/tragedy-136", "/trinh-tham", "/truyen-scan", "/truyen-mau-214", "/viet-nam", "/webtoon-140", "/xuyen-khong-205", "/16"};

    public static String[] LIST_ORDER_1 = {"Chapter mới", "Truyện mới", "Xem nhiều", "Theo dõi"};
    /**
     * Sort values matching LIST_ORDER_1 by index.
     */
    public static String[] LIST_ORDER_VALUE_1 = {"0", "15", "10", "20"};
    public static String MANGA_LIST_1 = "https://nettruyenff.com/tim-truyen?page=";

    public static String EXCEPT_LINK = "";
    public static String LINK_LOAD_COOKIE = "";

    public static String MANGA_HOST = "http://blogtruyenmoi.com/ajax/Search/AjaxLoadListManga?key=tatca";
    public static String MANGA_HOST_GENRES = "http://blogtruyenmoi.com/ajax/Category/AjaxLoadMangaByCategory?id=%s";
    public static String CHAPTER_LIST_LINK = "http://blogtruyenmoi.com/ajax/Chapter/PartialLoadListChapter?mangaId=";
    /**
     * %d is the page number filled in by getListUpdate.
     */
    public static String MANGA_LIST_UPDATED = "http://blogtruyenmoi.com/thumb-%d";

    /**
     * The order value fills %d and the page number is appended after "p=".
     */
    public static String ORDER_PAGE = "&orderBy=%d&p=";

    public static List<String> ADULT_GENRES = Arrays.asList("18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");

    public static String IMG_HOST = "https://i.blogtruyenmoi.com";
    public static String HOST = "http://blogtruyenmoi.com";
    public static String HOST_MOBILE = "https://m.blogtruyenmoi.com";
    /**
     * Ends with "url=", so a target address is appended to it.
     */
    public static String PROXY_LINK = "http://images-focus-opensocial.googleusercontent.com/gadgets/proxy?container=focus&gadget=a&no_expand=1&resize_h=0&rewriteMime=image/*&url=";

    public static String MANGA_SEARCH = "http://blogtruyenmoi.com/timkiem/nangcao";
    public static String MANGA_SEARCH_CONDITION = "http://blogtruyenmoi.com/timkiem?Option=1&keyword=%s&p=";
    public static String MANGA_SEARCH_AUTHOR = "http://blogtruyenmoi.com/timkiem?Option=2&keyword=%s&p=";

    /**
     * The seven entries of these three arrays line up by index: host i uses template
     * LIST_MANGA_TEMPLATE[i] and search link LIST_MANGA_LINK[i]. The first host entry takes HOST's
     * value at class load.
     */
    public static int[] LIST_MANGA_TEMPLATE = {0, 1, 1, 1, 8, 0, 1};
    public static String[] LIST_MANGA_HOST = {HOST, "https://nettruyenff.com", "https://nettruyenplus.com", "https://nettruyenup.vn", "https://mangadex.org", "https://blogtruyen", "https://nettruyen"};
    public static String[] LIST_MANGA_LINK = {"http://blogtruyenmoi.com/timkiem?Option=1&keyword=%s&p=", "https://nettruyenff.com/tim-truyen-nang-cao?page=", "", "", "https://mangadex.org/titles?s=2#listing", "", ""};

    public static String PROXY_SETTING = "";

    // Maps a link to the template of the first known host containing it, or that it starts with
    public static int getTemplateHost(String host) {
        host = AppCommon.getHost(host, HOST);
        host = host.replace("https", "http").replace("//www.", "//");
        for (int i = 0; i < LIST_MANGA_HOST.length; i++) {
            String sItem = LIST_MANGA_HOST[i];
            sItem = sItem.replace("https", "http").replace("//www.", "//");
            if (sItem.contains(host) || host.startsWith(sItem)) {
                return LIST_MANGA_TEMPLATE[i];
            }
        }

        return TEMPLATE_DEFAULT;
    }

    /**
     * Refreshes a stored manga and reports whether its newest chapter changed. New or completed
     * manga and those without a link return false without fetching, and any exception also returns
     * false.
     */
    @Override
    public boolean mangaUpdate(String mangaID) {
        try {
            MangaModel it = DBMangaManager.getInstance().getManga(mangaID);
            if (it.isNew || it.isCompleted)
                return false;

            if (AppCommon.isEmpty(it.Link))
                return false;

            // Compares the database's first chapter before and after getManga, which is what
            // detects a change.
            ChapterModel oldChapter = DBChapterManager.getInstance().getFirstChapter(mangaID);
            getManga(it.Name, it, it.Link);
            ChapterModel newChapter = DBChapterManager.getInstance().getFirstChapter(mangaID);
            if (oldChapter != null) {
                // A different first-chapter ID, compared case-insensitively, marks the manga new.
                if (!oldChapter.ChapterID.equalsIgnoreCase(newChapter.ChapterID)) {
                    it.isNew = true;
                    DBMangaManager.getInstance().updateMangaNew(it);
                }
            } else if (newChapter != null) {
                it.isNew = true;
                DBMangaManager.getInstance().updateMangaNew(it);
            }

            // isNew was false on entry, so true is returned only when one of the branches above
            // set it.
            return it.isNew;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }
}
