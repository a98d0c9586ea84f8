/*
 * Shows a paged list of manga matching the current search text inside a fragment. onCreateView
 * builds the list and its adapter, picks a URL pattern from the home-template setting, and queues
 * page 1 on a single-thread executor. Reaching the bottom of the list queues the next page, but
 * only while loadingMore is false and iPageCount says more pages exist. Each LoadDataRunnable
 * loads one page on the background thread, updates iPageCount from what that page reports, and
 * posts the batch to showData on the UI thread. showData appends the batch to arrManga, the list
 * the adapter reads, and ends paging after the last page.
 */
package man.appworld.vi.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppCommon;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.TemplateCommon;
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

public class FragmentSearch extends Fragment {

    private Activity mActivity;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;

    /**
     * iPageCount is the highest page known to exist and iPage is the page last requested; the
     * scroll listener pages only while iPageCount > iPage.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    /**
     * After onCreateView this holds the formatted search URL without a page number; doInBackground
     * appends the page string to it.
     */
    private String strURL = "";

    private ArrayList<MangaModel> arrManga;
    /**
     * A single thread means page loads run one at a time, in the order they were queued.
     */
    private ExecutorService searchExecutor;
    /**
     * True from the moment a load is queued until showData runs, so scrolling cannot queue a
     * second page meanwhile; it starts true so the initial load is not duplicated.
     */
    private boolean loadingMore;

    public FragmentSearch() {
        searchExecutor = Executors.newSingleThreadExecutor();
    }

    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        // Paging restarts whenever the view is recreated. Both counters start at 1, so no further
        // page is requested until a response reports more pages.
        iPage = 1;
        iPageCount = iPage;
        loadingMore = true;

        mActivity = getActivity();
        // When the fragment has no activity yet, the app-wide current activity is used for the
        // adapter and for posting results.
        if (mActivity == null) mActivity = AppCommon.getInstance().getCurrentActivity();

        // find our views
        mangaListView = v.findViewById(R.id.mangaList);

        arrManga = new ArrayList<>();

