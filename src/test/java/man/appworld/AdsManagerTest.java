/*
 * Drives AdsManager against a started Main screen and checks banner visibility, open ad readiness,
 * how native ads attach to the manga list, the disableAdView switch, and the interstitial
 * callbacks, chapter cadence and reward fallback. The interstitial counter replaces AdsManager's
 * private static mInterstitial by reflection with a subclass that counts showAd calls.
 * disableAdView and mInterstitial are static, so each is put back in a finally block, which keeps
 * later tests from inheriting the change.
 */
package man.appworld;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.nativeAds.adPlacer.MaxRecyclerAdapter;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import man.appworld.fifteen.R;
import man.appworld.vi.activity.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AdsManagerTest extends AppTestCase {

    @Test
    public void initOpenAdBannerNativeAdsAndDisable() {
        Main main = startMain();
        MaxAdView banner = main.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner counts as loaded when its first child is a TextView reading "Ad".
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        assertTrue(AdsManager.isReadyOpenAds());
        assertTrue(AdsManager.tryToPresentOpenAd(main));

        AdsManager.hideBannerAds(main);
        assertEquals(View.INVISIBLE, banner.getVisibility());

        RecyclerView list = main.findViewById(R.id.mangaList);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // When the list has no adapter, loadNativeAds sets the given adapter back unwrapped and
        // makes the banner visible again.
        list.setAdapter(null);
        AdsManager.loadNativeAds(main, list, adapter);
        assertSame(adapter, list.getAdapter());
        assertEquals(View.VISIBLE, banner.getVisibility());
        MaxRecyclerAdapter adPlacer = new MaxRecyclerAdapter(adapter);
        list.setAdapter(adPlacer);
        // When the list already holds a MaxRecyclerAdapter, a second call leaves that placer in
        // place instead of wrapping the list again.
        AdsManager.loadNativeAds(main, list, adapter);
        assertSame(adPlacer, list.getAdapter());

        AdsManager.disableAdView = true;
        try {
            List<String> events = new ArrayList<>();
            // While ads are disabled the interstitial call still reports true but fires neither
            // callback, and loading the banner leaves it hidden.
            assertTrue(AdsManager.detailInterstitialAds(main, callback(events)));
            assertTrue(events.isEmpty());
            AdsManager.loadBannerAds(main);
            assertEquals(View.INVISIBLE, banner.getVisibility());
        } finally {
            AdsManager.disableAdView = false;
        }
    }

    @Test
    public void interstitialCallbackChapterCadenceAndReward() throws Exception {
        Main main = startMain();
        List<String> events = new ArrayList<>();
        // With ads enabled, both callbacks fire, display before close.
        assertTrue(AdsManager.detailInterstitialAds(main, callback(events)));
        assertEquals(Arrays.asList("display", "close"), events);

        // Counts the interstitials that are shown
        Field field = AdsManager.class.getDeclaredField("mInterstitial");
        field.setAccessible(true);
        Object original = field.get(null);
        int[] shown = {0};
        field.set(null, new MaxInterstitialAd("count", main) {
            @Override
            public void showAd() {
                shown[0]++;
                super.showAd();
            }
        });
        try {
            // Seven calls, for chapters 0 through 6, must show exactly two interstitials.
            for (int chapter = 0; chapter <= 6; chapter++)
                AdsManager.chapterInterstitialAds(main, chapter);
            assertEquals(2, shown[0]);

            // Without a loaded reward the interstitial stands in; once loaded the reward shows
            AdsManager.prepareInterstitial(main);
            AdsManager.rewardAds(main);
            assertEquals(3, shown[0]);
            AdsManager.prepareInterstitial(main);
            AdsManager.rewardAds(main);
            // A count still at 3 means the second call showed the reward and not the counted
            // interstitial.
            assertEquals(3, shown[0]);
        } finally {
            field.set(null, original);
        }
    }

    /**
     * Records each callback as a string in call order, so a test can assert both which callbacks
     * fired and their sequence.
     */
    private static AdsManager.CallbackInterstitial callback(List<String> events) {
        return new AdsManager.CallbackInterstitial() {
            @Override
            public void onDisplay() {
                events.add("display");
            }

            @Override
            public void onClose() {
                events.add("close");
            }
        };
    }
}
