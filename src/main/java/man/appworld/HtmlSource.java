package man.appworld;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;

/**
 * One page of a scraped site, fetched with the headers the server config sets.
 */
public class HtmlSource {
    private static final int TIMEOUT = 15000;

    private final String url;
    private final String host;

    public HtmlSource(String url) {
        this(url, AppCommon.getHost(url, url));
    }

    public HtmlSource(String url, String host) {
        this.url = url;
        this.host = host;
    }

    /**
     * Fetches and parses the page; a failed fetch throws.
     */
    public Document getDocumentViaServer() throws IOException {
        Connection conn = Jsoup.connect(url)
                .userAgent(AppCommon.USER_AGENTS.getOrDefault(AppCommon.getHost(host, host), AppCommon.USER_AGENT))
                .header("Accept", AppCommon.HTTP_ACCEPT)
                .header("Accept-Language", AppCommon.HTTP_ACCEPT_LANGUAGE)
                .referrer(host)
                .timeout(TIMEOUT);
        if (!AppCommon.isEmpty(AppCommon.HOST_X_REQUEST))
            conn.header("X-Requested-With", AppCommon.HOST_X_REQUEST);
        return conn.get();
    }
}
