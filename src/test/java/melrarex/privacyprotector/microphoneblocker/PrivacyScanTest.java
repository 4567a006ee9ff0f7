/*
 * Checks the Privacy Scan screen's two switches. With usage access and consent, the scan switch
 * stores its setting, and the Live switch stores its own and sets a repeating alarm a day ahead
 * that sends the scan broadcast; turning Live off cancels it. Without usage access the scan switch
 * springs back and opens the usage-access settings. Without consent the Live switch springs back,
 * opens the policy screen and sets no alarm.
 */
package melrarex.privacyprotector.microphoneblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import melrarex.privacyprotector.microphoneblocker.activity.ActivityPrivacyScan;
import melrarex.privacyprotector.microphoneblocker.activity.PrivacyPolicyActivity;
import melrarex.privacyprotector.microphoneblocker.activity.Settings;

/** Job 7: the Privacy Scan screen's switches and the daily scan alarm. */
public class PrivacyScanTest extends AppTest {

    final Context app = RuntimeEnvironment.getApplication();
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    void setUsageAccess(int mode) {
        // Sets the usage-stats app op for this app's own uid and package, which is what the screen
        // checks before it allows the scan.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void switchesStoreTheirSettingsAndSetOrCancelTheDailyScan() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Stored ahead of time, so the Live switch does not send the user to the policy screen.
        new TinyDB(app).putBoolean("policy_accepted", true);
        ActivityPrivacyScan screen = Robolectric.buildActivity(ActivityPrivacyScan.class).setup().get();

        screen.privacyScanSwitch.performClick();
        assertTrue(Settings.isPrivacyScanEnabled(app));

        // Taken before the click, so the alarm's time is at least a day after this.
        long now = System.currentTimeMillis();
        screen.privacyScanLiveSwitch.performClick();
        assertTrue(Settings.isPrivacyScanLive(app));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Within 5 s of a day after the click, which allows for the time the click takes.
        assertEquals(now + AlarmManager.INTERVAL_DAY, alarm.triggerAtTime, 5000);
        Intent scan = shadowOf(alarm.operation).getSavedIntent();
        // The alarm's intent carries this package's name plus _privacyScan_scan and the
        // check-background extra set to true.
        assertEquals(app.getPackageName() + "_privacyScan_scan", scan.getAction());
        assertTrue(scan.getBooleanExtra("check-background", false));

        screen.privacyScanLiveSwitch.performClick();
        assertFalse(Settings.isPrivacyScanLive(app));
        // Turning Live off cancels the alarm, so no alarm is left scheduled.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void missingUsageAccessAndConsentAreAskedFor() {
        // A fresh install's state: the user has not chosen (Robolectric's own default is allowed).
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        ActivityPrivacyScan screen = Robolectric.buildActivity(ActivityPrivacyScan.class).setup().get();

        screen.privacyScanSwitch.performClick();
        // The switch goes back to unchecked and nothing is stored, because the user still has to
        // grant access.
        assertFalse(screen.privacyScanSwitch.isChecked());
        assertFalse(Settings.isPrivacyScanEnabled(app));
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        screen.privacyScanLiveSwitch.performClick();
        // Without consent the Live switch also springs back, and the policy screen opens instead.
        assertFalse(screen.privacyScanLiveSwitch.isChecked());
        assertFalse(Settings.isPrivacyScanLive(app));
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // No alarm is set while Live stays off.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
