/*
 * Covers turning protection on and off for the microphone app and its camera variant, plus the
 * rules Protection, Recorder and AutoProtection apply underneath. Most tests build a
 * WidgetNotification (or CameraService), bind it to a main screen, tap the protection icon and
 * read back the recorder, the TinyDB flags "micDisabled" and "camDisabled", notifications 40 and
 * 60, toasts and device policy. The service field is shared with the @After hook, which pauses the
 * app watch so no checker outlives its test.
 */
package melrarex.privacyprotector.microphoneblocker.protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import melrarex.privacyprotector.microphoneblocker.AppTest;
import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.TinyDB;
import melrarex.privacyprotector.microphoneblocker.WidgetNotification;
import melrarex.privacyprotector.microphoneblocker.activity.StartActivity;
import melrarex.privacyprotector.microphoneblocker.utility.ThisAppCompatActivity;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;
import melrarex.privacyprotector.microphoneblocker.utility.admin.Admin;

/** Jobs 3 and 20: protection on / off, microphone and camera variant, and the rules beneath. */
public class ProtectionTest extends AppTest {
    /**
     * Returning this name from getPackageName is what sends the subclasses below and the wrapper
     * in activeNeedsTheFlagAndTheModesPrerequisite down the camera path.
     */
    static final String CAMERA = ThisAppCompatActivity.cameraGuardPackages[0];

    /** The camera variant is the same code under another package name. */
    public static class CameraService extends WidgetNotification {
        @Override public String getPackageName() { return CAMERA; }
    }

    public static class CameraStart extends StartActivity {
        @Override public String getPackageName() { return CAMERA; }
    }

    /**
     * JUnit creates a new instance for each test, so every test starts with a fresh field and no
     * service.
     */
    Application app = RuntimeEnvironment.getApplication();
    WidgetNotification service;

    @After
    public void stopWatching() {
        // The service is null when a test never built one, as in the Recorder and AutoProtection
        // tests.
        if (service != null) service.pauseAppChecker();
    }

