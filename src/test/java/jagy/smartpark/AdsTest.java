/*
 * Runs the app through the RunningApp rule and checks its ads. The list page has a banner AdView,
 * and each details page shown has one too. After three ad pages the interstitial is still not
 * loaded, so no page is left shown and no dialog appears.
 */
package jagy.smartpark;

import static jagy.smartpark.RunningApp.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Ads, which the stand-ins never serve.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void listAndDetailsShowTheBannerAndEveryThirdShowingShowsNoInterstitial() {
        assertTrue(app.activity.showAds);
        assertTrue(app.page(0).getView().findViewById(R.id.list_ad_view) instanceof AdView);

        ((ViewPager) app.activity.findViewById(R.id.pager)).setCurrentItem(0);
        app.idle();
        // The list page is showing 1; showings 2 and 3 each open the first row's details and go
        // back, which brings adPageCount to 3.
        for (int showing = 2; showing <= 3; showing++) {
            app.click(rows(app.list()).get(0));
            assertTrue(app.shown().getView().findViewById(R.id.details_ad_view) instanceof AdView);
            app.click(app.shown().getView().findViewById(R.id.details_back));
        }
        assertEquals(3, app.activity.adPageCount);
        assertFalse(app.activity.interstitialAd.isLoaded());
        assertNull(app.shown());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
