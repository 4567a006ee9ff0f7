/*
 * Checks a first launch. The splash reads the ad settings from the cloud JSON and keeps the gate
 * closed after a fresh reward. It sends one install-shortcut broadcast and, after its delay,
 * starts StartActivity and finishes. A second launch in the same test shows the shortcut is not
 * sent again.
 */
package melrarex.privacyprotector.microphoneblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import melrarex.privacyprotector.microphoneblocker.activity.SplashActivity;
import melrarex.privacyprotector.microphoneblocker.activity.StartActivity;
import melrarex.privacyprotector.microphoneblocker.utility.SingletonApplication;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

/** Job 1: the launcher starts the splash, which reads the ad settings and hands over. */
public class LaunchTest extends AppTest {

    private long shortcutBroadcasts(SingletonApplication app) {
        // Counts the broadcasts sent with the launcher's install-shortcut action.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())).count();
    }

    @Test
    public void splashReadsTheAdSettingsAndOpensTheMainScreen() throws Exception {
        File cloud = File.createTempFile("cloud", ".json");
        // Two entries under MicroBlockerAdModel. The assertion below holds the second entry's
        // values, so the first entry's adsEnabled false is not what the model ends up with.
        Files.write(cloud.toPath(), ("{\"MicroBlockerAdModel\": {\"old\": {\"adsEnabled\": false},"
                + " \"current\": {\"adsEnabled\": true, \"bannerEnabled\": true}}}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("cloud.json.file", cloud.getPath());
        SingletonApplication app = (SingletonApplication) RuntimeEnvironment.getApplication();
        // A reward earned just now keeps the ad gate closed.
        app.getSharedPreferences("MUTEMIC_PREF", Context.MODE_PRIVATE).edit()
                .putBoolean("watch", true).putLong("BUTTON_CLICKED", System.currentTimeMillis()).commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Utility.navigationBarSet);
        // Both flags are true only from the second entry, so the model was not left at its
        // defaults.
        assertTrue(app.adModel.adsEnabled && app.adModel.bannerEnabled);
        assertEquals(1, shortcutBroadcasts(app));

        // The handover waits on the main looper; 1500 ms of looper time lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Robolectric.buildActivity(SplashActivity.class).setup();
        // Still 1 after a second launch, so the shortcut is added only once.
        assertEquals(1, shortcutBroadcasts(app));
    }
}