    static void tap(View view) {
        view.performClick();
        // Idling after the click lets posted UI and service updates land before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    StartActivity mainScreen(Class<? extends StartActivity> screen) {
        // The component name takes the service's package, so for CameraService it carries CAMERA
        // and still maps to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(service, WidgetNotification.class), service.onBind(null));
        StartActivity main = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    Notification notice(int id) {
        // Reads from the shadow of the service's own NotificationManager and returns null when
        // nothing was posted under that id.
        return shadowOf(service.notificationManager).getNotification(id);
    }

    String noticeText() {
        // Notice 60 carries the status text, such as the missing-permission message; notice 40 is
        // the widget notification.
        return notice(60).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void toggleHoldsAndReleasesTheMicrophone() throws InterruptedException {
        service = Robolectric.buildService(WidgetNotification.class).create().get();
        StartActivity main = mainScreen(StartActivity.class);
        TinyDB db = new TinyDB(app);

        tap(main.protectionIcon); // without the permission it only posts the notice
        assertEquals(app.getString(R.string.missing_micro_permission), noticeText());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(main.protectionIcon);
        assertTrue(service.recorder.isRecording());
        assertTrue(db.getBoolean("micDisabled", false));
        assertEquals(R.mipmap.ic_widget, notice(40).getSmallIcon().getResId());
        assertEquals(app.getString(R.string.main_device_protected), main.protectionText.getText().toString());

        // Off from the notification widget's button, with the default auto-protection time (5 min).
        tap(notice(40).contentView.apply(app, new FrameLayout(app)).findViewById(R.id.widgetProtection));
        assertFalse(service.recorder.isRecording());
        assertFalse(db.getBoolean("micDisabled", true));
        assertEquals(R.mipmap.ic_widget_disabled, notice(40).getSmallIcon().getResId());
        assertEquals(app.getString(R.string.main_device_unprotected), main.protectionText.getText().toString());
        assertEquals(String.format(app.getString(R.string.autoProtection_unlockedFor), "5 min"), ShadowToast.getTextOfLatestToast());
        RunnableScheduledFuture<?> restart = (RunnableScheduledFuture<?>)
                ((ScheduledThreadPoolExecutor) service.autoProtection.executor).getQueue().peek();
        // Five minutes is 300 s, and the margin allows for time that passes between scheduling and
        // this check.
        assertTrue(restart.getDelay(TimeUnit.SECONDS) > 290);
        // Running the future directly fires the restart at once, off the main thread; the idle
        // after join delivers whatever it posted to the main looper.
        Thread timer = new Thread(restart); // the time has passed, on the timer's own thread
        timer.start();
        timer.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.recorder.isRecording());
        assertTrue(db.getBoolean("micDisabled", false));
        assertEquals(app.getString(R.string.main_device_protected), main.protectionText.getText().toString());
        assertEquals(R.drawable.vector_mic_active, shadowOf(main.protectionIcon.getDrawable()).getCreatedFromResId());
        assertFalse(main.protectionText.isLayoutRequested()); // laid out again, not left in stale bounds

        db.putInt("savekey_autotoggletime", -1); // "never": it only releases
        tap(main.protectionIcon);
        assertFalse(service.recorder.isRecording());
        // No executor means no restart is scheduled, and the toast shows the plain unprotected
        // text instead of the unlocked-for message.
        assertNull(service.autoProtection.executor);
        assertEquals(app.getString(R.string.main_device_unprotected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyingTheServiceReleasesTheMicrophoneAndItsReceivers() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ServiceController<WidgetNotification> controller = Robolectric.buildService(WidgetNotification.class).create();
        service = controller.get();
        service.enableProtection(false);
        assertTrue(service.recorder.isRecording());
        // Destroying the service stops the recorder.
        controller.destroy();
        assertFalse(service.recorder.isRecording());
        // A toggle broadcast after destroy does not start recording again, which shows the
        // service's receiver no longer acts.
        app.sendBroadcast(new Intent(Utility.IntentFilter.getToggleAction(app)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.recorder.isRecording());
    }

    @Test
    public void cameraVariantProtectsThroughTheDeviceAdmin() {
        PackageInfo variant = new PackageInfo();
        variant.packageName = CAMERA;
        variant.applicationInfo = new ApplicationInfo();
        variant.applicationInfo.packageName = CAMERA;
        // The variant package is installed so the package manager knows CAMERA.
        shadowOf(app.getPackageManager()).installPackage(variant);
        service = Robolectric.buildService(CameraService.class).create().get();
        assertNull(notice(60)); // silent until the app has asked for the admin once
        StartActivity main = mainScreen(CameraStart.class);
        // Opening the camera main screen asks for the admin in a dialog.
        TextView question = ShadowDialog.getLatestDialog().findViewById(R.id.mMessage);
        assertEquals(app.getString(R.string.main_adminNeeded), question.getText().toString());
        TinyDB db = new TinyDB(service);
        // The flag is set to true without an admin; the tap clears it and posts the missing-admin
        // notice instead of protecting.
        db.putBoolean("camDisabled", true);

        tap(main.protectionIcon);
        assertFalse(db.getBoolean("camDisabled", true));
        assertEquals(app.getString(R.string.missing_admin), noticeText());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = Admin.getAdminComponent(service);
        // With the admin active, one tap disables the camera through DevicePolicyManager and sets
        // the flag; the next tap reverses both.
        shadowOf(dpm).setActiveAdmin(admin);
        tap(main.protectionIcon);
        assertTrue(dpm.getCameraDisabled(admin));
        assertTrue(db.getBoolean("camDisabled", false));
        assertEquals(app.getString(R.string.main_device_protected), main.protectionText.getText().toString());

        tap(main.protectionIcon);
        assertFalse(dpm.getCameraDisabled(admin));
        assertFalse(db.getBoolean("camDisabled", true));
    }

    @Test
    public void activeNeedsTheFlagAndTheModesPrerequisite() {
        new TinyDB(app).putBoolean("micDisabled", true);
        // The flag alone is not enough; the microphone mode also needs RECORD_AUDIO.
        assertFalse(Protection.isActive(app));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(Protection.isActive(app));

        Context camera = new ContextWrapper(app) {
            @Override public String getPackageName() { return CAMERA; }
        };
        new TinyDB(camera).putBoolean("camDisabled", true);
        // The camera mode needs both the flag and an active admin, and clearing the flag turns it
        // off again.
        assertFalse(Protection.isActive(camera)); // no admin
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(Admin.getAdminComponent(camera));
        assertTrue(Protection.isActive(camera));
        new TinyDB(camera).putBoolean("camDisabled", false);
        assertFalse(Protection.isActive(camera));
    }

    @Test
    public void audioSourceFollowsTheModeAndVersion() {
        Recorder recorder = new Recorder(app);
        // At the test's starting SDK level the recorder picks CAMCORDER; at P it picks MIC for
        // mode 0 and VOICE_COMMUNICATION for mode 1.
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, recorder.getAudioSource());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        new TinyDB(app).putInt("protection_mode", 1);
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, recorder.getAudioSource());
        // Sets SDK_INT to VANILLA_ICE_CREAM, because the static field otherwise keeps the changed
        // value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }

    @Test
    public void autoProtectionRestartsOnceAndCanBeCancelled() throws Exception {
        // A count of two means a single run leaves 1, and a second run would reach 0 and make
        // await return true.
        final CountDownLatch restarts = new CountDownLatch(2);
        AutoProtection auto = new AutoProtection().setListener(new AutoProtection.Listener() {
            @Override public void onRestart() { restarts.countDown(); }
        });
        auto.scheduleRestart(50);
        // Waits 300 ms, six times the 50 ms delay, which leaves ample time for a repeat to show.
        assertFalse(restarts.await(300, TimeUnit.MILLISECONDS)); // it ran once, not twice
        assertEquals(1, restarts.getCount());
        // The executor is cleared once its single run is done.
        assertNull(auto.executor);

        auto.scheduleRestart(50);
        // Cancelling before the 50 ms pass stops the run, so the count is still 1 after 150 ms.
        auto.cancelRestart();
        Thread.sleep(150);
        assertEquals(1, restarts.getCount());
    }
}
