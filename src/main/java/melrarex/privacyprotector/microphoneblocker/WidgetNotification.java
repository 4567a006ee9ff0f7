/*
 * Runs as a sticky foreground service that holds the microphone or camera blocking state, a
 * persistent notification drawn as a control widget, and the privacy-scan notifications. onCreate
 * wires everything in a required order: storage and Protection, the widget, mode detection,
 * AppChecker, auto-protection, the Recorder, and then the receivers. Foreground-app changes
 * reported by AppChecker decide whether blocking is released or re-applied, and each decision is
 * posted and logged to Statistics. Widget buttons and notification actions come back as
 * app-internal broadcasts, and a weakly held StartActivity is refreshed whenever the state
 * changes.
 */
package melrarex.privacyprotector.microphoneblocker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import melrarex.privacyprotector.microphoneblocker.activity.ActivityConsole;
import melrarex.privacyprotector.microphoneblocker.activity.ActivityPrivacyScan;
import melrarex.privacyprotector.microphoneblocker.activity.ActivityWhitelist;
import melrarex.privacyprotector.microphoneblocker.activity.Settings;
import melrarex.privacyprotector.microphoneblocker.activity.StartActivity;
import melrarex.privacyprotector.microphoneblocker.appchecker.AppChecker;
import melrarex.privacyprotector.microphoneblocker.privacyScan.BroadcastListener;
import melrarex.privacyprotector.microphoneblocker.privacyScan.Listener;
import melrarex.privacyprotector.microphoneblocker.privacyScan.PrivacyScan;
import melrarex.privacyprotector.microphoneblocker.privacyScan.scan.Scan;
import melrarex.privacyprotector.microphoneblocker.privacyScan.spyware.Spyware;
import melrarex.privacyprotector.microphoneblocker.protection.AutoProtection;
import melrarex.privacyprotector.microphoneblocker.protection.Protection;
import melrarex.privacyprotector.microphoneblocker.protection.Recorder;
import melrarex.privacyprotector.microphoneblocker.utility.SingletonApplication;
import melrarex.privacyprotector.microphoneblocker.utility.Statistics;
import melrarex.privacyprotector.microphoneblocker.utility.ThisAppCompatActivity;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;
import melrarex.privacyprotector.microphoneblocker.utility.object.Notification;
import melrarex.privacyprotector.microphoneblocker.widget.HomeScreenWidget;

public class WidgetNotification extends Service {
    public TinyDB tinyDb;
    /**
     * Outcome of the most recent whitelist toggle: true when the package was added, false when it
     * was removed. The toast posted afterwards reads it.
     */
    public boolean lastWhitelistAdded;
    /**
     * Filled only in camera mode when the default camera app is whitelisted; otherwise it is
     * empty, so the launcher check in the change listener never matches.
     */
    public List<String> launcherPackages = new ArrayList<>();
    public BroadcastReceiver whitelistReceiver;
    public NotificationManager notificationManager;
    public Protection protection;
    public Recorder recorder;
    public AutoProtection autoProtection;
    public AppChecker appChecker;
    public BroadcastReceiver userReceiver;
    public BroadcastReceiver ignoreReceiver;
    public BroadcastReceiver protectionToggleReceiver;
    public BroadcastReceiver screenReceiver;
    public BroadcastListener broadcastListener;
    public BroadcastReceiver scanCancelReceiver;
    public BroadcastReceiver scanTriggerReceiver;
    /**
     * Set by setActivity and set to null in onUnbind, which is why every use of it is wrapped in a
     * try that swallows the exception.
     */
    public WeakReference<StartActivity> activityRef;
    /**
     * Packages listed here never get a per-app privacy-scan notification; see
     * showPrivacyScanNotification.
     */
    public ArrayList<String> excludedPackages = new ArrayList<String>(Arrays.asList("com.device.faceunlock",
    "com.android.systemui", ThisAppCompatActivity.basePackageName));
    /**
     * Selects camera blocking through Protection instead of microphone blocking through Recorder;
     * while it is true, recorder is never created and stays null.
     */
    public boolean cameraMode = false;
    public boolean darkWidget = false;
    /**
     * Shared with ScanTriggerReceiver, which sets it; showLiveScanResult or the receiver's early
     * exits clear it.
     */
    public boolean scanRunning = false;
    /**
     * Updated by the screen receiver and read by the auto-protection restart to decide whether the
     * microphone may be taken again.
     */
    public boolean screenOff = false;
    public final IBinder binder = new WidgetService();

