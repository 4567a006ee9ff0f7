/*
 * Handles the scan broadcast that the widget's scan button sends, and lets only one scan run at a
 * time through the owner's shared scanRunning flag. If the privacy-scan database is still being
 * built, it waits for it and then re-sends the same intent. Otherwise it checks the feature
 * settings, shows a progress notification under id 50 and starts Scan, adding listed spyware to
 * the app's threat list as it is found. On completion it hands off to owner.showLiveScanResult,
 * which posts the result and clears scanRunning.
 */
package melrarex.privacyprotector.microphoneblocker;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import melrarex.privacyprotector.microphoneblocker.activity.ActivityPrivacyScan;
import melrarex.privacyprotector.microphoneblocker.activity.Settings;
import melrarex.privacyprotector.microphoneblocker.activity.StartActivity;
import melrarex.privacyprotector.microphoneblocker.privacyScan.Listener;
import melrarex.privacyprotector.microphoneblocker.privacyScan.PrivacyScan;
import melrarex.privacyprotector.microphoneblocker.privacyScan.scan.Scan;
import melrarex.privacyprotector.microphoneblocker.privacyScan.spyware.Spyware;
import melrarex.privacyprotector.microphoneblocker.utility.ThisAppCompatActivity;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;
import melrarex.privacyprotector.microphoneblocker.utility.object.Notification;

public class ScanTriggerReceiver extends BroadcastReceiver {

    /**
     * The service whose scanRunning flag, notification manager, TinyDB and activity reference this
     * receiver uses; scanRunning is the only guard against overlapping triggers.
     */
    public final WidgetNotification owner;

    public ScanTriggerReceiver(WidgetNotification owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A trigger that arrives while a scan or a database wait is pending is dropped, not
        // queued, so the flag is set before any asynchronous work begins.
        if (owner.scanRunning) return;
        owner.scanRunning = true;
        if (PrivacyScan.getInstance().getDatabase().isDatabaseCreation()) {
            // wait for the database before scanning
            PrivacyScan.getInstance().getDatabase().setListener(new Listener.DatabaseCreateor() {
                @Override
                public void onCreated(boolean success) {
                    // The flag must be cleared before the intent is re-sent, or the check at the
                    // top of onReceive would drop the re-delivered request.
                    owner.scanRunning = false;
                    if (success) {
                        try {
                            owner.activityRef.get();
                        } catch (Exception ignored) {
                        }
                    }
                    // the request that waited now runs (or, after a failure, tries again)
                    owner.sendBroadcast(intent);
                }

                @Override
                public void onProgress(String progress) {
                    try {
                        // activityRef is null after the service is unbound, so get() throws and
                        // the catch absorbs it; a live but collected activity gives null and is
                        // skipped.
                        if (null != owner.activityRef.get()) {
                            owner.activityRef.get().setScanStatus(progress);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } else {
            // With check-background set, no progress notification is posted, and
            // showLiveScanResult gets notify=false, so only the statistics entry remains.
            final boolean checkBackground = intent.getBooleanExtra("check-background", false);
            // A manual scan skips the feature-enabled and feature-supported checks below.
            final boolean manualScan = intent.getBooleanExtra("manual-scan", false);
            ThisAppCompatActivity.runPrivacyScan(context, new View.OnClickListener() {
                @Override
                @SuppressLint("ResourceType")
                public void onClick(View v) {
                    if (!manualScan && (!ThisAppCompatActivity.isFeatureEnabled(context) || !Settings.isFeatureSupported(owner.getContext()))) {
                        // This early exit has to reset the flag itself, because
                        // showLiveScanResult, which normally clears it, never runs on this path.
                        owner.scanRunning = false;
                        return;
                    }
                    final NotificationCompat.Builder builder = WidgetNotification.createNotificationBuilder(owner.getContext(), " DD Live Scan", "Privacy Scan Live Scan", Notification.Priority.LOW);
                    // The cancel action broadcasts the scan-cancel action, which the service's
                    // scanCancelReceiver turns into Scan.cancelScan().
                    builder.addAction(0, owner.getString(android.R.string.cancel), PendingIntent.getBroadcast(owner.getContext(), 0, new Intent(Utility.IntentFilter.getScanCancelAction(context)), 0));
                    builder.setContentText("0%");
                    builder.setContentTitle(owner.getString(R.string.scanning) + "...");
                    // The bar stays indeterminate until the first onProgress call sets a real
                    // value.
                    builder.setProgress(100, 0, true);
                    builder.setOngoing(true);
                    builder.setShowWhen(false);
                    builder.setContentIntent(WidgetNotification.createActivityIntent(owner.getContext(), StartActivity.class, false));
                    builder.setColor(ContextCompat.getColor(owner.getContext(), R.color.greenNotification));
                    // Read once here, so a settings change during the scan does not change whether
                    // progress is shown.
                    final boolean allowNotification = Settings.isNotificationEnabled(context);

                    Scan.startScan(context, new Listener.ScanResult() {
                        @Override
                        public void onComplete(boolean cancelled) {
                            // The first-scan flag is cleared only by a scan that was not
                            // cancelled.
                            if (!cancelled) owner.tinyDb.putBoolean("eprivacyScan_live_first_scan", false);
                            try {
                                owner.activityRef.get();
                            } catch (Exception ignored) {
                            }
                            // The second argument is true when any threat was recorded, which
                            // selects the red "spies detected" result and its statistics entry.
                            owner.showLiveScanResult(!checkBackground, !owner.getApp().hasNoThreats());
                        }

                        @Override
                        public void onSpywareFound(String threatName, final String packageName, Spyware threat) {
                            if (threat != null) {
                                // Only threats on the spyware list are added; hasNoThreats() then
                                // decides the notification colour and the final result.
                                if (threat.isOnSpywareList()) owner.getApp().addThreat(threat);
                            }
                            try {
                                owner.activityRef.get();
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onProgress(String progress) {
                            builder.setContentText(progress + "%");
                            // progress must be an integer string: for example "42" gives the text
                            // "42%" and a bar at 42 of 100.
                            builder.setProgress(100, Integer.valueOf(progress), false);
                            // The colour turns red from the first progress update after any threat
                            // has been added.
                            builder.setColor(ContextCompat.getColor(owner.getContext(), owner.getApp().hasNoThreats() ? R.color.greenNotification : R.color.redNotification));
                            if (!checkBackground && allowNotification) {
                                // Every update reuses id 50, so it replaces the previous one;
                                // showLiveScanResult cancels this id when the scan ends.
                                owner.notificationManager.notify(50, builder.build());
                            }
                            try {
                                if (null != owner.activityRef.get()) owner.activityRef.get().setScanStatus(progress);
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onStart() {
                            if (!checkBackground && allowNotification) {
                                owner.notificationManager.notify(50, builder.build());
                            }
                        }
                    });
                    // The next scheduled scan is set up right after this scan is started, not
                    // after it finishes.
                    ActivityPrivacyScan.scheduleScan(context);
                }
            });
        }
    }
}
