// Stand-ins for this project's tests and its start command (AppHost): the two scraped Vietnamese manga sites of templates 0 and 1
// (markup as the app's own parsers read it), the MangaDex API, the app's own server and its config
// server. Lists, search, filters, order and paging come from stubs/catalog.json on each request.
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.text.Collator;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.stream.*;

public class StubServer {
    private static StubServer instance;

    public String app, site0, site1, mangadex;

    static final String JSON = "application/json; charset=utf-8";
    static final DateTimeFormatter D0 = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"),
            D1 = DateTimeFormatter.ofPattern("dd/MM/yy"), ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    static final Comparator<Manga> NEW = Comparator.comparing((Manga m) -> m.chs.get(0).date()).reversed(),
            FIRST = Comparator.comparing((Manga m) -> m.chs.get(m.chs.size() - 1).date()).reversed(),
            VIEWS = Comparator.comparingInt((Manga m) -> m.views).reversed(),
            AZ = Comparator.comparing((Manga m) -> m.name, Collator.getInstance(new Locale("vi")));

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final Map<String, JsonElement> uploads = new ConcurrentHashMap<>();
    final Map<String, Set<String>> accounts = new HashMap<>();
    Map<String, String> genres0, genres1;
    List<Manga> mangas;
    public String viet;
    String map;

    static class Catalog {
        Map<String, String> genres0, genres1;
        List<Manga> mangas;
    }

    record Chapter(String name, LocalDateTime date, int pages, int no) {
    }

    static class Manga {
        int id, views;
        String slug, name, author, status, desc, mid;
        List<String> genres;
        List<String[]> chapters;
        transient List<Chapter> chs = new ArrayList<>();

        String mangadexId(Chapter c) {
            return uuid("md|" + name + (c == null ? "" : "|" + c.name()));
        }
    }

    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                StubServer s = new StubServer();
                s.launch();
                instance = s;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public static String uuid(String s) {
        return UUID.nameUUIDFromBytes(s.getBytes(UTF_8)).toString();
    }

    void launch() throws IOException {
        Catalog c = gson.fromJson(read("catalog.json"), Catalog.class);
        genres0 = c.genres0;
        genres1 = c.genres1;
        mangas = c.mangas;
        for (Manga m : mangas) {
            m.mid = uuid("vi|" + m.name);
            for (String[] a : m.chapters)
                m.chs.add(new Chapter(a[0], LocalDateTime.parse(a[1].replace(' ', 'T')), Integer.parseInt(a[2]),
                        Integer.parseInt(a[0].replaceAll("\\D", ""))));
            m.chs.sort(Comparator.comparing(Chapter::date).reversed());
        }
        mangas.sort(NEW);
        ExecutorService pool = Executors.newFixedThreadPool(6, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        app = serve(0, pool);
        site0 = serve(1, pool);
        site1 = serve(2, pool);
        mangadex = serve(3, pool);
        viet = fill(read("viet.tvt"));
        map = fill(read("map_vietnamese.tvt"));
        System.setProperty("appworld.server", app + "/");
        System.setProperty("appworld.mangadex", mangadex);
    }

    static String read(String name) throws IOException {
        return Files.readString(Path.of("stubs", name), UTF_8);
    }

    String fill(String s) {
        return s.replace("${SITE0}", site0).replace("${SITE1}", site1).replace("${MANGADEX}", mangadex).replace("${APP}", app);
    }

    // site: 0 app server, 1 site 0, 2 site 1, 3 MangaDex. Unknown paths answer 404.
    String serve(int site, ExecutorService pool) throws IOException {
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        while (srv.getAddress().getPort() < 10000) {
            srv.stop(0);
            srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        srv.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), r;
            int code = 200;
            try {
                Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
                String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                r = site == 0 ? app(path, q, body, ex.getRequestMethod().equalsIgnoreCase("POST"))
                        : site == 1 ? site0(path, q) : site == 2 ? site1(path, q) : mangadex(path, q);
            } catch (Exception e) {
                e.printStackTrace();
                r = "error";
                code = 500;
            }
            if (r == null) {
                code = 404;
                r = site == 3 ? "{\"result\":\"error\"}" : "";
            }
            byte[] b = r.getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", site == 3 || site == 0 && r.matches("(?s)[\\[{].*") ? JSON
                    : site == 0 ? "text/plain; charset=utf-8" : "text/html; charset=utf-8");
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        srv.setExecutor(pool);
        srv.start();
        return "http://127.0.0.1:" + srv.getAddress().getPort();
    }

    static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> m = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.computeIfAbsent(URLDecoder.decode(k, UTF_8), x -> new ArrayList<>()).add(URLDecoder.decode(v, UTF_8));
        }
        return m;
    }