    public class WidgetService extends Binder {
        /**
         * A bound client takes the service from here and then calls setActivity to receive
         * protection-state updates.
         */
        public WidgetNotification getService() {
            return WidgetNotification.this;
        }
    }

    public SingletonApplication getApp() {
        return SingletonApplication.getInstance();
    }

    public Context getContext() {
        return this;
    }

    /**
     * Only in microphone mode does this reflect the recorder's in-call state; in camera mode it is
     * always false, so calls never release the camera.
     */
    public boolean isRecording() {
        return !cameraMode && recorder.isInCall();
    }

    /**
     * Used to pick which newly installed apps are scanned and which apps get per-app
     * notifications.
     */
    public String getMainPermission() {
        return cameraMode ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then rebuilds all state.
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After unbinding, later refreshUi calls meet a null reference, and their try blocks
        // absorb the exception.
        activityRef = null;
        return super.onUnbind(intent);
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        super.onCreate();

        // DB setup
        tinyDb = new TinyDB(this);
        // Protection must exist before updateWidget, which reads isProtectionActive to choose the
        // icons.
        protection = new Protection(this);
        LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        darkWidget = Utility.isDarkMode(this);
        // Non-silent, so this calls startForeground with the widget notification under id 40.
        updateWidget(false);
        registerToggleReceiver();

        cameraMode = ThisAppCompatActivity.isCameraGuardApp(this);
        updateLauncherPackages();
        initAppChecker();
        // Must run before initRecorder, because enableProtection and its callers use
        // autoProtection through pauseAutoProtection.
        initAutoProtection();
        initRecorder();

        // Created before registerPackageListener, which registers through it, and unregistered in
        // onDestroy.
        broadcastListener = new BroadcastListener(this);
        registerScreenReceiver();
        registerPackageListener();
        registerScanReceivers();
        registerWhitelistReceivers();

        ActivityPrivacyScan.scheduleScan(this);
    }

    public final void initAutoProtection() {
        autoProtection = new AutoProtection();
        autoProtection.setListener(new AutoProtection.Listener() {
            @Override
            public void onRestart() {
                // When a timed unlock runs out, protection is re-applied unless the microphone
                // mode has the screen off; in that case only the stored flag under the settings
                // disabled key is set to true.
                if (cameraMode || !screenOff) enableProtection(false);
                else tinyDb.putBoolean(Settings.getDisabledKey(getContext()), true);
            }
        });
    }

    public final void initRecorder() {
        if (!cameraMode) {
            // The recorder exists only in microphone mode; camera mode goes through Protection
            // alone.
            recorder = new Recorder(this);
        }
        // Re-applies the stored state after a restart. Both branches run non-silently and so
        // refresh the widget, the home-screen widget and, if one is bound, the activity.
        if (protection.isProtectionActive()) {
            enableProtection(false);
        } else disableProtection(false);
    }

    public final void initAppChecker() {
        appChecker = new AppChecker(this);
        updateLauncherPackages();
        startAppChecking();
    }

    public void updateLauncherPackages() {
        // Launcher packages are tracked only when camera mode is on and the default camera app is
        // whitelisted; clearing the list in every other case turns the launcher exemption off.
        if (cameraMode && ActivityWhitelist.isWhitelisted(getContext(), Utility.getDefaultCameraPackage(getContext()))) {
            launcherPackages = Utility.getLauncherPackages(getContext());
        } else {
            launcherPackages.clear();
        }
    }

