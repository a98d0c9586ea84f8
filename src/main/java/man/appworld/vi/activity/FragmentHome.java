/*
 * Shows a scrolling list of manga fetched one page at a time, parsing either site HTML or a
 * template loader into MangaModel entries. onCreateView builds a base URL from the home-template
 * setting and queues a LoadDataRunnable on a single-thread executor. The runnable fetches and
 * parses in the background, saves each entry to the database, then posts showData to the UI
 * thread, which appends to the adapter's list. A scroll listener queues the next page at the
 * bottom of the list. The page counters, the loading flag and the list are shared between the UI
 * thread and the worker.
 */
package man.appworld.vi.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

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

public class FragmentHome extends Fragment {

    // Recycler View object
    private RecyclerView mangaListView;
    /**
     * Its isLoading flag is cleared in showData once no further page is expected.
     */
    private MangaAdap mangaAdapter;

    // vars
    private ArrayList<MangaModel> arrManga;
    /**
     * Guards the scroll listener so only one page request is pending at a time; set before each
     * load and cleared in showData.
     */
    private boolean loadingMore;
    /**
     * Highest page number known to exist. It is raised from pagination labels, or set to iPage + 1
     * whenever a page returned data, so scroll loading continues while iPageCount > iPage.
     */
    private int iPageCount = 1;
    /**
     * Current 1-based page. Its text is appended directly to strURL, e.g. base + "2".
     */
    private int iPage = 1;
    /**
     * Base URL built once in onCreateView and reused for every page; template "8" leaves it empty.
     */
    private String strURL = "";

    /**
     * Falls back to AppCommon's current activity when getActivity() is null; results are posted to
     * the UI thread through it.
     */
    private Activity mActivity;