        final ToolTipRelativeLayout toolTipLayout = v.findViewById(R.id.tooltipRelativeLayout);
        // The adapter is given the same arrManga instance, so showData only needs to append to it
        // and then notify the adapter.
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) returns false when the list cannot move further down. For
                // example, with iPage 1 and iPageCount 5, reaching the bottom sets iPage to 2 and
                // queues page "2".
                if (!recyclerView.canScrollVertically(1)) {
                    //on bottom
                    if (!loadingMore) {
                        if (iPageCount > iPage) {
                            loadingMore = true;

                            // The counter is incremented before queueing, so the runnable receives
                            // the new page number as a string.
                            iPage++;
                            searchExecutor.execute(new LoadDataRunnable(FragmentSearch.this, strURL, String.valueOf(iPage)));
                        }
                    }
                }
            }
        });

        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Template "0" uses MANGA_SEARCH_CONDITION, any template other than "0" or "8" uses
        // MANGA_SEARCH_1, and template "8" keeps the empty URL because its loader builds its own
        // request. The comparisons ignore case.
        if (PrivateCommon.USE_HOME_TEMPLATE.equalsIgnoreCase("0"))
            strURL = PrivateCommon.MANGA_SEARCH_CONDITION;
        else if (!PrivateCommon.USE_HOME_TEMPLATE.equalsIgnoreCase("8"))
            strURL = PrivateCommon.MANGA_SEARCH_1;

        // The URL-encoded search text is substituted into the chosen pattern.
        strURL = String.format(strURL, AppCommon.encodeURL(AppCommon.SEARCH_DATA));

        searchExecutor.execute(new LoadDataRunnable(FragmentSearch.this, strURL, String.valueOf(iPage)));

        return v;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // shutdown lets tasks that are already queued finish, but the executor accepts no new
        // ones.
        searchExecutor.shutdown();
    }

    /**
     * Runs on the UI thread. A null or empty batch makes the current page the last one, so the
     * iPage >= iPageCount check below always fires for it.
     */
    private void showData(List<MangaModel> mangaModels) {
        if (mangaModels == null || mangaModels.isEmpty()) {
            iPageCount = iPage;
        } else arrManga.addAll(mangaModels);
        // Cleared before the end-of-paging check, so a later bottom-of-list event may queue a page
        // if more pages remain.
        loadingMore = false;
        mangaAdapter.notifyDataSetChanged();
        if (iPage >= iPageCount) {
            // Resetting both counters to 1 makes iPageCount > iPage false, which stops the scroll
            // listener from paging. For example, if iPageCount is 3 and page 3 arrives, iPage 3 >=
            // 3 sets both counters to 1.
            iPage = iPageCount = 1;
            //hide loadmore
            mangaAdapter.isLoading = false;
            mangaAdapter.notifyDataSetChanged();

            // The toast appears only when nothing at all has been loaded. getContext() is checked
            // because it returns null once the fragment is detached.
            if (arrManga.size() == 0 && getContext() != null) {
                Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_LONG).show();
            }
        }
    }

    private class LoadDataRunnable implements Runnable {

        /**
         * The fragment is held weakly. run does nothing if no fragment was given.
         */
        private WeakReference<FragmentSearch> weakReference;
        private String[] params;

        public LoadDataRunnable(FragmentSearch fragment, String... strParam) {
            if (fragment != null) weakReference = new WeakReference<>(fragment);
            params = strParam;
        }

        @Override
        public void run() {
            try {
                if (weakReference != null) {
                    final FragmentSearch fragment = weakReference.get();
                    // The page is fetched even if the fragment has since been collected, but the
                    // result is posted only if both the fragment and mActivity are still
                    // available.
                    final List<MangaModel> result = doInBackground(params);

                    // showData changes the adapter and its views, so it is posted to the UI
                    // thread.
                    if (fragment != null && mActivity != null)
                        mActivity.runOnUiThread(() -> fragment.showData(result));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Results from the search host come first on page 1, then the scraped page. Each source has
         * its own try, so a failure in one still returns what the other produced.
         */
        private List<MangaModel> doInBackground(String... strings) {
            //show data to arraylist
            List<MangaModel> newResult = new ArrayList<>();
            //crawl data
            try {
                // The search host is queried only for page "1", so later pages do not add its
                // results again.
                if (AppCommon.USE_SEARCH_HOST && strings[1].equals("1")) {
                    List<MangaModel> searchResult = AppCommon.searchMangasData(AppCommon.encode(AppCommon.SEARCH_DATA));
                    if (searchResult != null && searchResult.size() > 0)
                        newResult.addAll(searchResult);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // IDs in the current user's Block list are skipped in both scraping branches below;
            // the template 8 branch does not use this list.
            List<String> lstBlockedIDs = AppCommon.getArrayList(AppCommon.getCurrentUser().Block);
            try {
                if (PrivateCommon.USE_HOME_TEMPLATE.equalsIgnoreCase("0")) {
                    // The page string is appended to the formatted URL. For example, page "2" adds
                    // "2" to the end of strURL.
                    String url = strings[0] + strings[1];
                    String host = AppCommon.getHost(url, PrivateCommon.HOST);
                    //crawl data
                    HtmlSource htmlSrc = new HtmlSource(url, host);
                    Document doc = htmlSrc.getDocumentViaServer();
                    // The page count becomes the largest numeric link text in the "paging-new"
                    // block, and non-numeric links are ignored. For example, links "1", "2", "7"
                    // and "»" raise iPageCount to 7 unless it is already higher.
                    Element navEle = doc.body().getElementsByClass("paging-new").first();
                    if (navEle != null) {
                        Elements navsEle = navEle.getElementsByTag("a");
                        for (Element aEle : navsEle) {
                            String strNum = aEle.text();
                            if (StringUtil.isNumeric(strNum)) {
                                int c = Integer.parseInt(strNum);
                                if (weakReference.get().iPageCount < c)
                                    weakReference.get().iPageCount = c;
                            }
                        }
                    }
                    // The first child of the "list" element is removed, and only <p> children are
                    // treated as entries.
                    Elements mangaItems = doc.getElementsByClass("list").first().children();
                    mangaItems.remove(0);
                    for (Element divEle : mangaItems) {
                        if (!divEle.tagName().equalsIgnoreCase("p")) continue;
                        // The first span's data-tiptip attribute names the id of a separate
                        // element in the page; that element supplies the image and description.
                        Element brief = doc.getElementById(divEle.getElementsByTag("span").first().attr("data-tiptip"));
                        Element img = brief.getElementsByTag("img").first();
                        Element a = divEle.getElementsByTag("span").first().getElementsByTag("a").first();
                        Element des = brief.getElementsByTag("div").last();
                        // The second span gives the chapter and the third gives the views.
                        Element chapter = divEle.getElementsByTag("span").get(1);
                        Element views = divEle.getElementsByTag("span").get(2);

                        String mangaName = AppCommon.getNodeValue(a, "");
                        String mangaLink = AppCommon.getNodeAttr(a, "href");
                        mangaLink = AppCommon.makeUrl(PrivateCommon.HOST, mangaLink);
                        String mangaDes = AppCommon.getNodeValue(des, "");
                        String mangaChapter = AppCommon.getResString(R.string.string_chapter) + ": " + AppCommon.getNodeValue(chapter, "");
                        String mangaImg = AppCommon.getNodeAttr(img, "src");
                        // Dots in the view count become commas: "1.234" becomes "1,234 views".
                        String mangaViews = AppCommon.getNodeValue(views, "").replace(".", ",") + " views";
                        // The note is the image element's id with the "tiptip-content-" prefix
                        // removed.
                        String mangaNote = img.id().replaceAll("tiptip-content-", "");

                        // The ID is derived from the manga code and the title, so the same title
                        // maps to the same database row on every search.
                        String mangaID = AppCommon.makeID(AppCommon.getMangaCode(), mangaName);
                        if (lstBlockedIDs.contains(mangaID)) continue;
                        //get manga exist
                        MangaModel manga;
                        boolean isExist = true;

                        // A stored model is reused, so fields not set below keep their database
                        // values. The model is then updated or inserted.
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

                        // The model is passed to checkForAddManga together with the displayed list
                        // and this batch; in this branch newResult gains scraped entries only
                        // through this call.
                        AppCommon.checkForAddManga(weakReference.get().arrManga, newResult, manga);

                        if (isExist) DBMangaManager.getInstance().updateManga(manga);
                        else DBMangaManager.getInstance().addManga(manga);
                    }
                } else if (PrivateCommon.USE_HOME_TEMPLATE.equalsIgnoreCase("8")) {
                    // The template 8 loader receives this batch, "vi", the raw search text and the
                    // page number. Any results at all set iPageCount to iPage + 1, so one more
                    // page is tried; an empty batch makes showData end paging.
                    List<MangaModel> result = TemplateCommon.loadHomeTemplate8(newResult, "vi", AppCommon.SEARCH_DATA, weakReference.get().iPage);
                    newResult.addAll(result);
                    if (newResult.size() > 0) weakReference.get().iPageCount = weakReference.get().iPage + 1;
                } else {
                    String url = strings[0] + strings[1];
                    String host = AppCommon.getHost(url, PrivateCommon.HOST_1);
                    //crawl data
                    HtmlSource htmlSrc = new HtmlSource(url, host);
                    Document doc = htmlSrc.getDocumentViaServer();
                    // The page count is found the same way as above, but from the "pagination"
                    // block.
                    Element navEle = doc.body().getElementsByClass("pagination").first();
                    if (navEle != null) {
                        Elements navsEle = navEle.getElementsByTag("a");
                        for (Element aEle : navsEle) {
                            String strNum = aEle.text();
                            if (StringUtil.isNumeric(strNum)) {
                                int c = Integer.parseInt(strNum);
                                if (weakReference.get().iPageCount < c) weakReference.get().iPageCount = c;
                            }
                        }
                    }
                    Elements mangaItems = doc.getElementsByClass("item");
                    for (Element divEle : mangaItems) {
                        Element name = divEle.getElementsByClass("jtip").first();
                        Element link = divEle.getElementsByTag("a").first();
                        Element img = divEle.getElementsByTag("img").first();
                        Element des = divEle.getElementsByClass("box_text").first();
                        Element chapter = divEle.getElementsByClass("comic-item").first().getElementsByTag("li").first();
                        Element views = divEle.getElementsByClass("pull-left").first();
                        String mangaName = AppCommon.getNodeValue(name, "");
                        String mangaLink = AppCommon.getNodeAttr(link, "href");
                        mangaLink = AppCommon.makeUrl(PrivateCommon.HOST_1, mangaLink);
                        // The data-original attribute is tried first and src is used when it is
                        // empty. Either value is then made absolute against HOST_1.
                        String mangaImg = AppCommon.getNodeAttr(img, "data-original");
                        if (AppCommon.isEmpty(mangaImg)) mangaImg = AppCommon.getNodeAttr(img, "src");
                        mangaImg = AppCommon.makeUrl(PrivateCommon.HOST_1, mangaImg);
                        String mangaDes = AppCommon.getNodeValue(des, "");
                        String mangaChapter = AppCommon.getNodeValue(chapter.getElementsByTag("a").first(), "");
                        // The update text comes from the <i> in the first list entry and is
                        // converted using the "dd/MM/yy" pattern.
                        String mangaUpdated = AppCommon.getNodeValue(chapter.getElementsByTag("i").first(), "");

                        // Only the first text node of the element is used, so text inside its
                        // child elements is left out.
                        String mangaViews = views.textNodes().get(0).text();
                        mangaUpdated = AppCommon.convertDateString(mangaUpdated, "dd/MM/yy");


                        String mangaID = AppCommon.makeID(AppCommon.getMangaCode(), mangaName);
                        if (lstBlockedIDs.contains(mangaID)) continue;
                        //get manga exist
                        MangaModel manga;
                        boolean isExist = true;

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
                        manga.UpdateDate = mangaUpdated;

                        AppCommon.checkForAddManga(weakReference.get().arrManga, newResult, manga);

                        if (isExist) DBMangaManager.getInstance().updateManga(manga);
                        else DBMangaManager.getInstance().addManga(manga);
                    }
                }
            } catch (Throwable throwable) {
                // A failure while parsing ends the scrape for this page, but entries collected
                // before the failure are still returned.
                throwable.printStackTrace();
            }

            return newResult;
        }
    }
}
