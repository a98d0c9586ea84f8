/*
 * Holds the app-wide static settings that the scrapers read (request headers, filter strings,
 * feature flags), small text, link, date and JSON helpers, and a JSON-over-HTTP client for the
 * app's own server. Each server call builds an address under API_URL with encoded parameters,
 * passes it to request, which gives the body or null, and then hands the body to fromJson or
 * listFromJson, which give null when there is nothing usable. The public static fields are shared
 * state: other code may assign them, and HtmlSource reads the header fields and USER_AGENTS on
 * every fetch. Static fields initialize in text order, so SERVER_URL must stay above the addresses
 * built from it. The signed-in user is loaded once and then cached.
 */
package man.appworld;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import man.appworld.database.DatabaseHelper;
import man.appworld.fifteen.R;
import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;
import man.appworld.module.UserModel;

import org.jsoup.nodes.Element;

/**
 * Settings, text and page helpers shared by the screens and the source modules, and the client of
 * the app's own server.
 */
public class AppCommon {
    public interface IMangaCommon {
        boolean mangaUpdate(String mangaID);

        ArrayList<String> getListUpdate();
    }

    /**
     * Base address of the app's own server; its config and data files lie under it. Read from the
     * "appworld.server" setting when this class loads, before PrivateCommon builds its addresses.
     */
    public static final String SERVER_URL = System.getProperty("appworld.server", "https://server.example/");
    /**
     * Built from SERVER_URL once, at class initialization; these two are not final and can be
     * reassigned later, but API_URL cannot.
     */
    public static String APP_SETTING_CONFIG = SERVER_URL + "config/";
    public static String APP_SETTING_DATA = SERVER_URL + "data/";
    /**
     * Every server call below starts from this address, so changing SERVER_URL's setting moves
     * them all together.
     */
    private static final String API_URL = SERVER_URL + "api/";
    /**
     * Format: module name, encoded manga name; the server answers the manga's current link.
     */
    public static String MANGA_FIND_MANGANAME = API_URL + "find?module=%s&name=%s";
    /**
     * Manga name to source values, the content of PrivateCommon.MAP_URL.
     */
    public static Map<String, String[]> MAP_CHAPTER = new ConcurrentHashMap<>();

    public static boolean USE_HOST = false;
    public static boolean USE_HOME_HOST = false;
    public static boolean USE_SEARCH_HOST = false;
    public static boolean USE_HOST_UPDATED = false;
    public static boolean USE_INFO_HOST = false;
    public static boolean USE_HOST_REDIRECT = false;
    public static boolean USE_HOST_WEB = false;
    public static boolean CHANGE_HOST = false;
    public static boolean AUTO_SYNC = false;
    public static boolean SHOW_SPLASH_ADS = false;

    public static String EXCEPT_LINK = "";
    public static String EXCEPT_TEXT = "";
    /**
     * HtmlSource sends this as X-Requested-With only when it is not blank.
     */
    public static String HOST_X_REQUEST = "";
    public static String STRING_CAPCHA = "";
    public static String STRING_5SECOND = "";
    public static String CONTAINS_TEXT = "";
    public static String UNCONTAINS_TEXT = "";
    /**
     * HtmlSource sends these Accept and Accept-Language values with every scraped page; USER_AGENT
     * is used for any host without an entry in USER_AGENTS.
     */
    public static String HTTP_ACCEPT = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
    public static String HTTP_ACCEPT_LANGUAGE = "vi-VN,vi;q=0.9,en;q=0.8";
    public static String USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    // Filters and queries of the list screens
    public static String GENRES_DATA = "";
    public static String GENRES_LINK = "";
    public static String STATUS_DATA = "";
    public static String TYPE_DATA = "";
    public static String SEARCH_DATA = "";
    public static String SEARCH_AUTHOR_DATA = "";

