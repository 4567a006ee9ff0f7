/*
 * Checks, over five screens that carry the ad area, which banner views are shown and which
 * interstitial is loaded. Each case sets the static gate, the active network and app.adModel, then
 * opens screens with an intent that carries every extra any of them reads. Visibility is reduced
 * to a three-letter string and the page is laid out on a fixed screen, so the content keeps most
 * of the height. The interstitial case follows the load from one network to the other and back,
 * across a pause and resume.
 */
package melrarex.privacyprotector.microphoneblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import melrarex.privacyprotector.microphoneblocker.activity.ActivityLogfile;
import melrarex.privacyprotector.microphoneblocker.activity.ActivityPermissionAll;
import melrarex.privacyprotector.microphoneblocker.activity.ActivityReportAll;
import melrarex.privacyprotector.microphoneblocker.activity.ActivityReportDisplay;
import melrarex.privacyprotector.microphoneblocker.activity.Settings;
import melrarex.privacyprotector.microphoneblocker.utility.MicroBlockerAdModel;
import melrarex.privacyprotector.microphoneblocker.utility.SingletonApplication;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

/** Job 17: the banner areas and the interstitial loads, behind the network, the gate and the model. */
public class AdsTest extends AppTest {
    private final SingletonApplication app = (SingletonApplication) RuntimeEnvironment.getApplication();
    /**
     * Every screen here has R.id.adlayout, R.id.adView and R.id.adViewContainer; findViewById
     * returning null for any of them would fail shown().
     */
    private final List<Class<? extends Activity>> screens = Arrays.asList(Settings.class, ActivityLogfile.class,
            ActivityPermissionAll.class, ActivityReportAll.class, ActivityReportDisplay.class);

    private Activity open(Class<? extends Activity> screen) {
        // Carries today's date as yyyyMMdd, an app name, this package and one permission, so each
        // screen finds the extras it reads. Screens that read none of them ignore them.
        Intent intent = new Intent(app, screen).putExtra("report_date", new SimpleDateFormat("yyyyMMdd").format(new Date()))
                .putExtra("app_name", "This app").putExtra("package", app.getPackageName())
                .putStringArrayListExtra("permissions", new ArrayList<>(Arrays.asList("android.permission.RECORD_AUDIO")));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The visible ones of the ad area, the AdMob banner and the second network's container, e.g. "VV-". */
    private String shown(Activity screen) {
        String shown = "";
        for (int id : new int[] {R.id.adlayout, R.id.adView, R.id.adViewContainer}) {
            // "V" for VISIBLE and "-" for both INVISIBLE and GONE, in the id order above.
            shown += screen.findViewById(id).getVisibility() == View.VISIBLE ? "V" : "-";
        }
        return shown;
    }

    /** Lays the page out on a 480 x 800 screen; returns the height of its content above the ad area. */
    private int contentHeight(Activity screen) {
        // The ad area's parent is the page; its child at index 1 is taken as the content above the
        // ads.
        ViewGroup page = (ViewGroup) screen.findViewById(R.id.adlayout).getParent();
        // EXACTLY forces the page to exactly 480 by 800, so the heights come out the same on every
        // run.
        page.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 480, 800);
        return page.getChildAt(1).getHeight();
    }

    private void model(boolean ads, boolean admob, boolean banner, boolean admobBanner) {
        // A new model each time, so any field not set below keeps the constructor's value, not
        // what an earlier case left.
        app.adModel = new MicroBlockerAdModel();
        app.adModel.adsEnabled = ads;
        app.adModel.admobEnabled = admob;
        app.adModel.bannerEnabled = banner;
        app.adModel.admobBanner = admobBanner;
    }

    @Test
    public void bannerAreasShowTheChosenBanner() {
        Utility.navigationBarSet = true;
        model(true, true, true, true);
        for (Class<? extends Activity> screen : screens) {
            Activity opened = open(screen);
            assertEquals(screen.getSimpleName(), "VV-", shown(opened));
            // Above 400 of the 800 pixels means the banner takes less than half the page.
            assertTrue(screen.getSimpleName(), contentHeight(opened) > 400);
        }
        // Changes the model in place, so the screens opened below see the other network's banner
        // in the container.
        app.adModel.admobBanner = false;
        for (Class<? extends Activity> screen : screens) {
            Activity opened = open(screen);
            assertEquals(screen.getSimpleName(), "V-V", shown(opened));
            ViewGroup container = opened.findViewById(R.id.adViewContainer);
            // The second network's banner is added to the container as its first child.
            assertTrue(container.getChildAt(0) instanceof com.facebook.ads.AdView);
            assertTrue(screen.getSimpleName(), contentHeight(opened) > 400);
        }
    }

    @Test
    public void bannerAreasHideWithoutGateNetworkOrModel() {
        model(true, true, true, true);
        for (Class<? extends Activity> screen : screens) {
            // With the gate left at AppTest's false, nothing in the ad area shows, even with every
            // model flag on.
            assertEquals(screen.getSimpleName(), "---", shown(open(screen)));
        }
        Utility.navigationBarSet = true;
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The gate is open now, but with no active network all three views stay hidden.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (Class<? extends Activity> screen : screens) {
            assertEquals(screen.getSimpleName(), "---", shown(open(screen)));
        }
        // The network is back for the last case, so only the model, with every flag off, hides the
        // views there.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        model(false, false, false, false);
        for (Class<? extends Activity> screen : screens) {
            assertEquals(screen.getSimpleName(), "---", shown(open(screen)));
        }
    }

    @Test
    public void interstitialLoadFallsBackToTheOtherNetworkOnFailure() {
        Utility.navigationBarSet = true;
        // Interstitials on, banners off, so only the interstitial path runs on Settings.
        model(true, true, false, false);
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        Settings settings = controller.get();
        // The first load goes to the AdMob interstitial; the second network's object is not made
        // yet.
        assertNotNull(app.interstitialAd);
        assertNull(app.facebookInterstitialAd);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the first load's callbacks, which leave interstitialState at 1.
        assertEquals(1, settings.interstitialState);

        // Back on the screen, the load goes to the second network; its failure turns back to the first.
        controller.pause().resume();
        assertNotNull(app.facebookInterstitialAd);
        shadowOf(Looper.getMainLooper()).idle();
        // After the second network's load fails, interstitialState is back at 0, the value for the
        // first network.
        assertEquals(0, settings.interstitialState);
    }
}
