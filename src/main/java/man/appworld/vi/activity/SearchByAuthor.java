/*
 * Lists the manga by one author, page by page, inside its own activity. onCreate applies the
 * theme, locale and orientation, shows the author in the title, sets up the list, and queues page
 * 1 on a single-thread executor. Reaching the bottom of the list queues the next page while
 * loadingMore is false and more pages are known. Each LoadDataRunnable merges search-host results
 * on page 1 with a scrape of the author page on HOST, updates iPageCount from that page's links,
 * and posts the batch to showData on the UI thread.
 */
package man.appworld.vi.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AdsManager;
import man.appworld.AppCommon;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.database.DBMangaManager;
import man.appworld.fifteen.R;
import man.appworld.module.MangaModel;
import man.appworld.vi.adapter.MangaAdap;
import man.appworld.vi.common.PrivateCommon;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthor extends AppCompatActivity {

    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;

    /**
     * iPageCount is the highest page seen in the pagination links and iPage is the page last
     * requested.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    private String strURL = "";
    /**
     * True while a page is queued or loading, so the scroll listener cannot queue another page
     * during that time.
     */
    private boolean loadingMore;

    private ArrayList<MangaModel> arrManga;

    private ExecutorService searchExecutor;

    public SearchByAuthor() {
        searchExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Change theme and language
        AppCommon.setTheme(this, AppCommon.getInstance().getThemeChange(this));
        AppCommon.applyLocale(getApplicationContext(), AppCommon.getMangaCode());

        setContentView(R.layout.fragment_search);
        //Update orientation
        try {
            setRequestedOrientation(AppCommon.getInstance().getSettingOrientation(this));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppCommon.getResString(R.string.value_author) + " " + AppCommon.SEARCH_AUTHOR_DATA);

        //init
        iPage = 1;
        iPageCount = 1;
        // Starting true keeps the scroll listener from paging before the first page arrives.
        loadingMore = true;

        // find our views
        mangaListView = this.findViewById(R.id.mangaList);

        arrManga = new ArrayList<>();

        final ToolTipRelativeLayout toolTipLayout = findViewById(R.id.tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(this, arrManga, -1, toolTipLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (!recyclerView.canScrollVertically(1)) {
                    //on bottom
                    if (!loadingMore) {
                        // For example, with iPage 2 and iPageCount 4, reaching the bottom queues
                        // page "3".
                        if (iPageCount > iPage) {
                            loadingMore = true;

                            iPage++;
                            searchExecutor.execute(new LoadDataRunnable(SearchByAuthor.this, strURL, String.valueOf(iPage)));
                        }
                    }
                }
            }
        });

        AdsManager.loadNativeAds(this, mangaListView, mangaAdapter);

        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        //search data
        String searchData = AppCommon.SEARCH_AUTHOR_DATA.replaceAll(" ", "+");
        strURL = PrivateCommon.MANGA_SEARCH_AUTHOR;
        strURL = String.format(strURL, searchData);

        searchExecutor.execute(new LoadDataRunnable(this, strURL, String.valueOf(iPage)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle the Home/Up button
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The Up arrow behaves like the back button.
            this.onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        AdsManager.destroyBannerAds(this);
        // The ads are destroyed and the executor is shut down before super.onDestroy, so no new
        // page loads can be queued afterwards.
        searchExecutor.shutdown();

        super.onDestroy();
    }

    private void showData(List<MangaModel> mangaModels) {
        // An empty batch makes the current page the last one and shows a toast for that empty
        // page, even if earlier pages did load.
        if (mangaModels.isEmpty()) {
            iPageCount = iPage;
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        } else arrManga.addAll(mangaModels);
        // Unlike the search fragment, the counters are not reset here; paging stops because
        // iPageCount > iPage is now false. For example, when page 4 of 4 arrives, the footer is
        // hidden.
        if (iPage >= iPageCount) {
            //hide loadmore
            mangaAdapter.isLoading = false;
        }
        mangaAdapter.notifyDataSetChanged();
        // Cleared last, after the adapter has been refreshed with the new batch.
        loadingMore = false;
    }

    private class LoadDataRunnable implements Runnable {

        private WeakReference<SearchByAuthor> weakReference;
        private String[] params;

        private LoadDataRunnable(SearchByAuthor activity, String... params) {
            if (activity != null) weakReference = new WeakReference<>(activity);
            this.params = params;
        }

        @Override
        public void run() {
            try {
                if (weakReference != null) {
                    final SearchByAuthor activity = weakReference.get();
                    final List<MangaModel> result = doInBackground(params);
                    // The batch is posted only if the activity was still reachable when run began.
                    if (activity != null) activity.runOnUiThread(() -> activity.showData(result));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Search-host results come first on page 1, then the scraped page. Each step has its own
         * try, so one failing keeps the other's results.
         */
        private List<MangaModel> doInBackground(String... strings) {
            //show data to arraylist
            List<MangaModel> newResult = new ArrayList<>();
            try {
                // The search host is queried only for page "1", so its results appear once, ahead
                // of the scraped entries.
                if (AppCommon.USE_SEARCH_HOST && strings[1].equals("1")) {
                    List<MangaModel> searchResult = AppCommon.searchAuthorMangas(AppCommon.encode(AppCommon.SEARCH_AUTHOR_DATA));
                    if (searchResult != null && searchResult.size() > 0)
                        newResult.addAll(searchResult);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // The scrape always uses the HOST layout and does not check any block list.
            try {
                String url = strings[0] + strings[1];
                String host = AppCommon.getHost(url, PrivateCommon.HOST);
                //crawl data
                HtmlSource htmlSrc = new HtmlSource(url, host);
                Document doc = htmlSrc.getDocumentViaServer();
                Element navEle = doc.body().getElementsByClass("paging-new").first();
                if (navEle != null) {
                    Elements navsEle = navEle.getElementsByTag("a");
                    for (Element aEle : navsEle) {
                        String strNum = aEle.text();
                        if (StringUtil.isNumeric(strNum)) {
                            int c = Integer.parseInt(strNum);
                            // The page count becomes the largest numeric link text in
                            // "paging-new"; text such as "»" is ignored.
                            if (weakReference.get().iPageCount < c)
                                weakReference.get().iPageCount = c;
                        }
                    }
                }
                Elements mangaItems = doc.getElementsByClass("list").first().children();
                // The first child of the list is removed, and only <p> children are treated as
                // entries.
                mangaItems.remove(0);
                for (Element divEle : mangaItems) {
                    if (!divEle.tagName().toLowerCase().equals("p")) continue;
                    // The span's data-tiptip value is the id of the element that holds the cover
                    // image and the description.
                    Element brief = doc.getElementById(divEle.getElementsByTag("span").first().attr("data-tiptip"));
                    Element img = brief.getElementsByTag("img").first();
                    Element a = divEle.getElementsByTag("span").first().getElementsByTag("a").first();
                    Element des = brief.getElementsByTag("div").last();
                    Element chapter = divEle.getElementsByTag("span").get(1);
                    Element views = divEle.getElementsByTag("span").get(2);

                    String mangaName = a.text();
                    // The link is HOST joined directly with href, and the image src is used as it
                    // appears in the page.
                    String mangaLink = PrivateCommon.HOST + a.attr("href");
                    String mangaDes = des.text();
                    String mangaChapter = AppCommon.getResString(R.string.string_chapter) + ": " + chapter.text();
                    String mangaImg = img.attr("src");
                    // Dots in the view count become commas: "12.500" becomes "12,500 views".
                    String mangaViews = views.text().replace(".", ",") + " views";
                    String mangaNote = img.id().replaceAll("tiptip-content-", "");

                    //get manga exist
                    MangaModel manga;
                    boolean isExist = true;

                    // The ID is built from the manga code and the title, so repeat searches update
                    // the same database row.
                    String mangaID = AppCommon.makeID(AppCommon.getMangaCode(), mangaName);
                    manga = DBMangaManager.getInstance().getManga(mangaID);
                    if (manga == null) {
                        manga = new MangaModel();
                        isExist = false;
                    }

                    manga.MangaID = mangaID;
                    manga.Name = mangaName;
                    manga.Link = mangaLink;
                    manga.Description = mangaDes;
                    manga.Chapter = mangaChapter;
                    manga.ImgLink = mangaImg;
                    manga.Views = mangaViews;
                    manga.Note = mangaNote;

                    // The model is passed with both the displayed list and this batch; newResult
                    // gains scraped entries only through this call.
                    AppCommon.checkForAddManga(weakReference.get().arrManga, newResult, manga);

                    if (isExist) {
                        DBMangaManager.getInstance().updateManga(manga);
                    } else {
                        DBMangaManager.getInstance().addManga(manga);
                    }
                }
            } catch (Throwable throwable) {
                // A parse failure stops this page, but entries gathered so far are still returned.
                throwable.printStackTrace();
            }

            return newResult;
        }

    }

}