    /**
     * User agents set per host by setUserAgent; HtmlSource falls back to USER_AGENT.
     */
    static final Map<String, String> USER_AGENTS = new ConcurrentHashMap<>();
    /**
     * The single output form of convertDateString: two-digit day, two-digit month, four-digit
     * year, separated by slashes.
     */
    private static final String DATE_FORMAT = "dd/MM/yyyy";
    /**
     * In milliseconds, and applied to both connect and read in request, so one call can wait up to
     * about twice this before failing.
     */
    private static final int TIMEOUT = 15000;
    /**
     * One Gson is enough for all calls, because Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();

    private static AppCommon instance;
    private static UserModel currentUser;

    /**
     * Created on the first call; the instance methods hold no state of their own and only read the
     * application or the given context.
     */
    public static AppCommon getInstance() {
        if (instance == null)
            instance = new AppCommon();

        return instance;
    }

    public Activity getCurrentActivity() {
        return MyApplication.getApp().getCurrentActivity();
    }

    /**
     * The context is not used; the result is always the one app theme.
     */
    public int getThemeChange(Context context) {
        return R.style.AppTheme;
    }

    /**
     * Reads the orientation stored in the "MangaVietInfo" preferences; without a stored value it
     * is UNSPECIFIED, so the system chooses.
     */
    public int getSettingOrientation(Context context) {
        return context.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE)
                .getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // TEXT AND PAGE HELPERS ===========================================================================

    public static boolean isEmpty(String text) {
        // A null or whitespace-only text counts as empty, so "  " is empty here.
        return text == null || text.trim().isEmpty();
    }

