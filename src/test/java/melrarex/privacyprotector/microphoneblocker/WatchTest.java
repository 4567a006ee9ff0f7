/*
 * Tests the foreground-app watch. A fake app that requests RECORD_AUDIO is installed, the service
 * starts with protection and Privacy Scan on, and a usage event moves the app to the front so the
 * service's AppChecker picks it up. The tests then read the recorder, the protection state, TinyDB
 * counters and the per-package notice, which uses the package name's hashCode as its id. Each test
 * pauses the AppChecker in finally, so its polling does not run into the next test.
 */
package melrarex.privacyprotector.microphoneblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import melrarex.privacyprotector.microphoneblocker.activity.ActivityWhitelist;
import melrarex.privacyprotector.microphoneblocker.utility.Statistics;

/** Job 4: the foreground-app watch holds the mic and posts the Privacy Scan notice. */
public class WatchTest extends AppTest {
    /**
     * The microphone-requesting package used by both tests.
     */
    public static final String TALK = "com.example.talk";

    /** Installs another app that requests the permissions, granted or not. */
    public static void install(String packageName, int flags, boolean granted, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.requestedPermissions = permissions;
        // One flag per requested permission, all granted or all not, so every permission check
        // sees the same state.
        info.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(info.requestedPermissionsFlags, granted ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Starts the service with Privacy Scan and protection on, as the main screen would. */
    public static WidgetNotification startProtectedService() {
        Context app = RuntimeEnvironment.getApplication();
        // Grants the blocker itself RECORD_AUDIO, so its recorder can start and hold the mic.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Both settings are written before create, so they are in place when the service starts.
        new TinyDB(app).putBoolean("enable_privacyScan", true);
        new TinyDB(app).putBoolean("micDisabled", true);
        return Robolectric.buildService(WidgetNotification.class).create().get();
    }

    /** Moves the app to the front and lets the service's AppChecker poll and report it. */
    public static void bringToFront(WidgetNotification service, String packageName) throws InterruptedException {
        // The shadow UsageStatsManager hands this event to the AppChecker's next query.
        shadowOf(service.getSystemService(UsageStatsManager.class)).addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Polls up to 500 times at 10 ms, about five seconds, until the checker has seen the
        // package. If it never does, the loop ends quietly and the assertions fail.
        for (int i = 0; i < 500 && !packageName.equals(service.appChecker.lastApp); i++) Thread.sleep(10);
        // The extra sleep and the idle give the work the checker passes to the main thread time to
        // arrive and run.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Notification notice(String packageName) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Returns null when no notice is showing for that package.
        return shadowOf(manager).getNotification(packageName.hashCode());
    }

    @Test
    public void aMicAppInFrontIsBlockedAndNoticedWithWorkingActions() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        install(TALK, 0, true, Manifest.permission.RECORD_AUDIO);
        WidgetNotification service = startProtectedService();
        try {
            // The recorder already holds the mic right after create.
            assertTrue(service.recorder.isRecording());
            bringToFront(service, TALK);
            // Still recording once the mic app is in front, so the mic stays held against it.
            assertTrue(service.recorder.isRecording());
            Notification notice = notice(TALK);
            assertEquals("Microphone blocked for com.example.talk.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("Whitelist", notice.actions[0].title.toString());
            // One access is recorded in the TinyDB list kept under the package's own name.
            assertEquals(1, new TinyDB(app).getStringList(TALK).size());
            assertEquals(Collections.singletonList(TALK), Statistics.getStatisticForDate(app, new Date()).blockedApps);

            // actions[0] whitelists the app and cancels its notice; actions[1] marks it as ignored
            // in Statistics.
            notice.actions[0].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ActivityWhitelist.isWhitelisted(app, TALK));
            assertNull(notice(TALK));
            notice.actions[1].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(Statistics.isIgnoredApp(app, TALK));
        } finally {
            // Stops the AppChecker's polling even if an assertion failed.
            service.pauseAppChecker();
        }
    }

    @Test
    public void aCallLetsTheMicGoAndTheNoticeNeedsPrivacyScanAndAGrantedApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        install(TALK, 0, true, Manifest.permission.RECORD_AUDIO);
        WidgetNotification service = startProtectedService();
        try {
            // During a call the mic is let go for the moment; protection stays on.
            app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
            bringToFront(service, TALK);
            assertFalse(service.recorder.isRecording());
            assertTrue(service.protection.isProtectionActive());
            // During the call the access goes into the package's _canAccess list instead of its
            // block list.
            assertEquals(1, new TinyDB(app).getStringList(TALK + "_canAccess").size());

            // Seen within ten minutes: no second notice.
            service.notificationManager.cancelAll();
            // The notice was posted moments ago, so a second request within ten minutes shows
            // nothing even after cancelAll.
            service.showPrivacyScanNotification(TALK, false);
            assertNull(notice(TALK));

            // The permission is requested but not granted, so no notice is posted.
            install("com.example.asks", 0, false, Manifest.permission.RECORD_AUDIO);
            service.showPrivacyScanNotification("com.example.asks", false);
            assertNull(notice("com.example.asks"));

            // With Privacy Scan off, even a granted app gets no notice.
            new TinyDB(app).putBoolean("enable_privacyScan", false);
            install("com.example.other", 0, true, Manifest.permission.RECORD_AUDIO);
            service.showPrivacyScanNotification("com.example.other", false);
            assertNull(notice("com.example.other"));
        } finally {
            service.pauseAppChecker();
        }
    }
}
