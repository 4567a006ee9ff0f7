/*
 * Exercises the settings screen end to end. Each test either writes state through real taps and
 * key presses or seeds TinyDB directly, then reads it back through a fresh Settings instance, the
 * static getters or the system shadows (device policy, package manager, started intents). Stored
 * values are what links one screen to the next: a second screen built from the same storage shows
 * what the first one saved. The admin is made active before the first screen is built, because the
 * admin switch already reflects it right after setup.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import melrarex.privacyprotector.microphoneblocker.AppTest;
import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.TinyDB;
import melrarex.privacyprotector.microphoneblocker.WidgetNotification;
import melrarex.privacyprotector.microphoneblocker.receiver.BootUpReceiver;
import melrarex.privacyprotector.microphoneblocker.utility.admin.Admin;

/** Job 14: each row of the settings screen stores its value and shows it on the next start. */
public class SettingsTest extends AppTest {

    /**
     * Sends one DPAD_RIGHT key-down to the seek bar. The tests expect each press to raise progress
     * by exactly one step; for example, reports go from 3 (150) to 4 (250).
     */
    private static void moveRight(Settings settings, int bar) {
        settings.findViewById(bar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void eachRowStoresItsValueAndShowsItAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting RECORD_AUDIO lets enableProtection actually start the recorder; without the
        // permission protection only posts a notice.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WidgetNotification service = Robolectric.buildService(WidgetNotification.class).create().get();
        // Protection is already on, so the mode change below has a running recorder that it must
        // move to the new audio source.
        service.enableProtection(false);
        DevicePolicyManager dpm = Admin.getDevicePolicyManager(app);
        // With the admin marked active, the admin switch starts checked and the click below turns
        // it off instead of asking for the admin.
        shadowOf(dpm).setActiveAdmin(Admin.getAdminComponent(app));

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertTrue(((SwitchCompat) settings.findViewById(R.id.switchAdmin)).isChecked());
        // One click per row flips it. The second screen expects stealth and switchWhistlist on,
        // and admin and boot off.
        for (int row : new int[]{R.id.admin, R.id.stealth, R.id.boot, R.id.mSystem}) settings.findViewById(row).performClick();
        for (int bar : new int[]{R.id.seekbarProtectionMode, R.id.seekbarAutoProtection, R.id.seekbarReports}) moveRight(settings, bar);
        settings.findViewById(R.id.passcode).performClick();
        // With nothing stored under "Build", the passcode row opens its screen with auth_key 0;
        // rowsThatOpenOtherScreens shows that it sends 1 once a value is stored.
        assertEquals(0, shadowOf(settings).getNextStartedActivity().getIntExtra("auth_key", -1));
        // Lets the work posted by the mode change run, including the recorder restart that the
        // following assertions check.
        shadowOf(Looper.getMainLooper()).idle();

        // The protection mode's two silent toggles hold the microphone again through the new source.
        assertTrue(service.recorder.isRecording());
        // VOICE_COMMUNICATION is the source chosen for mode 1, as
        // audioSourceFollowsTheModeAndVersion also shows.
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, service.recorder.audioRecord.getAudioSource());
        assertFalse(dpm.isAdminActive(Admin.getAdminComponent(app)));
        // Turning boot off disables the BootUpReceiver component in the package manager, so it is
        // more than a stored flag.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootUpReceiver.class)));

        // This is a separate activity with no shared view state, so what it shows can only come
        // from storage.
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        for (int on : new int[]{R.id.switchStealth, R.id.switchWhistlist}) assertTrue(((SwitchCompat) again.findViewById(on)).isChecked());
        for (int off : new int[]{R.id.switchAdmin, R.id.switchBoot, R.id.switchPasscode}) assertFalse(((SwitchCompat) again.findViewById(off)).isChecked());
        assertEquals(1, ((SeekBar) again.findViewById(R.id.seekbarProtectionMode)).getProgress());
        assertEquals(2, ((SeekBar) again.findViewById(R.id.seekbarAutoProtection)).getProgress());
        assertEquals(4, ((SeekBar) again.findViewById(R.id.seekbarReports)).getProgress());
        // Auto-protection progress 2 maps to 600000 ms (10 minutes), and reports progress 4 maps
        // to 250.
        assertEquals(600000, Settings.getAutoToggleTime(app));
        assertEquals(250, Settings.getMaxReports(app));
    }