    public static boolean containsIgnoreCase(String text, String part) {
        // False when either side is null; Locale.ROOT keeps the lower-casing independent of the
        // device language.
        return text != null && part != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /**
     * The same code and name always give the same ID.
     */
    public static String makeID(String code, String name) {
        // A name-based UUID of the bytes of code + "|" + name, so the ID changes if the name text
        // changes at all. The separator keeps ("ab","c") and ("a","bc") apart.
        return UUID.nameUUIDFromBytes((code + "|" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static String getMangaCode() {
        // Used both as the prefix of manga IDs and as the language filter for MangaDex, so
        // changing it changes every stored ID.
        return "vi";
    }

    public static String encode(String text) {
        // Form encoding: a space becomes "+" and a literal "+" becomes "%2B".
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    public static String encodeURL(String text) {
        // Only the spaces turn into %20, because a literal plus is already %2B. For example, "a
        // b+c" encodes to "a+b%2Bc" and ends as "a%20b%2Bc".
        return encode(text).replace("+", "%20");
    }

    /**
     * A relative link is made absolute on the host; an absolute one is kept.
     */
    public static String makeUrl(String host, String link) {
        // A blank link comes back unchanged, even when it is null.
        if (isEmpty(link) || link.startsWith("http://") || link.startsWith("https://"))
            return link;
        // A protocol-relative link always gets http, whatever the host's scheme.
        if (link.startsWith("//"))
            return "http:" + link;
        // Drops one trailing slash from the host, so that exactly one slash joins host and link:
        // host "h/" with link "a" gives "h/a", and so does host "h" with link "/a".
        if (host.endsWith("/"))
            host = host.substring(0, host.length() - 1);
        return host + (link.startsWith("/") ? "" : "/") + link;
    }

    /**
     * scheme://host[:port] of the link, or the fallback when it is relative.
     */
    public static String getHost(String url, String fallbackHost) {
        try {
            // new URL throws for relative or malformed text, which leads to the fallback. A port
            // of -1 means none was written, so default ports are never added.
            URL u = new URL(url);
            return u.getProtocol() + "://" + u.getHost() + (u.getPort() == -1 ? "" : ":" + u.getPort());
        } catch (Exception e) {
            return fallbackHost;
        }
    }

    public static String getNodeValue(Element element, String fallback) {
        // The fallback applies only when the element is missing; when it exists but is empty, the
        // result is "".
        return element == null ? fallback : element.text().trim();
    }

    public static String getNodeAttr(Element element, String attr) {
        // A missing element and a missing attribute both give "".
        return element == null ? "" : element.attr(attr).trim();
    }

    /**
     * Reads the text with the pattern and gives the app's one date form; text that does not parse
     * is given back unchanged.
     */
    public static String convertDateString(String text, String pattern) {
        try {
            // A new formatter is made on every call, because SimpleDateFormat is not thread-safe.
            // Non-lenient parsing rejects out-of-range fields such as month 13. A null text throws
            // inside the try and so comes back as null.
            SimpleDateFormat input = new SimpleDateFormat(pattern, Locale.ROOT);
            input.setLenient(false);
            return new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).format(input.parse(text.trim()));
        } catch (Exception e) {
            return text;
        }
    }

    public static boolean isStatusCompleted(String status) {
        // The match is case-insensitive and anywhere in the text, so a plain "completed" also
        // counts.
        return containsIgnoreCase(status, "Hoàn thành") || containsIgnoreCase(status, "Completed");
    }

    public static String convertListToString(List<String> list) {
        // A null list gives "" rather than the text "null"; any other list gives a JSON array such
        // as ["a","b"].
        return list == null ? "" : GSON.toJson(list);
    }

    public static ArrayList<String> getArrayList(String text) {
        // The inverse of convertListToString. A blank, null or malformed text gives an empty
        // mutable list, never null.
        ArrayList<String> list = listFromJson(text, String[].class);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Adds the manga to the batch unless its MangaID is already shown or in the batch.
     */
    public static void checkForAddManga(List<MangaModel> shown, List<MangaModel> batch, MangaModel manga) {
        // Two linear scans per call. The new manga's MangaID must not be null, because equals is
        // called on it.
        for (MangaModel item : shown)
            if (manga.MangaID.equals(item.MangaID))
                return;
        for (MangaModel item : batch)
            if (manga.MangaID.equals(item.MangaID))
                return;
        batch.add(manga);
    }

    public static String getResString(int resId) {
        // This needs MyApplication.onCreate to have run already, since getApp is null before it.
        return MyApplication.getApp().getString(resId);
    }

    public static void setUserAgent(String host, String agent) {
        // The key is normalized the way HtmlSource looks it up, so a page link and its bare host
        // share one entry; a key that does not parse as a URL is stored as given.
        USER_AGENTS.put(getHost(host, host), agent);
    }

    public static String getStringFromUrl(String url) {
        return getStringFromUrl(url, TIMEOUT);
    }

    /**
     * The page as text, or "" when it cannot be read.
     */
    public static String getStringFromUrl(String url, int timeout) {
        // No body is sent. A failure or a non-2xx status becomes "", so callers can check the
        // result with isEmpty.
        String result = request("GET", url, null, timeout);
        return result == null ? "" : result;
    }

    // ANDROID HELPERS =================================================================================

    public static void applyLocale(Context context, String code) {
        // Changes the locale of the resources in place, for this context's Resources object only.
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(new Locale(code));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static void setTheme(Activity activity, int theme) {
        // Android applies a theme only to views inflated after this call, so it must come before
        // setContentView.
        activity.setTheme(theme);
    }

    // USER ============================================================================================

    /**
     * The stored user; with nobody signed in, a local user with an empty Email. The same object is
     * given on every call, so changes to it can be saved with DatabaseHelper.updateUser.
     */
    public static synchronized UserModel getCurrentUser() {
        // The database is read only while nothing is cached. synchronized keeps two threads from
        // loading it twice. A new UserModel is not stored until updateUser is called.
        if (currentUser == null) {
            currentUser = DatabaseHelper.getInstance().getUser();
            if (currentUser == null)
                currentUser = new UserModel();
        }
        return currentUser;
    }

    // THE APP'S OWN SERVER ============================================================================
    // JSON over HTTP; each call gives null or an empty result on failure.

    public static MangaModel getMangaData(String mangaID, String email, String link) {
        // The ID, email and link are all URL-encoded here.
        return fromJson(request("GET", API_URL + "manga?id=" + encode(mangaID) + "&email=" + encode(email) + "&link=" + encode(link), null, TIMEOUT), MangaModel.class);
    }

    public static List<ChapterModel> getAllChaptersData(String mangaID, String email, String link) {
        // On failure the result is null, not an empty list, so callers must check for null before
        // iterating.
        return listFromJson(request("GET", API_URL + "chapters?id=" + encode(mangaID) + "&email=" + encode(email) + "&link=" + encode(link), null, TIMEOUT), ChapterModel[].class);
    }

    public static void uploadMangaData(String mangaID, String json) {
        // The response is discarded, so the caller cannot tell whether the upload succeeded.
        request("POST", API_URL + "manga?id=" + encode(mangaID), json, TIMEOUT);
    }

    public static void uploadAllChapterData(String mangaID, String json) {
        request("POST", API_URL + "chapters?id=" + encode(mangaID), json, TIMEOUT);
    }

    public static ArrayList<String> getImageContent(String chapterID, String encodedLink) {
        // Only the chapter ID is encoded here; the link is appended as given, so the caller must
        // encode it first.
        return listFromJson(request("GET", API_URL + "images?id=" + encode(chapterID) + "&link=" + encodedLink, null, TIMEOUT), String[].class);
    }

    public static void uploadImageContent(String chapterID, String content) {
        request("POST", API_URL + "images?id=" + encode(chapterID), content, TIMEOUT);
    }

    public static ArrayList<String> getAllMangasUpdated() {
        // Unlike the other list calls, this one goes through getArrayList, so a failure gives an
        // empty list instead of null.
        return getArrayList(request("GET", API_URL + "updated", null, TIMEOUT));
    }

    public static List<MangaModel> homeMangasData(int page) {
        return listFromJson(request("GET", API_URL + "home?page=" + page, null, TIMEOUT), MangaModel[].class);
    }

    public static List<MangaModel> searchMangasData(String encodedQuery) {
        // The query is appended as given and must already be encoded; the same holds for
        // searchAuthorMangas.
        return listFromJson(request("GET", API_URL + "search?q=" + encodedQuery, null, TIMEOUT), MangaModel[].class);
    }

    public static List<MangaModel> searchAuthorMangas(String encodedAuthor) {
        return listFromJson(request("GET", API_URL + "author?q=" + encodedAuthor, null, TIMEOUT), MangaModel[].class);
    }

    /**
     * Sends the current user's data and stores what the server answers.
     */
    public static void syncAccountData() {
        // The cached user object is sent as JSON. Only Email and Block are taken from the answer,
        // and the user is saved only when the answer parses, so a failed sync leaves the local
        // data unchanged.
        UserModel user = getCurrentUser();
        UserModel answer = fromJson(request("POST", API_URL + "sync", GSON.toJson(user), TIMEOUT), UserModel.class);
        if (answer != null) {
            user.Email = answer.Email;
            user.Block = answer.Block;
            DatabaseHelper.getInstance().updateUser(user);
        }
    }

    private static <T> T fromJson(String json, Class<T> type) {
        try {
            // A blank body gives null without calling Gson. Parse errors are printed and also give
            // null.
            return isEmpty(json) ? null : GSON.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static <T> ArrayList<T> listFromJson(String json, Class<T[]> type) {
        T[] items = fromJson(json, type);
        // Arrays.asList is fixed-size, so the items are copied into an ArrayList that callers can
        // add to or remove from.
        return items == null ? null : new ArrayList<>(Arrays.asList(items));
    }

    /**
     * The answer's body, or null when the request fails or is refused.
     */
    private static String request(String method, String url, String body, int timeout) {
        HttpURLConnection conn = null;
        try {
            // openConnection does not connect yet; every setting has to come before
            // getOutputStream or getResponseCode, which open the connection.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            if (body != null) {
                // setDoOutput must be set before the body is written. The output stream is closed
                // by the try before the status is read.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Integer division keeps only the status class, so 200 to 299 pass and, for example,
            // 304/100 = 3 gives null without reading any body.
            if (conn.getResponseCode() / 100 != 2)
                return null;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; )
                    data.write(buffer, 0, n);
                // The body is always decoded as UTF-8, whatever charset the response declares.
                return data.toString("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early null return and exceptions, so the
            // connection is always released.
            if (conn != null)
                conn.disconnect();
        }
    }
}
