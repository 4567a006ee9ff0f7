/*
 * Keeps two stored switches, "enable_privacyScan" and "enable_privacyScan_live", and the alarm
 * that runs the daily background scan. Each switch's click handler first checks a precondition; if
 * it is not met, the handler turns the switch back off and opens the screen that grants it, and
 * otherwise saves the new state. onResume then re-reads both settings, so the switches show what
 * is stored after returning from those screens. scheduleScan is static so that code outside this
 * screen can schedule the next day's scan as well.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.utility.ThisAppCompatActivity;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

/**
 * Privacy Scan settings: the app-access notices and the daily Privacy Scan Live scan.
 */
public class ActivityPrivacyScan extends ThisAppCompatActivity {
    /**
     * The switches are set in onCreate, and onResume uses them, so they must exist before the
     * first resume.
     */
    public SwitchCompat privacyScanSwitch, privacyScanLiveSwitch;

    /**
     * While Privacy Scan Live is on, one alarm a day ahead sends the background scan; each
     * finished scan calls this again. Otherwise the alarm is cancelled. Request code 1 keeps this
     * PendingIntent apart from the widget's scan button, which uses 0 for the same action.
     */
    public static void scheduleScan(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The "check-background" extra tells the scan receiver that this scan came from the alarm
        // and not from a button.
        Intent scanIntent = new Intent(Utility.IntentFilter.getScanAction(context)).putExtra("check-background", true);
        // The same request code and the same intent action give back the same PendingIntent, so
        // cancel() below removes the alarm that set() created. FLAG_UPDATE_CURRENT replaces the
        // extras of an existing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, scanIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Settings.isPrivacyScanLive(context)) {
            // set() schedules a single alarm, not a repeating one, 24 hours from now; the system
            // may deliver it later than that, because set() is not exact.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_scan);
        Utility.ToolbarHelper.setupToolbar(this, getString(R.string.privacyScanStd_name));

        privacyScanSwitch = findViewById(R.id.switchPrivacyScan);
        privacyScanLiveSwitch = findViewById(R.id.switchPrivacyScanLive);

        // The notices need usage access to see which app is in front; without it the switch
        // stays off and the system screen that grants it opens.
        privacyScanSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (privacyScanSwitch.isChecked() && !Utility.AppPermission.hasUsageStatsAccess(getApplicationContext())) {
                    // Turning the switch back off saves nothing, so after usage access is granted
                    // the user must switch it on again, and onResume shows it off until then.
                    privacyScanSwitch.setChecked(false);
                    startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
                } else {
                    db.putBoolean("enable_privacyScan", privacyScanSwitch.isChecked());
                }
            }
        });

        // Live scanning needs the policy consent first.
        privacyScanLiveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (privacyScanLiveSwitch.isChecked() && !db.getBoolean("policy_accepted", false)) {
                    privacyScanLiveSwitch.setChecked(false);
                    startActivity(new Intent(ActivityPrivacyScan.this, PrivacyPolicyActivity.class));
                } else {
                    // The setting is saved before scheduleScan runs, because scheduleScan reads it
                    // to decide between setting and cancelling the alarm.
                    db.putBoolean("enable_privacyScan_live", privacyScanLiveSwitch.isChecked());
                    scheduleScan(ActivityPrivacyScan.this);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both switches are read from storage here and not in onCreate, so changes made on the
        // screens opened above, or elsewhere, show when the user returns.
        privacyScanSwitch.setChecked(Settings.isPrivacyScanEnabled(this));
        privacyScanLiveSwitch.setChecked(Settings.isPrivacyScanLive(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