    /**
     * A single thread runs page loads one at a time in the order they were queued.
     */
    private ExecutorService mainExecutor = Executors.newSingleThreadExecutor();

    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container,
                false);

        // init data
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;

        mActivity = getActivity();
        if (mActivity == null) {
            mActivity = AppCommon.getInstance().getCurrentActivity();
        }

        mangaListView = view.findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipLayout = view.findViewById(R.id.tooltipRelativeLayout);
        // The adapter is given arrManga itself, so showData only has to add items and notify for
        // the list to refresh.
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false when the list cannot move further down, meaning
                // the last row is visible.
                if (!recyclerView.canScrollVertically(1)) { // need more data
                    // Example: with iPage 2 and iPageCount 5, page 3 is queued; once iPageCount
                    // equals iPage, nothing more is loaded.
                    if (!loadingMore && iPageCount > iPage) {
                        // loading more data
                        loadingMore = true;
                        // Incremented before submitting, so the task sees the new page both in its
                        // params and through the fragment's iPage.
                        iPage++;
                        mainExecutor.execute(new LoadDataRunnable(FragmentHome.this, strURL, String.valueOf(iPage)));
                    }
                }
            }
        });

        mangaListView.setAdapter(mangaAdapter);

        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Template "0" uses MANGA_HOST, or the genre URL when GENRES_DATA is set, then appends the
        // sort order saved in prefs (default 5). Template "8" builds no URL because
        // loadHomeTemplate8 takes the page number directly. Any other template fills MANGA_HOST_1
        // with the genres and a sort value.
        if (PrivateCommon.USE_HOME_TEMPLATE.equalsIgnoreCase("0")) {
            strURL = PrivateCommon.MANGA_HOST;
            if (!AppCommon.GENRES_DATA.isEmpty()) {
                strURL = String.format(PrivateCommon.MANGA_HOST_GENRES, AppCommon.GENRES_DATA);
            }
            int iIdxSort = mActivity.getSharedPreferences(PrivateCommon.PREFS_MANGA, Context.MODE_PRIVATE).getInt("MANGA_SORT", 5);
            strURL += String.format(PrivateCommon.ORDER_PAGE, iIdxSort);
        } else if (!PrivateCommon.USE_HOME_TEMPLATE.equalsIgnoreCase("8")) {
            int iIdxSort = mActivity.getSharedPreferences(PrivateCommon.PREFS_MANGA, Context.MODE_PRIVATE).getInt("MANGA_SORT", 1);
            // The saved index (default 1) selects an entry of LIST_ORDER_VALUE_1, so it must stay
            // within that array's bounds.
            strURL = String.format(PrivateCommon.MANGA_HOST_1, AppCommon.GENRES_DATA, PrivateCommon.LIST_ORDER_VALUE_1[iIdxSort]);
        }

        // Loads the first page; later pages come only from the scroll listener.
        mainExecutor.execute(new LoadDataRunnable(this, strURL, String.valueOf(iPage)));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the executor from taking new tasks; a task already running still finishes and
        // posts its result.
        mainExecutor.shutdown();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Only when no status, genre link, genre or type filter is set does the host activity,
        // cast to Main, get told that section 1 is attached.
        if (AppCommon.isEmpty(AppCommon.STATUS_DATA)
                && AppCommon.isEmpty(AppCommon.GENRES_LINK)
                && AppCommon.isEmpty(AppCommon.GENRES_DATA)
                && AppCommon.isEmpty(AppCommon.TYPE_DATA)) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    /**
     * Runs on the UI thread. Example: with iPage 3 and iPageCount 3, or a batch of 8 or fewer
     * items, the adapter's isLoading is cleared. loadingMore is cleared in every case, so an empty
     * batch still re-enables scroll loading.
     */
    private void showData(List<MangaModel> lst) {
        if (iPage >= iPageCount || lst.size() <= 8) {
            mangaAdapter.isLoading = false;
        }
        loadingMore = false;
        if (!lst.isEmpty()) {
            arrManga.addAll(lst);
        }
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * As an inner class it also reads the outer mActivity directly. params holds the base URL
     * followed by the page number text.
     */
    private class LoadDataRunnable implements Runnable {

        private WeakReference<FragmentHome> weakReference;
        private String[] params;

        public LoadDataRunnable(FragmentHome fragment, String... params) {
            if (fragment != null) {
                weakReference = new WeakReference<>(fragment);
            }
            this.params = params;
        }

        @Override
        public void run() {
            try {
                // A runnable built with a null fragment has no reference and does nothing.
                if (weakReference != null) {
                    FragmentHome fragment = weakReference.get();
                    if (fragment != null) {
                        // Marks loading on the UI thread before the fetch starts.
                        fragment.getActivity().runOnUiThread(() ->
                                fragment.loadingMore = true);
                    }

                    // Runs on the executor thread, so the network and database work stays off the
                    // UI thread.
                    List<MangaModel> lstResult = doInBackground(params);

                    // The result is posted through mActivity rather than the fragment's own
                    // activity.
                    if (fragment != null && mActivity != null) {
                        mActivity.runOnUiThread(() ->
                                fragment.showData(lstResult));
                    }
                }
            } catch (Exception e) {
                // Any exception during the fetch or the hand-off is logged and nothing is posted,
                // so loadingMore stays set.
                e.printStackTrace();
            }
        }

        /**
         * Collects new entries in two stages, each with its own catch. Home-host data comes first,
         * then the template-specific source. A failure in the first stage does not stop the
         * second, and a failure partway through parsing keeps the entries already collected.
         */
        private List<MangaModel> doInBackground(String... params) {
            List<MangaModel> arrRetVal = new ArrayList<>();

            try {
                if (AppCommon.USE_HOME_HOST) {
                    // load home host data first
                    List<MangaModel> lstData = AppCommon.homeMangasData(weakReference.get().iPage);
                    if (lstData != null && lstData.size() > 0) {
                        arrRetVal.addAll(lstData);
                        // Whenever home-host data arrives, one more page is allowed.
                        weakReference.get().iPageCount = weakReference.get().iPage + 1;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Entries whose generated ID is in the current user's block list are skipped before
            // being saved or shown.
            List<String> lstBlockedIDs = AppCommon.getArrayList(AppCommon.getCurrentUser().Block);
            try {
                if (PrivateCommon.USE_HOME_TEMPLATE.equalsIgnoreCase("0")) {
                    String url = params[0] + params[1];
                    String strMangaHost = AppCommon.getHost(url, PrivateCommon.HOST);
                    HtmlSource htmlSrc = new HtmlSource(url, strMangaHost);
                    Document doc = htmlSrc.getDocumentViaServer();

                    // Getting total page
                    Element divPaging = doc.body().getElementsByClass("paging").first();
                    if (divPaging != null) {
                        Elements divs = divPaging.getElementsByClass("page");
                        for (Element ele : divs) {
                            String p = ele.text();
                            if (StringUtil.isNumeric(p)) {
                                int tp = Integer.parseInt(p);
                                if (weakReference.get().iPageCount < tp)
                                    weakReference.get().iPageCount = tp;
                            }
                        }
                    }

                    // Parsing HTML data
                    Element divList = doc.getElementsByClass("list").first();
                    Elements divItems = divList.children();
                    // The list's first child is dropped before the loop.
                    divItems.remove(0);
                    for (Element item : divItems) {
                        // Only <p> children are treated as entries.
                        if (item.tagName().toLowerCase().equals("p")) {
                            // The first span's data-tiptip value is the id of the element holding
                            // the description and thumbnail.
                            String attrTitle = item.getElementsByTag("span").first().attr("data-tiptip");
                            Element spDesc = doc.getElementById(attrTitle);
                            Element imgThumb = spDesc.getElementsByTag("img").first();
                            Element spItem = item.getElementsByTag("span").first();
                            Element linkItem = spItem.getElementsByTag("a").first();
                            // The second and third spans hold the chapter and the view count.
                            Element spChapter = item.getElementsByTag("span").get(1);
                            Element spView = item.getElementsByTag("span").get(2);
                            String strTitle = linkItem.text();
                            String strLink = AppCommon.makeUrl(PrivateCommon.HOST, linkItem
                                    .attr("href"));
                            // The title is quoted, so characters such as '(' or '.' in it match
                            // themselves.
                            String strDesc = spDesc.text().replaceFirst(Pattern.quote(strTitle), "").trim();
                            String strChapter = AppCommon.getResString(R.string.string_chapter)
                                    + ": " + spChapter.text();
                            String strThumb = AppCommon.makeUrl(PrivateCommon.HOST, imgThumb
                                    .attr("src"));
                            // Dots are stripped before parsing. Example: "1.234.567" becomes
                            // 1234567 and is formatted with locale grouping, e.g. "1,234,567
                            // views" in English. Text that is not numeric is kept as it is, with "
                            // views" appended.
                            String strViews = spView.text().replace(".", "");
                            try {
                                DecimalFormat df = new DecimalFormat("#,###,###");
                                strViews = df.format(Long.valueOf(strViews)) + " views";
                            } catch (Exception ignored) {
                                strViews = strViews + " views";
                            }
                            // The note is the thumbnail's id with "tiptip-content-" removed.
                            String strNote = imgThumb.id().replaceAll("tiptip-content-", "");
                            // The ID comes from the manga code and title, so the same title maps
                            // to the same database record on every load.
                            String strMangaID = AppCommon.makeID(AppCommon.getMangaCode(), strTitle);

                            if (lstBlockedIDs.contains(strMangaID)) {
                                continue;
                            }

                            MangaModel newManga;
                            boolean isUpdated;
                            // Reusing the stored record keeps any fields not set below; isUpdated
                            // then decides between update and insert.
                            MangaModel mangaInDB = DBMangaManager.getInstance().getManga(strMangaID);
                            if (mangaInDB == null) {
                                newManga = new MangaModel();
                                isUpdated = false;
                            } else {
                                newManga = mangaInDB;
                                isUpdated = true;
                            }

                            newManga.MangaID = strMangaID;
                            newManga.Name = strTitle;
                            newManga.Link = strLink;
                            newManga.Description = strDesc;
                            newManga.Chapter = strChapter;
                            newManga.ImgLink = strThumb;
                            newManga.Views = strViews;
                            newManga.Note = strNote;

                            AppCommon.checkForAddManga(weakReference.get().arrManga, arrRetVal, newManga);

                            // Add to database
                            if (isUpdated)
                                DBMangaManager.getInstance().updateManga(newManga);
                            else
                                DBMangaManager.getInstance().addManga(newManga);
                        }
                    }
                } else if (PrivateCommon.USE_HOME_TEMPLATE.equalsIgnoreCase("8")) {
                    // A non-empty result allows one more page. An empty one sets iPageCount to
                    // iPage, which stops scroll loading.
                    List<MangaModel> list = TemplateCommon.loadHomeTemplate8(arrRetVal, "vi",
                            "", weakReference.get().iPage);
                    if (list.size() > 0) {
                        arrRetVal.addAll(list);
                        weakReference.get().iPageCount = weakReference.get().iPage + 1;
                    } else { // reached to last page
                        weakReference.get().iPageCount = weakReference.get().iPage;
                    }
                } else {
                    String url = params[0] + params[1];
                    // The same HTML flow as template "0", but against HOST_1 and with different
                    // markup.
                    String strMangaHost = AppCommon.getHost(url, PrivateCommon.HOST_1);
                    HtmlSource htmlSrc = new HtmlSource(url, strMangaHost);
                    Document doc = htmlSrc.getDocumentViaServer();

                    // Getting total page
                    Element divPaging = doc.body().getElementsByClass("pagination").first();
                    if (divPaging != null) {
                        // Page numbers are read from the anchors inside the pagination block.
                        Elements divs = divPaging.getElementsByTag("a");
                        for (Element ele : divs) {
                            String p = ele.text();
                            if (StringUtil.isNumeric(p)) {
                                int tp = Integer.parseInt(p);
                                if (weakReference.get().iPageCount < tp)
                                    weakReference.get().iPageCount = tp;
                            }
                        }
                    }

                    // Parsing HTML data
                    Elements listComics = doc.getElementsByClass("item");

                    for (Element item : listComics) {

                        Element eJTip = item.getElementsByClass("jtip").first();
                        Element eLinkItem = item.getElementsByTag("a").first();
                        Element eImgThumb = item.getElementsByTag("img").first();
                        Element eTitle = item.getElementsByClass("box_text").first();
                        Element eChapter = item.getElementsByClass("comic-item").first().getElementsByTag("li").first();
                        Element eViews = item.getElementsByClass("pull-left").first();

                        String strTitle = AppCommon.getNodeValue(eJTip, "");
                        String strLink = AppCommon.getNodeAttr(eLinkItem, "href");
                        strLink = AppCommon.makeUrl(PrivateCommon.HOST_1, strLink);
                        String strThumb = AppCommon.getNodeAttr(eImgThumb, "data-original");
                        // The thumbnail uses data-original and falls back to src when that
                        // attribute is empty.
                        if (AppCommon.isEmpty(strThumb))
                            strThumb = AppCommon.getNodeAttr(eImgThumb, "src");
                        strThumb = AppCommon.makeUrl(PrivateCommon.HOST_1, strThumb);
                        String strDesc = AppCommon.getNodeValue(eTitle, "");
                        String strChapter = AppCommon.getNodeValue(eChapter.getElementsByTag("a").first(), "");
                        String strUpdated = AppCommon.getNodeValue(eChapter.getElementsByTag("i").first(), "");
                        // Views come from the first text node of the pull-left element, so text in
                        // its child tags is ignored.
                        String strViews = eViews.textNodes().get(0).text();
                        // The date shown beside the chapter is converted with the "dd/MM/yy"
                        // pattern before being stored.
                        strUpdated = AppCommon.convertDateString(strUpdated, "dd/MM/yy");
                        String strMangaID = AppCommon.makeID(AppCommon.getMangaCode(), strTitle);

                        if (lstBlockedIDs.contains(strMangaID)) {
                            continue;
                        }

                        MangaModel newManga;
                        boolean isUpdated;
                        MangaModel mangaInDB = DBMangaManager.getInstance().getManga(strMangaID);
                        if (mangaInDB == null) {
                            newManga = new MangaModel();
                            isUpdated = false;
                        } else {
                            newManga = mangaInDB;
                            isUpdated = true;
                        }

                        newManga.MangaID = strMangaID;
                        newManga.Name = strTitle;
                        newManga.Link = strLink;
                        newManga.Description = strDesc;
                        newManga.Chapter = strChapter;
                        newManga.ImgLink = strThumb;
                        newManga.Views = strViews;
                        newManga.UpdateDate = strUpdated;

                        AppCommon.checkForAddManga(weakReference.get().arrManga, arrRetVal, newManga);

                        // Add to database
                        if (isUpdated)
                            DBMangaManager.getInstance().updateManga(newManga);
                        else
                            DBMangaManager.getInstance().addManga(newManga);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Returns whatever was collected, which may be empty after a failure.
            return arrRetVal;
        }

    }

}