    public final void registerToggleReceiver() {
        protectionToggleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean silent = intent.getBooleanExtra("silent", false);
                // A silent release keeps the stored flag, so a silent toggle asks the recorder
                // whether the microphone is still held (Settings' change of protection mode).
                if (protection.isProtectionActive() && (!silent || recorder.isRecording())) toggleAutoProtection(silent);
                else enableProtection(silent);
            }
        };
        // The widget's protection button sends this action; see updateWidget.
        registerAppReceiver(protectionToggleReceiver, new IntentFilter(Utility.IntentFilter.getToggleAction(this)));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from
            // this app, which still includes its own notification and widget PendingIntents.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below Android 13 the app's own signature permission keeps other apps' broadcasts out.
            registerReceiver(receiver, filter, "melrarex.privacyprotector.microphoneblocker.permission.INTERNAL_BROADCAST", null);
        }
    }

    public final void registerScreenReceiver() {
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // Turning the screen off stops app checking, and in microphone mode releases
                    // the microphone temporarily without a UI refresh; camera blocking stays in
                    // place.
                    screenOff = true;
                    pauseAppChecker();
                    if (!cameraMode) {
                        disableProtection(true);
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    screenOff = false;
                    // Checking restarts with fresh listeners and the delay read again, and the
                    // widget is re-posted through startForeground.
                    startAppChecking();
                    updateWidget(false);
                } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    updateLauncherPackages();
                }
            }
        };
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        // These are system broadcasts, so this receiver is registered without the app-internal
        // permission or the not-exported flag.
        registerReceiver(screenReceiver, screenFilter);
    }

    public final void registerPackageListener() {
        broadcastListener.registerPackageListener(new Listener.PackageChanged() {
            @Override
            public void onPackageAdded(final String packageName) {
                // The cached app list is dropped so it no longer holds the package set from before
                // the change.
                ActivityWhitelist.appCache = null;
                // Only apps that declare the current mode's permission, camera or audio recording,
                // trigger a new-app alert.
                if (new Utility.AppPermission(getContext(), packageName).isPermissionDeclared(getMainPermission())) {
                    ThisAppCompatActivity.runPrivacyScan(getContext(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!ThisAppCompatActivity.isLicenseValid(getContext()) || !Settings.isPrivacyScanEnabled(getContext()))
                                return;

                            String appLabel = Utility.getAppLabel(getContext(), packageName);
                            NotificationCompat.Builder builder = createNotificationBuilder(getContext(), " DD", "Privacy Scan", Notification.Priority.MAX);
                            builder.setContentTitle(String.format(getString(R.string.new_app_detected), appLabel));
                            builder.setContentText("Privacy Scan");
                            builder.setColor(ContextCompat.getColor(getContext(), R.color.orangeNotification));
                            builder.setContentIntent(createActivityIntent(getContext(), StartActivity.class, true));
                            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            // vibrate and lights
                            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
                            builder.setGroup("privacy_scan");
                            builder.setGroupSummary(true);
                            if (Settings.isNotificationEnabled(getContext())) {
                                // The current time cast to int serves as the id, so each new-app
                                // alert gets its own notification and does not replace earlier
                                // ones.
                                notificationManager.notify((int) System.currentTimeMillis(), builder.build());
                            }
                            Statistics.Statistic stat = Statistics.getStatisticForDate(getContext(), new Date());
                            // The access counts as allowed only when protection is off at install
                            // time; while it is on, a launch is recorded and the app is listed as
                            // blocked.
                            Statistics.recordAccess(getContext(), packageName, !protection.isProtectionActive());
                            if (protection.isProtectionActive()) {
                                Statistics.recordLaunch(getContext());
                                stat.blockedApps.add(0, packageName);
                            } else {
                                stat.allowedApps.add(0, packageName);
                            }
                            // Entries are inserted at index 0, so each statistics list keeps the
                            // newest entry first; updateStatistic below stores the changed day.
                            stat.notifications.add(0, new Statistics.Notification(Statistics.Notification.Type.privacyScan, "Privacy Scan", getString(R.string.new_app) + " " + appLabel + "."));
                            stat.detectedApps.add(0, packageName);
                            stat.logfiles.add(0, new Statistics.Logfile(getString(R.string.new_app) + " " + appLabel));
                            Statistics.updateStatistic(getContext(), stat);
                        }
                    });
                }
            }

            @Override
            public void onPackageRemoved(String packageName) {
                ActivityWhitelist.appCache = null;
                // An uninstalled package is removed from the live threat list, so it no longer
                // turns scan results red.
                getApp().removeThreat(packageName);
            }

            @Override
            public void onSpywareInstalled(final Spyware threat) {
                // Apps that are not on the spyware list return before runningFlag is set.
                if (!threat.isOnSpywareList()) {
                    return;
                }
                // runningFlag is set even when the feature is disabled or unsupported and no
                // threat is added.
                PrivacyScan.getInstance().runningFlag = true;
                if (ThisAppCompatActivity.isFeatureEnabled(getContext()) && Settings.isFeatureSupported(getContext())) {
                    getApp().addThreat(threat);
                    NotificationCompat.Builder builder = createNotificationBuilder(getContext(), " DD Live", "Privacy Scan Live", Notification.Priority.MAX);
                    builder.setContentTitle(getString(R.string.privacyScanLive_spiesDetected));
                    builder.setContentText(getString(R.string.press_to_view));
                    builder.setColor(ContextCompat.getColor(getContext(), R.color.redNotification));
                    builder.setContentIntent(createActivityIntent(getContext(), StartActivity.class, false));
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    // vibrate and lights
                    builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
                    builder.setGroup("privacy_scan_live");
                    builder.setGroupSummary(true);
                    if (Settings.isNotificationEnabled(getContext())) {
                        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
                    }
                }
            }
        });
    }

    public final void registerScanReceivers() {
        scanTriggerReceiver = new ScanTriggerReceiver(this);
        // The widget's scan button sends this action; ScanTriggerReceiver runs or defers the scan.
        registerAppReceiver(scanTriggerReceiver, new IntentFilter(Utility.IntentFilter.getScanAction(this)));
        scanCancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Scan.cancelScan();
            }
        };
        registerAppReceiver(scanCancelReceiver, new IntentFilter(Utility.IntentFilter.getScanCancelAction(this)));
    }

    public final void registerWhitelistReceivers() {
        ignoreReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // package-id is the package name's hash code, the same id
                // showPrivacyScanNotification posted under, so this removes that exact
                // notification.
                notificationManager.cancel(intent.getIntExtra("package-id", 0));
                Statistics.addIgnoredApp(context, intent.getStringExtra("package-name"));
            }
        };
        whitelistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                lastWhitelistAdded = false;
                notificationManager.cancel(intent.getIntExtra("package-id", 0));
                String packageName = intent.getStringExtra("package-name");
                final String label = intent.getStringExtra("package-label");
                ArrayList<String> allowedApps = tinyDb.getStringList("whitelisted_apps");
                // The list toggles: for example, if "a" is already whitelisted, remove succeeds
                // and the toast says removed; otherwise add returns true and the toast says added.
                if (!allowedApps.remove(packageName)) {
                    lastWhitelistAdded = allowedApps.add(packageName);
                }
                tinyDb.putStringList("whitelisted_apps", allowedApps);
                new Handler(Looper.getMainLooper()).post(new Runnable() { // post on main thread
                    @Override
                    public void run() {
                        // Joins two formatted strings, both using the app label.
                        String msg = String.format(Locale.getDefault(), getString(lastWhitelistAdded ? R.string.whitelist_toast_added : R.string.whitelist_toast_removed), label) + ". " + String.format(Locale.getDefault(), getString(R.string.notification_action_whitelistRestart), label);
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };

        registerAppReceiver(ignoreReceiver, new IntentFilter(Utility.IntentFilter.getIgnoreAction(this)));
        registerAppReceiver(whitelistReceiver, new IntentFilter(Utility.IntentFilter.getWhitelistAction(this)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops listening and checking, then releases protection non-temporarily, which also
        // refreshes the UI, before the receivers are unregistered.
        broadcastListener.unregisterAll();

        appChecker.stop();
        disableProtection(false);
        // userReceiver is never assigned in this class, hence the null check; every other receiver
        // was registered in onCreate.
        if (userReceiver != null) unregisterReceiver(userReceiver);
        unregisterReceiver(protectionToggleReceiver);
        unregisterReceiver(screenReceiver);
        unregisterReceiver(ignoreReceiver);
        unregisterReceiver(whitelistReceiver);
        unregisterReceiver(scanTriggerReceiver);
        unregisterReceiver(scanCancelReceiver);
    }

    @SuppressLint("WrongConstant")
    public static boolean showPolicyReminder(Context context) {
        try {
            // No reminder is shown once the policy is accepted, or while the feature or the live
            // scan is off.
            if (new TinyDB(context).getBoolean("policy_accepted", false) || !ThisAppCompatActivity.isFeatureEnabled(context) || !Settings.isPrivacyScanLive(context)) {
                return false;
            }
            // Live scanning is switched off until the policies are accepted; the reminder then
            // points the user to StartActivity.
            new TinyDB(context).putBoolean("enable_privacyScan_live", false);
            NotificationCompat.Builder builder = createNotificationBuilder(context, "other", "Other", Notification.Priority.DEFAULT);
            builder.setContentIntent(createActivityIntent(context, StartActivity.class, true));
            builder.setSmallIcon(R.drawable.vector_warning);
            builder.setContentTitle("Privacy Scan Live");
            builder.setColor(ContextCompat.getColor(context, R.color.accentRed));
            builder.setContentText(context.getString(R.string.enable_policies));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(3034, builder.build());
        } catch (Exception e) {
            // Any failure while reading settings or posting counts as no reminder shown.
            return false;
        }
        return true;
    }

    public static void showAlertNotification(Context context, String text) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = createNotificationBuilder(context, "other", "Other", Notification.Priority.HIGH);
        builder.setSmallIcon(R.drawable.vector_warning);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(text);
        builder.setColor(ContextCompat.getColor(context, R.color.redNotification));
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(createActivityIntent(context, StartActivity.class, true));
        // The fixed id 60 makes each alert replace the previous one.
        notificationManager.notify(60, builder.build());
    }

    public static NotificationCompat.Builder createNotificationBuilder(Context context, String id, String channelName, Notification.Priority priority) {
        // The channel id is the package name followed by the given suffix, for example the package
        // name plus " Widget" for the widget channel.
        String channelId = context.getPackageName() + id;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? R.drawable.vector_logo_star : R.mipmap.ic_logo_star);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setWhen(System.currentTimeMillis());
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        // Before Android O the builder's priority applies; from O on, the channel's importance
        // does. Re-creating an existing channel does not change its importance, so the first
        // creation of a channel id fixes it.
        builder.setPriority(priority.getBelow24());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+
            int importance = priority.getAboveAnd24();
            NotificationChannel channel = new NotificationChannel(context.getPackageName() + id, channelName, importance);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            builder.setChannelId(context.getPackageName() + id);
        }
        return builder;
    }

    @SuppressLint("WrongConstant")
    public static PendingIntent createActivityIntent(Context context, Class<?> cls, boolean existingOnly) {
        // Existing-only intents use request code 1 with FLAG_UPDATE_CURRENT, and the others use
        // code 0 with no flags, so each class can hold two separate PendingIntents; the
        // "notification" extra carries the same boolean.
        return PendingIntent.getActivity(context, existingOnly ? 1 : 0, new Intent(context, cls).putExtra("notification", existingOnly), existingOnly ? PendingIntent.FLAG_UPDATE_CURRENT : 0);
    }

    @SuppressLint("WrongConstant")
    public void showPrivacyScanNotification(String packageName, boolean accessAllowed) {
        // Nothing is posted or logged for disabled scans, excluded packages, a locked keyguard, an
        // app not accessed recently, or one without the mode's permission granted.
        if (!Settings.isPrivacyScanEnabled(this) || excludedPackages.contains(packageName) || Utility.isKeyguardLocked(this) || !Statistics.isRecentlyAccessed(this, packageName) || !new Utility.AppPermission(this, packageName).isPermissionGranted(getMainPermission())) {
            return;
        }
        // In microphone mode the default dialer always counts as allowed, whatever was passed in.
        if (!cameraMode && packageName.equals(Utility.getDefaultDialerPackage(this))) {
            accessAllowed = true;
        }
        final boolean isPremium = ThisAppCompatActivity.isLicenseValid(this);
        // Without a valid license only system packages are reported; premium reports every app and
        // adds the action buttons.
        if (!Utility.isSystemPackage(this, packageName) && !isPremium) return;
        String text;
        final String appLabel = Utility.getAppLabel(this, packageName);
        NotificationCompat.Builder builder = createNotificationBuilder(this, " DD", "Privacy Scan", Notification.Priority.DEFAULT);
        builder.setContentTitle("Privacy Scan");
        if (!accessAllowed) {
            text = getString(R.string.privacyScanStd_blockerFor) + " " + appLabel;
        } else {
            text = appLabel + " " + getString(R.string.privacyScanStd_accessCamera);
        }
        builder.setContentText(text + ".");
        builder.setContentIntent(createActivityIntent(this, StartActivity.class, false));
        builder.setGroup("privacy_scan");
        builder.setGroupSummary(true);

        // The hash code is both the notification id and the PendingIntent request code, so a
        // repeated event for the same app replaces that app's notification.
        final int packageId = packageName.hashCode();
        if (isPremium) {
            Intent ignoreIntent = new Intent(Utility.IntentFilter.getIgnoreAction(this));
            Intent whitelistIntent = new Intent(Utility.IntentFilter.getWhitelistAction(this));
            Bundle whitelistPack = new Bundle();
            whitelistPack.putInt("package-id", packageId);
            whitelistPack.putString("package-name", packageName);
            whitelistPack.putString("package-label", appLabel);
            whitelistPack.putBoolean("notification", true);
            ignoreIntent.putExtras(whitelistPack);
            whitelistIntent.putExtras(whitelistPack);
            // Both PendingIntents share a request code but carry different actions, so they stay
            // distinct; FLAG_UPDATE_CURRENT refreshes their extras each time.
            PendingIntent ignorePendingIntent = PendingIntent.getBroadcast(this, packageId, ignoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent whitelistPendingIntent = PendingIntent.getBroadcast(this, packageId, whitelistIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            boolean isWhitelisted = ActivityWhitelist.isWhitelisted(getContext(), packageName);
            // The button label shows whether tapping will add or remove the app; whitelistReceiver
            // performs the toggle.
            builder.addAction(new NotificationCompat.Action(0, getString(isWhitelisted ? R.string.remove_from_whitelist : R.string.notification_action_whitelist), whitelistPendingIntent));
            builder.addAction(new NotificationCompat.Action(0, getString(R.string.notification_action_ignoreAlways), ignorePendingIntent));
        }
        // The notification depends on the setting, but the access and statistics below are
        // recorded either way.
        if (Settings.isNotificationEnabled(this)) {
            notificationManager.notify(packageId, builder.build());
        }
        Statistics.recordAccess(this, packageName, accessAllowed);

        // add statistic entry
        Statistics.Statistic stat = Statistics.getStatisticForDate(this, new Date());
        // These texts repeat the notification text, with the trailing period only in the
        // notification entry.
        stat.notifications.add(0, new Statistics.Notification(Statistics.Notification.Type.privacyScan, "Privacy Scan", !accessAllowed ? getString(R.string.privacyScanStd_blockerFor) + " " + appLabel + "." : appLabel + " " + getString(R.string.privacyScanStd_accessCamera) + "."));
        stat.logfiles.add(0, new Statistics.Logfile(!accessAllowed ? getString(R.string.privacyScanStd_blockerFor) + " " + appLabel : appLabel + " " + getString(R.string.privacyScanStd_accessCamera)));

        if (accessAllowed) {
            stat.allowedApps.add(0, packageName);
        } else {
            Statistics.recordLaunch(this);
            stat.blockedApps.add(0, packageName);
        }
        Statistics.updateStatistic(this, stat);
    }

    public void updateDarkTheme() {
        boolean isDarkMode = Utility.isDarkMode(this);
        // AppChecker calls this on every detection, so the widget is rebuilt only when the theme
        // has actually changed.
        if (darkWidget != isDarkMode) {
            darkWidget = isDarkMode;
            updateWidget(false);
        }
    }

    public void updateWidget(boolean silent) {
        RemoteViews widgetView = new RemoteViews(getPackageName(), darkWidget ? R.layout.widget_notification_dark : R.layout.widget_notification_light);
        // The icon depends on both mode and state: a camera or microphone icon, active or
        // inactive.
        widgetView.setImageViewResource(R.id.widgetProtectionIcon, cameraMode ? (protection.isProtectionActive() ? R.mipmap.ic_cam_active : R.mipmap.ic_cam_inactive) : (protection.isProtectionActive() ? R.mipmap.ic_mic_active : R.mipmap.ic_mic_inactive));
        // Both widget broadcasts use request code 0 but different actions, so they are separate
        // PendingIntents.
        widgetView.setOnClickPendingIntent(R.id.widgetProtection, PendingIntent.getBroadcast(this, 0, new Intent(Utility.IntentFilter.getToggleAction(this)), 0));
        widgetView.setOnClickPendingIntent(R.id.widgetScan, PendingIntent.getBroadcast(this, 0, new Intent(Utility.IntentFilter.getScanAction(this)), 0));
        widgetView.setOnClickPendingIntent(R.id.widgetStatistics, createActivityIntent(this, ActivityConsole.class, true));
        widgetView.setOnClickPendingIntent(R.id.widgetIcon, createActivityIntent(this, StartActivity.class, true));

        NotificationCompat.Builder builder = createNotificationBuilder(this, " Widget", "Widget", Notification.Priority.DEFAULT);
        builder.setSmallIcon(protection.isProtectionActive() ? R.mipmap.ic_widget : R.mipmap.ic_widget_disabled);
        builder.setOngoing(true);
        builder.setShowWhen(false);
        builder.setGroup("Widget");
        builder.setGroupSummary(false);
        builder.setCustomContentView(widgetView);
        // Both paths use id 40: silent updates re-post through the notification manager, and the
        // non-silent path re-enters the foreground state.
        if (silent) notificationManager.notify(40, builder.build());
        else startForeground(40, builder.build());
    }

    public void startAppChecking() {
        // This may run again on every screen-on, and each call replaces both listeners and the
        // interval.
        int delay = getScanDelay();
        appChecker.setInterval(delay);
        appChecker.setListener(new AppChecker.Listener() {
            @Override
            public void onAppDetected(String packageName) {
                updateDarkTheme();
            }
        });
        appChecker.setChangeListener(new AppChecker.Listener() {
            @Override
            public void onAppDetected(final String packageName) {
                // In camera mode, a launcher counts as exempt only while the list is filled; see
                // updateLauncherPackages.
                final boolean isDefaultLauncher = cameraMode && launcherPackages.contains(packageName);
                if (ActivityWhitelist.isWhitelisted(getContext(), packageName) || isDefaultLauncher || isRecording()) {
                    // The release is temporary and keeps the stored active flag, so the next
                    // non-exempt app finds protection still active and re-applies it.
                    if (protection.isProtectionActive()) {
                        disableProtection(true);
                    }
                    showPrivacyScanNotification(packageName, true);
                } else {
                    if (protection.isProtectionActive()) {
                        // Re-applied silently; when the attempt settles, nowRecording true means
                        // the block holds, so the access is reported as not allowed.
                        enableProtectionWithCallback(true, new Recorder.Listener() {
                            @Override
                            public void onRecordingChanged(boolean nowRecording) {
                                showPrivacyScanNotification(packageName, !nowRecording);
                            }
                        });
                    }
                }
            }
        });
        appChecker.start();
    }

    public final int getScanDelay() {
        // A stored "delay" value wins; without one it is 800 while the whitelist is empty and 50
        // otherwise.
        return tinyDb.getInt("delay", ActivityWhitelist.isWhitelistEmpty(this) ? 800 : 50);
    }

    public void pauseAppChecker() {
        appChecker.stop();
    }

    public void enableProtection(boolean silent) {
        enableProtectionWithCallback(silent, null);
    }

    public void enableProtectionWithCallback(boolean silent, final Recorder.Listener callback) {
        // A pending timed restart is cancelled first, so it cannot fire again after this explicit
        // enable.
        pauseAutoProtection();
        if (cameraMode) {
            // Camera mode answers synchronously, and its result goes to the UI and the callback as
            // the disabled flag.
            boolean disabled = protection.applyCameraDisabled(true, silent);
            if (!silent) refreshUi(disabled);
            if (null != callback) callback.onRecordingChanged(disabled);
        } else {
            // In microphone mode the outcome comes back asynchronously through the recorder
            // listener.
            recorder.startRecording(new Recorder.Listener() {
                @Override
                public void onRecordingChanged(boolean disabled) {
                    if (!silent) refreshUi(disabled);
                    if (null != callback) callback.onRecordingChanged(disabled);
                }
            });
        }
    }

    public void refreshUi(boolean disabled) {
        updateWidget(true);
        try {
            // With no bound activity, activityRef is null and the exception is swallowed; the
            // home-screen widget below is still updated.
            if (null != activityRef.get())
                activityRef.get().updateProtectionState(disabled, true);
        } catch (Exception e) {

        }
        HomeScreenWidget.updateWidget(this, disabled);
    }

    public void disableProtection(boolean temporarily) {
        if (cameraMode) {
            // The temporarily flag is passed on unchanged, and only a non-temporary release
            // refreshes the UI.
            protection.applyCameraDisabled(false, temporarily);
        } else {
            recorder.stopRecording(temporarily);
        }
        if (!temporarily) refreshUi(false); // immediately reflect status change in GUI
    }

    public void pauseAutoProtection() {
        autoProtection.cancelRestart();
    }

    public void toggleAutoProtection(boolean silent) {
        pauseAutoProtection();
        disableProtection(silent);
        // The lock time is in milliseconds, as the toast's conversion shows; -1 disables the timed
        // restart.
        int locktime = tinyDb.getInt("savekey_autotoggletime", Settings.AUTO_TOGGLE_TIMES[1]);
        // Both a lock time other than -1 and a valid license are needed for the automatic restart;
        // otherwise protection stays off.
        if (locktime != -1 && ThisAppCompatActivity.isLicenseValid(getContext())) {
            autoProtection.scheduleRestart(locktime);
            if (silent) return;
            // For example, a lock time of 300000 converts to 5 and shows as "5 min".
            Toast.makeText(getContext(), String.format(Locale.getDefault(), getString(R.string.autoProtection_unlockedFor), TimeUnit.MILLISECONDS.toMinutes(locktime) + " min"), Toast.LENGTH_SHORT).show();
        } else {
            if (silent) return;
            Toast.makeText(getContext(), getString(R.string.main_device_unprotected), Toast.LENGTH_SHORT).show();
        }
    }

    public void setActivity(StartActivity startActivity) {
        // Held weakly, so the service never keeps a finished activity alive.
        activityRef = new WeakReference<StartActivity>(startActivity);
    }

    @SuppressLint("WrongConstant")
    public void showLiveScanResult(boolean notify, boolean showDetails) {
        // Removes the progress notification, which used the same id 50.
        notificationManager.cancel(50);
        NotificationCompat.Builder builder = createNotificationBuilder(this, " Deep Live Scan", "Privacy Scan Live", showDetails ? Notification.Priority.MAX : Notification.Priority.LOW);
        builder.setContentIntent(createActivityIntent(this, StartActivity.class, false));
        builder.setContentTitle(getString(showDetails ? R.string.privacyScanLive_spiesDetected : R.string.privacyScanLive_name));
        builder.setContentText(getString(showDetails ? R.string.press_to_view : R.string.device_safe));
        builder.setColor(ContextCompat.getColor(getContext(), showDetails ? R.color.redNotification : R.color.greenNotification));
        builder.setOngoing(false);
        Intent resultIntent = new Intent(this, StartActivity.class);
        resultIntent.putExtra("show-details", showDetails);
        // This replaces the content intent set above: request code 50 with FLAG_UPDATE_CURRENT so
        // that the show-details extra is refreshed.
        builder.setContentIntent(PendingIntent.getActivity(this, 50, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (notify && Settings.isNotificationEnabled(this)) {
            notificationManager.notify(50, builder.build());
        }
        // Only a result with threats adds log and notification entries to today's statistics.
        if (showDetails) {
            Statistics.Statistic stat = Statistics.getStatisticForDate(this, new Date());
            stat.logfiles.add(0, new Statistics.Logfile(getString(R.string.privacyScanLive_spiesDetected)));
            stat.notifications.add(0, new Statistics.Notification(Statistics.Notification.Type.privacyScan, "Privacy Scan Live", getString(R.string.privacyScanLive_spiesDetected)));
            Statistics.updateStatistic(this, stat);
        }
        // Clearing the flag here ends the single-scan guard that ScanTriggerReceiver set.
        scanRunning = false;
    }
}