    static String queryParam(Map<String, List<String>> q, String k, String def) {
        return q.containsKey(k) ? q.get(k).get(0) : def;
    }

    static int numberParam(Map<String, List<String>> q, String k, int def) {
        String v = queryParam(q, k, "").trim();
        return v.matches("\\d{1,9}") ? Integer.parseInt(v) : def;
    }

    static String format(String fmt, Object... a) {
        return String.format(Locale.ROOT, fmt, a);
    }

    static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    static boolean has(String s, String part) {
        return s.toLowerCase(Locale.ROOT).contains(part.trim().toLowerCase(Locale.ROOT));
    }

    static <T> List<T> page(List<T> l, int p, int size) {
        int from = Math.max(0, (p - 1) * size);
        return from >= l.size() ? List.of() : l.subList(from, Math.min(l.size(), from + size));
    }

    static int pages(int n, int size) {
        return Math.max(1, (n + size - 1) / size);
    }

    static String views(int v) {
        return String.format(Locale.GERMANY, "%,d", v);
    }

    static String html(String body) {
        return "<html><body>" + body + "</body></html>";
    }

    static String key(Map<String, String> m, String value) {
        return m.keySet().stream().filter(k -> m.get(k).equals(value)).findFirst().orElse("?");
    }

    JsonObject jsonObject(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], gson.toJsonTree(kv[i + 1]));
        return o;
    }

    List<Manga> find(Predicate<Manga> f, Comparator<Manga> order) {
        return mangas.stream().filter(f).sorted(order).toList();
    }

    Manga findManga(Predicate<Manga> f) {
        return first(mangas, f);
    }

    static <T> T first(List<T> l, Predicate<T> f) {
        return l.stream().filter(f).findFirst().orElse(null);
    }

    static String join(int count, IntFunction<String> fn) {
        return IntStream.rangeClosed(1, count).mapToObj(fn).collect(Collectors.joining());
    }

    static String chapterPath0(Manga m, Chapter c) {
        return "/c" + (m.id * 100 + c.no()) + "/" + m.slug + "-chapter-" + c.no();
    }

    static String chapterPath1(Manga m, Chapter c) {
        return "/truyen-tranh/" + m.slug + "/chap-" + c.no() + "/" + (m.id * 100 + c.no());
    }

    static String imageLink(String origin, Manga m, Object file) {
        return origin + "/img/" + m.id + "/" + file + ".jpg";
    }

    static String imageTags(String origin, Manga m, Chapter c, String fmt) {
        return join(c.pages(), k -> format(fmt, imageLink(origin, m, c.no() + "/" + k)));
    }

    String app(String path, Map<String, List<String>> q, String body, boolean post) {
        String id = queryParam(q, "id", ""), t = queryParam(q, "q", ""), key = path + "?" + id;
        Manga m = findManga(x -> x.mid.equals(id));
        if (post && path.matches("/api/(manga|chapters|images)")) {
            uploads.put(key, JsonParser.parseString(body));
            return "OK";
        }
        if (!post && uploads.containsKey(key))
            return gson.toJson(uploads.get(key));
        switch (path) {
            case "/config/viet.tvt":
                return viet;
            case "/data/map_vietnamese.tvt":
                return map;
            case "/api/home":
                return gson.toJson(page(models(), numberParam(q, "page", 1), 5));
            case "/api/search":
            case "/api/author":
                String field = path.endsWith("search") ? "Name" : "Author";
                return gson.toJson(models().stream().filter(o -> o instanceof JsonObject j
                        && j.get(field) instanceof JsonPrimitive x && has(x.getAsString(), t)).toList());
            case "/api/find":
                Manga fm = findManga(x -> x.name.equals(queryParam(q, "name", "").trim()));
                return fm == null ? "" : site0 + "/" + fm.id + "/" + fm.slug;
            case "/api/updated":
                return gson.toJson(mangas.stream().limit(3).map(x -> x.mid).toList());
            case "/api/manga":
                return m == null ? null : gson.toJson(model(m));
            case "/api/chapters":
                return gson.toJson((m == null ? Stream.<Chapter>empty() : m.chs.stream()).map(c -> jsonObject("ChapterID",
                        uuid(m.mid + "|" + c.name()), "MangaID", m.mid, "Name", c.name(), "Link", site0 + chapterPath0(m, c),
                        "UpdateDate", c.date().format(D0), "iNum", m.chs.indexOf(c) + 1, "Timestamp", 0L, "isSynced", false))
                        .toList());
            case "/api/images":
                return "[]";
            case "/api/sync":
                return post ? sync(JsonParser.parseString(body).getAsJsonObject()) : null;
            default:
                return null;
        }
    }

    // Keeps one Block list per Email, merged without duplicates, and answers the merged account.
    String sync(JsonObject in) {
        String email = in.get("Email") instanceof JsonPrimitive x ? x.getAsString() : "";
        JsonElement b = in.get("Block");
        if (b instanceof JsonPrimitive x)
            b = x.getAsString().isBlank() ? null : JsonParser.parseString(x.getAsString());
        synchronized (accounts) {
            Set<String> set = accounts.computeIfAbsent(email, k -> new LinkedHashSet<>());
            if (b instanceof JsonArray a)
                a.forEach(e -> set.add(e.getAsString()));
            return gson.toJson(jsonObject("Email", email, "Block", gson.toJson(set)));
        }
    }

    // Catalog mangas newest first, each replaced by its uploaded copy, then other uploaded mangas.
    List<JsonElement> models() {
        List<JsonElement> l = new ArrayList<>();
        mangas.forEach(m -> l.add(uploads.getOrDefault("/api/manga?" + m.mid, model(m))));
        uploads.forEach((k, v) -> {
            if (k.startsWith("/api/manga?") && findManga(m -> k.endsWith(m.mid)) == null)
                l.add(v);
        });
        return l;
    }

    JsonObject model(Manga m) {
        Chapter c = m.chs.get(0);
        return jsonObject("MangaID", m.mid, "Name", m.name, "Link", site0 + "/" + m.id + "/" + m.slug, "Description", m.desc,
                "Chapter", c.name(), "ChapterLink", site0 + chapterPath0(m, c), "ImgLink", imageLink(site0, m, "cover"), "Views", "" + m.views,
                "Note", "" + m.id, "UpdateDate", c.date().format(D0), "Genres", String.join(", ", m.genres), "Author", m.author,
                "Status", m.status, "Category", "", "Rate", "", "Timestamp", 0L, "iTemplate", 0,
                "isCompleted", m.status.equals("Hoàn thành"), "isNew", false, "isSynced", false);
    }

    String site0(String path, Map<String, List<String>> q) {
        String[] seg = path.split("/");
        String s = "";
        if (path.matches("/ajax/(Search/AjaxLoadListManga|Category/AjaxLoadMangaByCategory)")) {
            String g = path.contains("Category") ? key(genres0, queryParam(q, "id", "")) : null;
            int o = numberParam(q, "orderBy", 5);
            List<Manga> l = find(m -> g == null || m.genres.contains(g), o == 1 ? AZ : o == 2 ? VIEWS : NEW);
            return html(listHtml0(page(l, numberParam(q, "p", 1), 5)) + "<div class='paging'>"
                    + join(pages(l.size(), 5), i -> "<span class='page'><a>" + i + "</a></span>") + "</div>");
        }
        if (path.equals("/timkiem")) {
            boolean au = queryParam(q, "Option", "1").equals("2");
            int size = au ? 2 : 5;
            List<Manga> l = find(m -> has(au ? m.author : m.name, queryParam(q, "keyword", "")), NEW);
            return html(listHtml0(page(l, numberParam(q, "p", 1), size)) + (l.isEmpty() ? ""
                    : "<ul class='paging-new'>" + join(pages(l.size(), size), i -> "<li><a>" + i + "</a></li>") + "</ul>"));
        }
        if (path.equals("/ajax/Chapter/PartialLoadListChapter")) {
            Manga m = findManga(x -> x.id == numberParam(q, "mangaId", -1));
            if (m == null)
                return null;
            for (Chapter c : m.chs)
                s += format("<p><a href='%s'>%s</a><span class='publishedDate'>%s</span></p>", chapterPath0(m, c), escapeHtml(c.name()),
                        c.date().format(D0));
            return html("<div id='list-chapters'>" + s + "</div>");
        }
        if (path.matches("/thumb-\\d{1,5}")) {
            for (Manga m : page(mangas, Integer.parseInt(path.substring(7)), 4))
                s += format("<div class='storyitem'><h3 class='title'><a href='/%d/%s' title='%s'>%3$s</a></h3></div>", m.id, m.slug,
                        escapeHtml(m.name));
            return html("<div class='list-mainpage'>" + s + "</div>");
        }
        if (seg.length != 3 || !seg[1].matches("c?\\d{1,7}"))
            return null;
        int num = Integer.parseInt(seg[1].replace("c", ""));
        Manga m = findManga(x -> x.id == (seg[1].startsWith("c") ? num / 100 : num));
        if (m != null && seg[1].startsWith("c")) {
            Chapter c = first(m.chs, x -> x.no() == num % 100);
            return c == null ? null : html("<div id='content'>" + imageTags(site0, m, c, "<img src='%s'>") + "</div>");
        }
        if (m == null)
            return null;
        for (String g : m.genres)
            s += format("<span class='category'><a href='/theloai/%s'>%s</a></span> ", genres0.get(g), escapeHtml(g));
        return html(format("<div class='thumbnail'><img src='%s'></div><div class='description'><p>Tác giả: <a href='/timkiem?"
                + "Option=2&amp;keyword=%s&amp;p=1'>%s</a></p><p>Thể loại: %s</p><p>Trạng thái: <span class='color-red'>%s</span>"
                + "</p></div><div class='content'>%s</div><input type='hidden' id='MangaId' value='%d'>", imageLink(site0, m, "cover"),
                escapeHtml(URLEncoder.encode(m.author, UTF_8)), escapeHtml(m.author), s, escapeHtml(m.status), escapeHtml(m.desc), m.id));
    }

    // The .list rows after a header row, then the tooltip elements they name.
    String listHtml0(List<Manga> l) {
        String rows = "", tips = "";
        for (Manga m : l) {
            rows += format("<p><span data-tiptip='tt-%d'><a href='/%1$d/%s'>%s</a></span><span>%s</span><span>%s</span></p>",
                    m.id, m.slug, escapeHtml(m.name), escapeHtml(m.chs.get(0).name()), views(m.views));
            tips += format("<div id='tt-%d'><div>%s</div><img id='tiptip-content-%1$d' src='%s'><div>%s</div></div>",
                    m.id, escapeHtml(m.name), imageLink(site0, m, "cover"), escapeHtml(m.desc));
        }
        return "<div class='list'><p><span>Tên truyện</span><span>Chương</span><span>Lượt xem</span></p>" + rows + "</div>"
                + tips;
    }

    String site1(String path, Map<String, List<String>> q) {
        String[] seg = path.split("/");
        String s = "";
        if (path.matches("/tim-truyen(/.*)?")) {
            String g = path.length() > 11 ? key(genres1, path.substring(11)) : null;
            int o = numberParam(q, "sort", 0);
            List<Manga> l = find(m -> (g == null || m.genres.contains(g)) && has(m.name, queryParam(q, "keyword", "")),
                    o == 15 ? FIRST : o == 10 || o == 20 ? VIEWS : NEW);
            for (Manga m : page(l, numberParam(q, "page", 1), 5)) {
                Chapter c = m.chs.get(0);
                s += format("<div class='item'><a href='/truyen-tranh/%s'><img data-original='%s'></a><span class='pull-left'>"
                        + "%s<i></i></span><h3><a class='jtip' href='/truyen-tranh/%1$s'>%s</a></h3><ul class='comic-item'><li>"
                        + "<a href='%s'>%s</a><i>%s</i></li></ul><div class='box_text'>%s</div></div>", m.slug,
                        imageLink(site1, m, "cover"), views(m.views), escapeHtml(m.name), chapterPath1(m, c), escapeHtml(c.name()), c.date().format(D1),
                        escapeHtml(m.desc));
            }
            if (!l.isEmpty())
                s += "<ul class='pagination'>" + join(pages(l.size(), 5), i -> "<li><a>" + i + "</a></li>") + "</ul>";
            return html(s);
        }
        Manga m = seg.length > 2 && seg[1].equals("truyen-tranh") ? findManga(x -> x.slug.equals(seg[2])) : null;
        if (m != null && seg.length == 5) {
            Chapter c = first(m.chs, x -> seg[4].equals("" + (m.id * 100 + x.no())));
            return c == null ? null
                    : html("<div class='reading-detail'>" + imageTags(site1, m, c, "<img data-original='%s'>") + "</div>");
        }
        if (m == null || seg.length != 3)
            return null;
        for (Chapter c : m.chs)
            s += format("<li class='row'><div class='col-xs-5'><a href='%s'>%s</a></div><div class='col-xs-4'>%s</div></li>",
                    chapterPath1(m, c), escapeHtml(c.name()), c.date().format(D1));
        String kinds = m.genres.stream().map(g -> format("<a href='/tim-truyen%s'>%s</a>", genres1.get(g), escapeHtml(g)))
                .collect(Collectors.joining(" - "));
        return html(format("<div class='col-xs-4 col-image'><img src='%s'></div><ul class='list-info'>%s%s%s%s</ul>"
                + "<div class='detail-content'><p>%s</p></div><ul class='list-chapter'>%s</ul>", imageLink(site1, m, "cover"),
                row("author row", "Tác giả", escapeHtml(m.author)), row("status row", "Tình trạng", escapeHtml(m.status)),
                row("kind row", "Thể loại", kinds), row("row", "Lượt xem", views(m.views)), escapeHtml(m.desc), s));
    }

    static String row(String cls, String label, String value) {
        return format("<li class='%s'><p class='col-xs-4'>%s</p><p class='col-xs-8'>%s</p></li>", cls, label, value);
    }

    String mangadex(String path, Map<String, List<String>> q) {
        String[] seg = path.split("/");
        if (path.equals("/manga")) {
            // Unlike the MangaDex API, this list reads only title, availableTranslatedLanguage[],
            // limit and offset. Every other filter and any order parameter is ignored, and results
            // always come newest chapter first.
            List<Manga> l = find(m -> asksVietnamese(q, "availableTranslatedLanguage[]") && has(m.name, queryParam(q, "title", "")), NEW);
            int limit = Math.max(0, numberParam(q, "limit", 10)), offset = Math.max(0, numberParam(q, "offset", 0));
            return okJson("data", l.stream().skip(offset).limit(limit).map(this::mangadexJson).toList(), "limit", limit, "offset", offset,
                    "total", l.size());
        }
        Manga m = seg.length > 2 && seg[1].equals("manga") ? findManga(x -> x.mangadexId(null).equals(seg[2])) : null;
        if (m != null && seg.length == 3)
            return okJson("data", mangadexJson(m));
        if (m != null && seg.length == 4 && seg[3].equals("feed")) {
            // The feed reads only translatedLanguage[] and limit. Offset and order are ignored,
            // though the real API honours them, and chapters always stay newest first. Each
            // chapter has only the chapter, title, translatedLanguage and publishAt attributes,
            // fewer than the real API sends.
            List<Chapter> cs = asksVietnamese(q, "translatedLanguage[]") ? m.chs : List.of();
            return okJson("data", cs.stream().limit(numberParam(q, "limit", 100)).map(c -> jsonObject("id", m.mangadexId(c), "type", "chapter", "attributes",
                    jsonObject("chapter", "" + c.no(), "title", "", "translatedLanguage", "vi", "publishAt", isoDate(c.date())))).toList(),
                    "total", cs.size());
        }
        for (Manga x : seg.length == 4 && path.startsWith("/at-home/server/") ? mangas : List.<Manga>of())
            for (Chapter c : x.chs)
                if (x.mangadexId(c).equals(seg[3]))
                    return okJson("baseUrl", mangadex, "chapter", jsonObject("hash", seg[3].replace("-", ""), "data",
                            IntStream.rangeClosed(1, c.pages()).mapToObj(k -> k + ".jpg").toList()));
        return null;
    }

    String okJson(Object... kv) {
        JsonObject o = jsonObject("result", "ok");
        jsonObject(kv).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return gson.toJson(o);
    }

    // Every catalog chapter is Vietnamese: true when the language filter is absent or asks for "vi".
    static boolean asksVietnamese(Map<String, List<String>> q, String key) {
        return !q.containsKey(key) || q.get(key).contains("vi");
    }

    static String isoDate(LocalDateTime t) {
        return t.atOffset(ZoneOffset.UTC).format(ISO);
    }

    /**
     * Tags and relationships here have no id, unlike the real API. Author and cover_art attributes
     * are always embedded, where the real API embeds them only when the request names them in
     * includes[].
     */
    JsonObject mangadexJson(Manga m) {
        List<JsonObject> tags = m.genres.stream().map(g -> jsonObject("type", "tag", "attributes", jsonObject("name", jsonObject("en", g)))).toList();
        return jsonObject("id", m.mangadexId(null), "type", "manga", "attributes", jsonObject("title", jsonObject("en", m.name), "description",
                jsonObject("en", m.desc), "status", m.status.equals("Hoàn thành") ? "completed" : "ongoing", "updatedAt",
                isoDate(m.chs.get(0).date()), "tags", tags), "relationships", List.of(jsonObject("type", "author", "attributes",
                jsonObject("name", m.author)), jsonObject("type", "cover_art", "attributes", jsonObject("fileName", m.slug + ".jpg"))));
    }
}
