/*
 * Drives the ad-free screen through its reward flow. Watch Video shows a loading dialog and then a
 * Try Later toast. The first reward asks for a second video, and the second reward closes the ad
 * gate, disables the button and shows an expiry date four days ahead. The second reward also
 * stores the watch flag and the reward time in MUTEMIC_PREF, the same keys the splash reads on its
 * next launch. Back leaves the screen for StartActivity.
 */
package melrarex.privacyprotector.microphoneblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import melrarex.privacyprotector.microphoneblocker.activity.AdsFreeActivity;
import melrarex.privacyprotector.microphoneblocker.activity.StartActivity;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

/** Job 16: two rewards delivered to the screen's listener earn the ad-free period. */
public class AdsFreeTest extends AppTest {

    @Test
    public void twoRewardsStartTheAdFreePeriod() {
        // The loading dialog's 10 s countdown is not run; only its showing is checked.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The gate starts open here, so the later change to false can only come from the second
        // reward.
        Utility.navigationBarSet = true;
        AdsFreeActivity screen = Robolectric.buildActivity(AdsFreeActivity.class).setup().get();
        assertTrue(screen.statusText.getText().toString().startsWith("Watch 2 Video"));
        assertEquals("Watch Video", screen.watchButton.getText().toString());

        screen.watchButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Try Later..", ShadowToast.getTextOfLatestToast());
        // Utility.sdkVersion is a static that AppTest sets back to 0; the click leaves it at that
        // value.
        assertEquals(0, Utility.sdkVersion);

        RewardItem reward = new RewardItem() { };
        // The rewards go straight to the screen's listener, because no ad loads in the test.
        screen.onRewarded(reward);
        assertEquals("Watch 2nd Video", screen.watchButton.getText().toString());
        // One reward alone does not close the gate.
        assertTrue(Utility.navigationBarSet);

        screen.onRewarded(reward);
        assertFalse(Utility.navigationBarSet);
        assertFalse(screen.watchButton.isEnabled());
        // The expected date is today plus 4 calendar days, written as dd-MM-yyyy, which the status
        // text must begin with.
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DAY_OF_YEAR, 4);
        assertTrue(screen.statusText.getText().toString().startsWith("You Earn ADS Free Version till "
                + new SimpleDateFormat("dd-MM-yyyy").format(expiry.getTime())));
        SharedPreferences prefs = screen.getSharedPreferences("MUTEMIC_PREF", Context.MODE_PRIVATE);
        // Both keys must be written: watch on, and a reward time above the 0 that stands for no
        // reward.
        assertTrue(prefs.getBoolean("watch", false) && prefs.getLong("BUTTON_CLICKED", 0) > 0);

        screen.onBackPressed();
        assertEquals(StartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
