/*
 * Checks the whitelist screen against packages installed through WatchTest.install. Only apps
 * requesting RECORD_AUDIO are listed, and system apps appear only when the settings row includes
 * them. A tap on a row toggles the whitelist flag, and the protected service's watch honours it by
 * letting go of the microphone when that app comes to the front. The second test checks that a
 * list opened again reflects changes made elsewhere: the settings switch and the notice's
 * whitelist broadcast.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import static melrarex.privacyprotector.microphoneblocker.WatchTest.TALK;
import static melrarex.privacyprotector.microphoneblocker.WatchTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import melrarex.privacyprotector.microphoneblocker.AppTest;
import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.WatchTest;
import melrarex.privacyprotector.microphoneblocker.WidgetNotification;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

/** Job 9: the whitelist screen lists the mic apps; a tap whitelists one and the watch follows. */
public class WhitelistTest extends AppTest {

    /**
     * Forces a measure and a layout in a fixed 480 by 800 box so the rows are bound and can be
     * reached through getChildAt.
     */
    private static RecyclerView openList() {
        ActivityWhitelist screen = Robolectric.buildActivity(ActivityWhitelist.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.mRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void aTapWhitelistsAnAppAndTheWatchThenLetsTheMicGo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        install(TALK, 0, true, Manifest.permission.RECORD_AUDIO);
        install("com.example.notes", 0, true, Manifest.permission.INTERNET);
        install("com.android.recorder", ApplicationInfo.FLAG_SYSTEM, true, Manifest.permission.RECORD_AUDIO);

        RecyclerView list = openList();
        // Only TALK is listed: the notes app lacks RECORD_AUDIO, and the recorder is a system app,
        // which is hidden by default.
        assertEquals(1, list.getAdapter().getItemCount());
        // Clicking the whole row, not only the check box, toggles the entry.
        list.getChildAt(0).performClick();
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkBox)).isChecked());
        assertTrue(ActivityWhitelist.isWhitelisted(app, TALK));

        WidgetNotification service = WatchTest.startProtectedService();
        try {
            // With a whitelisted TALK in front, the service stops recording but still reports
            // protection as active, and the notice offers removal as its first action.
            WatchTest.bringToFront(service, TALK);
            assertFalse(service.recorder.isRecording());
            assertTrue(service.protection.isProtectionActive());
            assertEquals("Remove from whitelist", WatchTest.notice(TALK).actions[0].title.toString());
        } finally {
            // Stops the watch so its timer does not keep running after the test.
            service.pauseAppChecker();
        }

        // A second tap on the same row removes the entry.
        list.getChildAt(0).performClick();
        assertFalse(ActivityWhitelist.isWhitelisted(app, TALK));
    }

    @Test
    public void theCachedListFollowsTheSystemAppsSwitchAndTheNoticeAction() {
        install(TALK, 0, true, Manifest.permission.RECORD_AUDIO);
        install("com.android.recorder", ApplicationInfo.FLAG_SYSTEM, true, Manifest.permission.RECORD_AUDIO);
        assertEquals(1, openList().getAdapter().getItemCount());

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The mSystem row adds system apps, so a newly opened list counts two.
        settings.findViewById(R.id.mSystem).performClick();
        assertEquals(2, openList().getAdapter().getItemCount());

        // The notice's Whitelist action while the rows stay cached.
        Context app = RuntimeEnvironment.getApplication();
        WidgetNotification service = Robolectric.buildService(WidgetNotification.class).create().get();
        // Pausing the watch leaves the broadcast as the only thing that changes the whitelist.
        service.pauseAppChecker();
        // The package travels in the "package-name" extra on the action from Utility; the idle
        // that follows delivers it.
        app.sendBroadcast(new Intent(Utility.IntentFilter.getWhitelistAction(app)).putExtra("package-name", TALK));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = openList();
        boolean anyChecked = false;
        // Row order is not asserted, so the test only requires that some row is checked.
        for (int i = 0; i < list.getChildCount(); i++) anyChecked |= ((CheckBox) list.getChildAt(i).findViewById(R.id.checkBox)).isChecked();
        assertTrue(anyChecked);
    }
}