    @Test
    public void ignoredAppsAreListedAndRemovedAfterConfirmation() {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        // The package is installed with a label so its row can show "Recorder"; the second stored
        // name is never installed.
        info.packageName = "com.example.recorder";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Recorder";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Seeds the "ignore_always" list directly, installed package first. Rows follow this
        // order, and the uninstalled one falls back to its package name as its title.
        new TinyDB(app).putStringList("ignore_always", new ArrayList<>(Arrays.asList("com.example.recorder", "com.example.gone")));

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        RecyclerView list = settings.findViewById(R.id.ignoredAppsRecyclerView);
        assertEquals(View.GONE, settings.findViewById(R.id.ignoredAppsEmpty).getVisibility());
        assertEquals(2, list.getChildCount());
        assertEquals("Recorder", ((TextView) list.getChildAt(0).findViewById(R.id.mTitle)).getText().toString());
        assertEquals("com.example.gone", ((TextView) list.getChildAt(1).findViewById(R.id.mTitle)).getText().toString());

        list.getChildAt(0).findViewById(R.id.cross).performClick();
        // The negative button leaves the stored list untouched, so both entries remain.
        ShadowDialog.getLatestDialog().findViewById(R.id.mButtonNeg).performClick();
        assertEquals(2, Settings.getIgnoredApps(app).size());
        list.getChildAt(0).findViewById(R.id.cross).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mButtonPos).performClick();
        // Lets the posted list update run before the child count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("com.example.gone"), Settings.getIgnoredApps(app));
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.cross).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mButtonPos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Settings.getIgnoredApps(app).isEmpty());
        // The empty-state view comes back only after the last entry is removed.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ignoredAppsEmpty).getVisibility());
    }

    @Test
    public void rowsThatOpenOtherScreens() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class).setup();
        Settings settings = screen.get();
        // The notification row hands off to the system's per-app notification settings and passes
        // the package name as the extra.
        settings.findViewById(R.id.notification).performClick();
        Intent system = shadowOf(settings).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals(app.getPackageName(), system.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));

        // Without the admin the switch stays off and the request is asked for first.
        SwitchCompat admin = settings.findViewById(R.id.switchAdmin);
        settings.findViewById(R.id.admin).performClick();
        // Without an active admin, the click leaves the switch unchecked and shows a confirmation
        // dialog first.
        assertFalse(admin.isChecked());
        ShadowDialog.getLatestDialog().findViewById(R.id.mButtonPos).performClick();
        // The request is started for a result. The test then activates the admin through the
        // shadow, as the system would after approval.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        shadowOf(Admin.getDevicePolicyManager(app)).setActiveAdmin(Admin.getAdminComponent(app));

        // Any value under "Build" makes the passcode row open its screen with auth_key 1 instead
        // of 0.
        new TinyDB(app).putString("Build", "1234");
        settings.findViewById(R.id.passcode).performClick();
        assertEquals(1, shadowOf(settings).getNextStartedActivity().getIntExtra("auth_key", -1));
        // Pausing and resuming makes the screen read the admin and passcode state again; the
        // switches update only then.
        screen.pause().resume();
        assertTrue(admin.isChecked());
        assertTrue(((SwitchCompat) settings.findViewById(R.id.switchPasscode)).isChecked());
    }

    @Test
    public void unknownStoredLimitsFallBackAndAreStored() {
        Context app = RuntimeEnvironment.getApplication();
        TinyDB db = new TinyDB(app);
        // Neither 70 nor 120000 is offered by the bars. The screen falls back to reports progress
        // 3 (150) and auto-protection progress 1 (300000 ms) and writes those values back to
        // storage.
        db.putInt("max_reports", 70);
        db.putInt("savekey_autotoggletime", 120000);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(3, ((SeekBar) settings.findViewById(R.id.seekbarReports)).getProgress());
        assertEquals(1, ((SeekBar) settings.findViewById(R.id.seekbarAutoProtection)).getProgress());
        assertEquals(150, db.getInt("max_reports", 0));
        assertEquals(300000, db.getInt("savekey_autotoggletime", 0));
    }

    @Test
    public void notificationSwitchBelowO() {
        Context app = RuntimeEnvironment.getApplication();
        // The original level is saved so the finally block can put it back; SDK_INT is a static
        // field and would otherwise leak into later tests.
        int sdk = Build.VERSION.SDK_INT;
        // N_MR1 is below O, where the screen shows its own notification switch in
        // notificationAreaOld.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
            assertTrue(Settings.isNotificationEnabled(app));
            assertEquals(View.VISIBLE, settings.findViewById(R.id.notificationAreaOld).getVisibility());
            settings.findViewById(R.id.notificationOld).performClick();
            // One click on the old-style row turns notifications off in storage.
            assertFalse(Settings.isNotificationEnabled(app));
            Settings again = Robolectric.buildActivity(Settings.class).setup().get();
            // The new screen shows the switch checked while isNotificationEnabled is false, so the
            // checked state is the inverse of the getter.
            assertTrue(((SwitchCompat) again.findViewById(R.id.switchNotificationOld)).isChecked());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // At the restored level the getter reports true even though the stored setting was turned
        // off.
        assertTrue(Settings.isNotificationEnabled(app));
    }
}
