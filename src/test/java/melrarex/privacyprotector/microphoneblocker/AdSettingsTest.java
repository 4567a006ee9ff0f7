/*
 * Checks two settings that a launch of SplashActivity decides. The first is whether the ad gate,
 * Utility.navigationBarSet, opens for stored reward values in MUTEMIC_PREF. The second is whether
 * app.adModel is replaced by the model read from the JSON file that the system property
 * cloud.json.file names. Each case writes its inputs, launches the splash and idles the main
 * looper so work the splash posted has run before the assertions. AppTest clears the static gate
 * and the property after each test, so no result carries into the next.
 */
package melrarex.privacyprotector.microphoneblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import melrarex.privacyprotector.microphoneblocker.activity.SplashActivity;
import melrarex.privacyprotector.microphoneblocker.utility.MicroBlockerAdModel;
import melrarex.privacyprotector.microphoneblocker.utility.SingletonApplication;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

/** Job 1's ad settings: the gate's date rule and the ad model read from the cloud JSON. */
public class AdSettingsTest extends AppTest {
    /**
     * The application object Robolectric made for this test, whose adModel field the splash reads
     * and replaces.
     */
    private final SingletonApplication app = (SingletonApplication) RuntimeEnvironment.getApplication();

    /** The gate a launch opens with the given MUTEMIC_PREF values; daysAgo null: no reward stored. */
    private boolean gate(boolean watch, Integer daysAgo, boolean checked) {
        // Starts from the current time, so a daysAgo of 3 stores a reward time 3 calendar days
        // before now.
        Calendar click = Calendar.getInstance();
        if (daysAgo != null) click.add(Calendar.DAY_OF_YEAR, -daysAgo);
        // clear() first removes every earlier call's values, so each case sees only its own three
        // keys. With no reward, BUTTON_CLICKED is written as 0. commit() writes at once, so the
        // splash built on the next line reads the new values.
        app.getSharedPreferences("MUTEMIC_PREF", Context.MODE_PRIVATE).edit().clear().putBoolean("watch", watch)
                .putLong("BUTTON_CLICKED", daysAgo == null ? 0 : click.getTimeInMillis()).putBoolean("checked", checked).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The gate is a static that the splash sets while it is created, so it is read right after
        // setup() returns.
        return Utility.navigationBarSet;
    }

    @Test
    public void adGateOpensFourDaysAfterTheReward() {
        // Watching off opens the gate no matter what the other two values are.
        assertTrue(gate(false, null, false));
        // A reward 3 or 4 days old keeps the gate closed even with checked true. At 5 days it
        // opens even with checked false, so only the reward's age counts here.
        assertFalse(gate(true, 3, true));
        assertFalse(gate(true, 4, true));
        assertTrue(gate(true, 5, false));
        // Watching on but no reward time stored: the stored "checked" decides.
        assertTrue(gate(true, null, true));
        assertFalse(gate(true, null, false));
    }

    @Test
    public void adModelTakesTheCloudFieldsAndStaysWithoutThem() throws Exception {
        // assertSame checks object identity, so each later assertSame shows the splash left the
        // model in place and did not build a new one.
        MicroBlockerAdModel defaults = app.adModel;
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Runs the work the splash posted to the main looper, where the model would be replaced.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(defaults, app.adModel);

        File cloud = File.createTempFile("cloud", ".json");
        // A single entry under MicroBlockerAdModel. Its five flags are chosen to differ from one
        // another, so a flag read into the wrong field changes the final string.
        Files.write(cloud.toPath(), ("{\"MicroBlockerAdModel\": {\"model\": {\"adsEnabled\": true, \"admobEnabled\": false,"
                + " \"randomAdGate\": true, \"bannerEnabled\": false, \"admobBanner\": true}}}").getBytes(StandardCharsets.UTF_8));
        cloud.deleteOnExit();
        System.setProperty("cloud.json.file", cloud.getPath());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be put back after the offline launch.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the splash keeps the default model, even though the file exists.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(defaults, app.adModel);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MicroBlockerAdModel model = app.adModel;
        // The five flags read back in the file's order give "true false true false true", so each
        // field holds its own value from the JSON.
        assertEquals("true false true false true", model.adsEnabled + " " + model.admobEnabled + " "
                + model.randomAdGate + " " + model.bannerEnabled + " " + model.admobBanner);
    }
}
