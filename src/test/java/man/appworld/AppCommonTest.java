/*
 * Checks AppCommon helpers: joining links and taking hosts, converting dates and reading status,
 * making IDs, the list-string round trip, skipping duplicate mangas, and what server calls return
 * when they fail. The header test starts its own local HTTP server that records each request's
 * headers, then checks what HtmlSource sent. It resets HOST_X_REQUEST and stops that server in
 * finally.
 */
package man.appworld;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import man.appworld.module.MangaModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AppCommonTest extends AppTestCase {

    @Test
    public void linksHostsAndDates() {
        // makeUrl puts exactly one slash between base and path, whichever side has it. A full link
        // is kept as it is, and a link starting with "//" gets the scheme http.
        assertEquals("http://a.vn/x/1", AppCommon.makeUrl("http://a.vn/", "/x/1"));
        assertEquals("http://a.vn/x/1", AppCommon.makeUrl("http://a.vn", "x/1"));
        assertEquals("https://b.vn/y", AppCommon.makeUrl("http://a.vn", "https://b.vn/y"));
        assertEquals("http://cdn.vn/z.jpg", AppCommon.makeUrl("http://a.vn", "//cdn.vn/z.jpg"));

        // getHost keeps the scheme, host and port but drops the path and query. A link with no
        // scheme gives back the fallback.
        assertEquals("http://127.0.0.1:8080", AppCommon.getHost("http://127.0.0.1:8080/a?b=c", "F"));
        assertEquals("https://a.vn", AppCommon.getHost("https://a.vn/x", "F"));
        assertEquals("F", AppCommon.getHost("/relative/x", "F"));

        // A date in the given two-digit-year pattern comes back as dd/MM with a four-digit year.
        // Text that does not fit the pattern comes back unchanged.
        assertEquals("15/12/2026", AppCommon.convertDateString("15/12/26", "dd/MM/yy"));
        assertEquals("2 giờ trước", AppCommon.convertDateString("2 giờ trước", "dd/MM/yy"));
        assertTrue(AppCommon.isStatusCompleted("Hoàn thành") && AppCommon.isStatusCompleted("completed"));
        assertTrue(!AppCommon.isStatusCompleted("Đang tiến hành"));
    }

    @Test
    public void idsListsAndDuplicateMangas() {
        // IDs are the same for the same input and depend on the language code.
        assertEquals(AppCommon.makeID("vi", "Tên"), AppCommon.makeID("vi", "Tên"));
        assertNotEquals(AppCommon.makeID("vi", "Tên"), AppCommon.makeID("en", "Tên"));

        List<String> list = Arrays.asList("a;b", "c\"d");
        // Items holding ';' and '"' survive the round trip. An empty string or text that is not a
        // list gives an empty list rather than an error.
        assertEquals(list, AppCommon.getArrayList(AppCommon.convertListToString(list)));
        assertTrue(AppCommon.getArrayList("").isEmpty());
        assertTrue(AppCommon.getArrayList("not a list").isEmpty());

        List<MangaModel> shown = Collections.singletonList(manga("1"));
        List<MangaModel> batch = new ArrayList<>(Collections.singletonList(manga("2")));
        // An ID is appended only if it is in neither list. "1" is skipped as already shown, "2" as
        // already in the batch, and "3" goes in at index 1. The batch must be mutable, since it is
        // appended to.
        AppCommon.checkForAddManga(shown, batch, manga("1"));
        AppCommon.checkForAddManga(shown, batch, manga("2"));
        AppCommon.checkForAddManga(shown, batch, manga("3"));
        assertEquals(2, batch.size());
        assertEquals("3", batch.get(1).MangaID);
    }

    private static MangaModel manga(String id) {
        MangaModel manga = new MangaModel();
        manga.MangaID = id;
        return manga;
    }

    @Test
    public void serverCallsGiveEmptyResultsOnFailure() {
        // A missing page and a closed port both give "" rather than an exception; port 1 is tried
        // with a 1000 ms limit.
        assertEquals("", AppCommon.getStringFromUrl(server.app + "/missing"));
        assertEquals("", AppCommon.getStringFromUrl("http://127.0.0.1:1/", 1000));
        assertNull(AppCommon.getMangaData("unknown", "", ""));
        assertTrue(AppCommon.getImageContent("unknown", "").isEmpty());
        // Page 1 of the home data has five mangas and an out-of-range page gives an empty list.
        assertEquals(5, AppCommon.homeMangasData(1).size());
        assertTrue(AppCommon.homeMangasData(99).isEmpty());
    }

    @Test
    public void htmlSourceSendsTheConfiguredHeadersAndThrowsOnFailure() throws IOException {
        Map<String, String> headers = new HashMap<>();
        // Port 0 lets the system pick a free port, which is read back for the host string.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            // HttpServer normalises header name case, so keys are lower-cased to give fixed lookup
            // names.
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            byte[] body = "<html><body><p id=x>ok</p></body></html>".getBytes();
            // Only the root path answers 200. Any other path answers 404 with the same body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        String host = "http://127.0.0.1:" + site.getAddress().getPort();
        try {
            AppCommon.setUserAgent(host, "Agent/1");
            AppCommon.HOST_X_REQUEST = "XMLHttpRequest";
            // The second constructor argument is sent as the Referer header, next to the user
            // agent, X-Requested-With and Accept-Language.
            assertEquals("ok", new HtmlSource(host + "/", host).getDocumentViaServer().getElementById("x").text());
            assertEquals("Agent/1", headers.get("user-agent"));
            assertEquals("XMLHttpRequest", headers.get("x-requested-with"));
            assertEquals(host, headers.get("referer"));
            assertEquals(AppCommon.HTTP_ACCEPT_LANGUAGE, headers.get("accept-language"));
            try {
                // A 404 must make getDocumentViaServer throw IOException; reaching fail() means it
                // returned instead.
                new HtmlSource(host + "/gone").getDocumentViaServer();
                fail();
            } catch (IOException expected) {
            }
        } finally {
            AppCommon.HOST_X_REQUEST = "";
            site.stop(0);
        }
    }
}
