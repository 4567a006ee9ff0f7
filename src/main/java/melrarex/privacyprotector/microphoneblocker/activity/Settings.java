/*
 * Builds a settings screen whose rows mirror and edit preferences kept in a TinyDB store, and also
 * loads and shows banner and interstitial ads. onCreate runs the setup methods, which find the
 * views, seed each switch or seek bar from the stored value, and attach listeners that write
 * changes back, mostly through the inherited db field and often gated on the inherited isLicensed
 * or isMicroGuard flags. The static getters read the same keys with defaults, so other code can
 * query these settings without this activity. onResume refreshes the admin, passcode and
 * ignored-app views and may prepare an interstitial. Ad objects and the cached request live on the
 * application object, so they are shared across activities.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.TinyDB;
import melrarex.privacyprotector.microphoneblocker.protection.Protection;
import melrarex.privacyprotector.microphoneblocker.receiver.BootUpReceiver;
import melrarex.privacyprotector.microphoneblocker.utility.CustomDialog;
import melrarex.privacyprotector.microphoneblocker.utility.SingletonApplication;
import melrarex.privacyprotector.microphoneblocker.utility.Statistics;
import melrarex.privacyprotector.microphoneblocker.utility.ThisAppCompatActivity;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;
import melrarex.privacyprotector.microphoneblocker.utility.admin.Admin;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class Settings extends ThisAppCompatActivity {

    /**
     * Allowed values for the report limit. Seek bar progress is used directly as an index here, so
     * the bar's range must stay within 0..5; index 3 (150) is both the default and the fallback
     * for an unknown stored value.
     */
    public static final Integer[] REPORT_LIMITS = {25, 50, 100, 150, 250, 500};
    /**
     * Allowed values for the auto toggle setting, indexed by seek bar progress the same way as
     * REPORT_LIMITS. Index 1 (300000) is the default and the fallback, and -1 is the value chosen
     * at position 0.
     */
    public static final Integer[] AUTO_TOGGLE_TIMES = {-1, 300000, 600000, 900000, 1800000, 3600000};
    public SwitchCompat adminSwitch;
    public SwitchCompat passcodeSwitch;
    public LinearLayout ignoredAppsEmptyView;
    public RecyclerView ignoredAppsList;
    public AdView adView;
    public com.facebook.ads.AdView facebookBannerAd;
    /**
     * Chooses the interstitial path: 0 tries AdMob first when it is enabled, and an AdMob load
     * failure sets it to 1, after which only the Facebook interstitial is used. A Facebook error
     * puts it back to 0.
     */
    public int interstitialState = 0;
    /**
     * Set in onCreate after the setup methods run; onResume and both interstitial methods
     * dereference it, so they rely on onCreate having run first.
     */
    public SingletonApplication app = null;
    public String LOG_TAG = "SettingsActivity";

    public Context getContext() {
        return this;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The activity is finished before the ad is shown, so closing the ad does not return to
        // this screen.
        finish();
        try {
            // Exceptions from the shared ad state, such as an interstitial that was never created,
            // are caught and printed so that leaving the screen does not crash on them.
            showInterstitialAdIfReady();
        } catch (IllegalStateException | NullPointerException e){
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setting the content view of an activity
        setContentView(R.layout.activity_settings);
        Utility.ToolbarHelper.setupToolbar(this, getString(R.string.sidebar_menu_title_configuration));
        Utility.ScrollHelper.createScrollDecor(this, false);

        // The setup calls must precede onResume, which uses the adminSwitch, passcodeSwitch and
        // ignored-app views that they assign.
        setupNotificationSettings();
        setupSystemAppsSettings();
        setupReserved();

        setupProtectionSettings();

        setupIgnoredApps();


        // Assigned only after the setup methods, whose listeners run later and do not touch it.
        app = (SingletonApplication) getApplication();


        adView = findViewById(R.id.adView);
        RelativeLayout facebookAdContainer = findViewById(R.id.adViewContainer);
        RelativeLayout adLayout = findViewById(R.id.adlayout);
        // A banner is shown only with an active or connecting network and Utility.navigationBarSet
        // true; otherwise the whole ad area is hidden.
        if (isNetworkAvailable() && Utility.navigationBarSet) {
            adLayout.setVisibility(View.VISIBLE);
            if (app.adModel.bannerEnabled) {
                // The AdMob banner path returns early, so it is the only path that skips the final
                // line that hides adView.
                if (app.adModel.admobBanner) {
                    adView.setVisibility(View.VISIBLE);
                    AdRequest adRequest = new AdRequest.Builder().addTestDevice("FCEFC4ED4BC78B770CF36605A9561FC7").build();
                    adView.loadAd(adRequest);
                    facebookAdContainer.setVisibility(View.GONE);
                    return;
                } else {
                    facebookAdContainer.setVisibility(View.VISIBLE);
                    // The Facebook banner is built in code at the fixed 50dp height and added to
                    // its container before loading.
                    facebookBannerAd = new com.facebook.ads.AdView(this, getResources().getString(R.string.FBanner), AdSize.BANNER_HEIGHT_50);
                    // Add the ad view to your activity layout
                    facebookAdContainer.addView(this.facebookBannerAd);

                    // Request an ad
                    facebookBannerAd.loadAd();
                }

            } else {
                // Banners switched off in the shared ad model hide both containers even when
                // online.
                adLayout.setVisibility(View.GONE);
                facebookAdContainer.setVisibility(View.GONE);
            }
        } else {
            adLayout.setVisibility(View.GONE);
            facebookAdContainer.setVisibility(View.GONE);
        }
        // Reached only when the AdMob banner is not used, so its view never takes space beside the
        // Facebook banner or an empty layout.
        adView.setVisibility(View.GONE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button finishes the screen; the event is still passed to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both switches are re-read from their real sources on every resume, since the
        // authentication screen and the admin request started from here may have changed them.
        passcodeSwitch.setChecked(isPasscodeSet(this));
        adminSwitch.setChecked(Admin.isAdminActive(this));

        ignoredAppsEmptyView.setVisibility(getIgnoredApps(this).isEmpty() ? VISIBLE : GONE);
        // A fresh adapter built from the stored list replaces the old one on each resume, picking
        // up apps ignored elsewhere.
        ignoredAppsList.setAdapter(new IgnoreAdapter(this, db.getStringList("ignore_always")));

        //For Random pop up visible
        int randomNo = new Random().nextInt(5) + 1;
        Log.i(LOG_TAG, "Random No.: "+randomNo);

        if(app.adModel.randomAdGate){

               // With the random gate on, only randomNo 4 passes, so an interstitial is prepared
               // on about one resume in five; any other draw returns without touching ads.
               if (randomNo != 4) {
                   return;
               }
               try {

                   showInterstitialAd();
               } catch (IllegalStateException e) {
                   e.printStackTrace();
               } catch (NullPointerException e) {
                   e.printStackTrace();
               }

        }
        else{
            // Without the random gate, the interstitial is prepared on every resume.
            try {
                showInterstitialAd();
            } catch(IllegalStateException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads the stored limit with 150 as the default and accepts it only when it is one of
     * REPORT_LIMITS. For example, a stored 200 is not in the list, so 150 is written back and
     * returned; a stored 50 is returned unchanged.
     */
    public static int getMaxReports(Context context) {
        int maxReports = new TinyDB(context).getInt("max_reports", REPORT_LIMITS[3]);
        if (!Arrays.asList(REPORT_LIMITS).contains(maxReports)) {
            maxReports = REPORT_LIMITS[3];
            new TinyDB(context).putInt("max_reports", REPORT_LIMITS[3]);
        }
        return maxReports;
    }

    /**
     * Any exception while reading the stored list yields a new empty list instead of failing.
     */
    public static List<String> getIgnoredApps(Context context) {
        try {
            return new TinyDB(context).getStringList("ignore_always");
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Same check as getMaxReports: a stored value outside AUTO_TOGGLE_TIMES, say 1000, is replaced
     * by 300000, saved back and returned.
     */
    public static int getAutoToggleTime(Context context) {
        int autoToggleTime = new TinyDB(context).getInt("savekey_autotoggletime", AUTO_TOGGLE_TIMES[1]);
        if (!Arrays.asList(AUTO_TOGGLE_TIMES).contains(autoToggleTime)) {
            autoToggleTime = AUTO_TOGGLE_TIMES[1];
            new TinyDB(context).putInt("savekey_autotoggletime", AUTO_TOGGLE_TIMES[1]);
        }

        return autoToggleTime;
    }

    public static boolean isAutorunBoot(Context context) {
        // When the user never set this switch, the default comes from isLicenseValid.
        return new TinyDB(context).getBoolean("autorun_boot", isLicenseValid(context));
    }

    public static boolean isPasscodeSet(Context context) {
        // A passcode counts as set exactly when a string is stored under the key "Build"; the
        // stored content itself is not examined.
        return new TinyDB(context).getString("Build", null) != null;
    }

    public static int getProtectionMode(Context context) {
        return new TinyDB(context).getInt("protection_mode", 0);
    }

    public static int getThemeMode(Context context) {
        return new TinyDB(context).getInt("theme", 0);
    }

    public static boolean isSystemAppsShown(Context context) {
        return new TinyDB(context).getBoolean("system_apps2", false);
    }

    public static boolean isStealthEnabled(Context context) {
        return new TinyDB(context).getBoolean("stealth_mode_enabled", false);
    }

    public static boolean isPrivacyScanEnabled(Context context) {
        return new TinyDB(context).getBoolean("enable_privacyScan", false);
    }

    public static boolean isPrivacyScanLive(Context context) {
        return new TinyDB(context).getBoolean("enable_privacyScan_live", false);
    }

    /**
     * From Android O on this always returns true, because the screen sends those users to the
     * system notification settings instead of the stored switch. Below O the stored flag defaults
     * to true.
     */
    public static boolean isNotificationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        } else {
            return new TinyDB(context).getBoolean("disable_notification_new", true);
        }
    }

    /**
     * Returns the preference key name for the disabled flag, chosen by whether isCameraGuardApp is
     * true.
     */
    public static String getDisabledKey(Context context) {
        return isCameraGuardApp(context) ? "camDisabled" : "micDisabled";
    }

    /**
     * True only when there is an active network that is connected or connecting; no active network
     * gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Returns true for every context; the argument is not read.
     */
    public static boolean isFeatureSupported(Context context) {
        return true;
    }

    /**
     * Wires the collapsible ignored-apps section and the report limit seek bar. The list's adapter
     * is attached later in onResume, not here.
     */
    public final void setupIgnoredApps() {
        ignoredAppsEmptyView = findViewById(R.id.ignoredAppsEmpty);
        ignoredAppsList = findViewById(R.id.ignoredAppsRecyclerView);

        RelativeLayout container = findViewById(R.id.ignoredApps);
        ImageView collapser = findViewById(R.id.ignoredAppsCollapser);

        // The expand arrow and the expand behaviour below are offered only to licensed users.
        collapser.setVisibility(isLicensed ? VISIBLE : GONE);
        ignoredAppsList.setLayoutManager(new LinearLayoutManager(this));
        ignoredAppsList.setFocusable(false);
        ignoredAppsList.setHasFixedSize(false);
        ignoredAppsList.setNestedScrollingEnabled(true);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLicensed) {
                    // The current visibility of the full list decides the toggle: visible means
                    // collapse it and rotate the arrow back to 0, hidden means show it and rotate
                    // to 180.
                    boolean expand = findViewById(R.id.ignoredAppsAll).getVisibility() == VISIBLE;

                    findViewById(R.id.ignoredAppsAll).setVisibility(expand ? GONE : VISIBLE);

                    findViewById(R.id.ignoredAppsCollapser).animate().rotation(expand ? 0 : 180).start();
                }
            }
        });

        AppCompatSeekBar seekbarReports = findViewById(R.id.seekbarReports);
        // The stored limit is mapped back to its index, e.g. 150 gives progress 3; getMaxReports
        // guarantees a listed value, so indexOf never returns -1 here.
        seekbarReports.setProgress(Arrays.asList(REPORT_LIMITS).indexOf(getMaxReports(this)));
        seekbarReports.setEnabled(isLicensed);
        seekbarReports.setClickable(isLicensed);
        seekbarReports.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (isLicensed) {
                    // Progress i is the index into REPORT_LIMITS, so position 2 stores 100.
                    // Unlicensed changes are ignored, and the bar is also disabled for them.
                    db.putInt("max_reports", REPORT_LIMITS[i]);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public final void setupReserved() {
    }

    public final void setupNotificationSettings() {
        // Android O and later show only this row, which opens the system notification page for
        // this package.
        findViewById(R.id.notificationArea).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? VISIBLE : GONE);
        RelativeLayout notificationLayout = findViewById(R.id.notification);
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                }
            }
        });

        final SwitchCompat switchCompatNotificationOld = findViewById(R.id.switchNotificationOld);
        // Below Android O an in-app switch is shown instead of the system page.
        findViewById(R.id.notificationAreaOld).setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? VISIBLE : GONE);
        RelativeLayout notificationLayoutOld = findViewById(R.id.notificationOld);
        notificationLayoutOld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    switchCompatNotificationOld.performClick();
                }
            }
        });
        // The switch means "disabled", so it is shown as the inverse of isNotificationEnabled.
        switchCompatNotificationOld.setChecked(!isNotificationEnabled(this));
        switchCompatNotificationOld.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? VISIBLE : GONE);
        switchCompatNotificationOld.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Stores the inverse of the switch, keeping the meaning that getter reads:
                    // true under this key means notifications are on.
                    db.putBoolean("disable_notification_new", !b);
                }
            }
        });

        adminSwitch = findViewById(R.id.switchAdmin);
        RelativeLayout adminLayout = findViewById(R.id.admin);

        // The admin switch is visible to licensed users and when isCameraGuard is set; the row
        // click forwards to it either way.
        adminSwitch.setVisibility(isLicensed || isCameraGuard ? VISIBLE : GONE);
        adminLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSwitch.performClick();
            }
        });

        adminSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing an active admin is done directly with a toast. Otherwise the switch is
                // unchecked again, because the click already checked it, and the system request is
                // shown; onResume later shows the actual admin state.
                if (Admin.isAdminActive(getContext())) {
                    Admin.getDevicePolicyManager(getContext()).removeActiveAdmin(Admin.getAdminComponent(getContext()));
                    Toast.makeText(getContext(), getString(R.string.log_admin_removed), Toast.LENGTH_SHORT).show();
                } else {
                    adminSwitch.setChecked(false);
                    Admin.showAdminRequest(getContext());
                }
            }
        });
    }

    public final void setupProtectionSettings() {
        // The protection mode row is visible only when isMicroGuard is set.
        findViewById(R.id.protectionMode).setVisibility(isMicroGuard ? VISIBLE : GONE);
        AppCompatSeekBar seekbarProtectionMode = findViewById(R.id.seekbarProtectionMode);
        seekbarProtectionMode.setProgress(getProtectionMode(this));
        seekbarProtectionMode.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags are saved, so the setProgress call that seeds the bar never
                // writes back.
                if (b && isMicroGuard) {
                    db.putInt("protection_mode", i);

                    if (Protection.isActive(getContext())) {
                        // While protection is active, the toggle broadcast is sent twice, each
                        // with the silent extra set to true; when protection is off, nothing is
                        // sent.
                        sendBroadcast(new Intent(Utility.IntentFilter.getToggleAction(getContext())).putExtra("silent", true));
                        sendBroadcast(new Intent(Utility.IntentFilter.getToggleAction(getContext())).putExtra("silent", true));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The stealth row is likewise shown only with isMicroGuard, and its listener saves only in
        // that case.
        findViewById(R.id.stealthArea).setVisibility(isMicroGuard ? VISIBLE : GONE);
        final SwitchCompat switchCompatStealth = findViewById(R.id.switchStealth);
        RelativeLayout stealthLayout = findViewById(R.id.stealth);
        stealthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCompatStealth.performClick();
            }
        });
        switchCompatStealth.setChecked(isStealthEnabled(this));
        switchCompatStealth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (isMicroGuard) {
                    db.putBoolean("stealth_mode_enabled", b);
                }
            }
        });

        RelativeLayout passcodeLayout = findViewById(R.id.passcode);
        // This listener reads passcodeSwitch when the row is clicked, so the switch being assigned
        // just below is enough.
        passcodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passcodeSwitch.performClick();
            }
        });
        passcodeSwitch = findViewById(R.id.switchPasscode);
        passcodeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The click already flipped the switch, so it is flipped back; the switch keeps
                // showing the stored state until onResume re-reads it after authentication.
                passcodeSwitch.setChecked(!passcodeSwitch.isChecked());

                Intent authIntent = new Intent(getContext(), ActivityAuthentication.class);
                // auth_key 0 is sent when no passcode string is stored and 1 when one exists,
                // letting the authentication screen pick its flow.
                if (db.getString("Build", null) == null) {
                    authIntent.putExtra("auth_key", 0);
                } else {
                    authIntent.putExtra("auth_key", 1);
                }

                startActivity(authIntent);

                try {
                    // Called right after starting the authentication screen; failures from missing
                    // ad objects are only printed.
                    showInterstitialAdIfReady();
                } catch(IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });

        final SwitchCompat switchCompatBoot = findViewById(R.id.switchBoot);
        RelativeLayout bootLayout = findViewById(R.id.boot);
        // The boot receiver component that the boot switch enables or disables.
        final ComponentName bootReceiver = new ComponentName(this, BootUpReceiver.class);
        // The switch is hidden from unlicensed users, though their row click still forwards to it
        // and the listener then ignores the change.
        switchCompatBoot.setVisibility(isLicensed ? VISIBLE : GONE);
        bootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCompatBoot.performClick();
            }
        });
        switchCompatBoot.setChecked(isAutorunBoot(this));
        switchCompatBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (isLicensed) {
                    db.putBoolean("autorun_boot", b);
                    // The preference and the receiver's enabled state are changed together;
                    // DONT_KILL_APP keeps the app process running while the component state
                    // changes.
                    getPackageManager().setComponentEnabledSetting(bootReceiver, b ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }
        });

        AppCompatSeekBar seekbarAutoProtection = findViewById(R.id.seekbarAutoProtection);
        // The upgrade notice is the inverse of the license: shown only to unlicensed users.
        findViewById(R.id.proAutoProtect).setVisibility(isLicensed ? GONE : VISIBLE);
        // getAutoToggleTime guarantees a listed value, so the index is always valid, e.g. 300000
        // gives progress 1.
        seekbarAutoProtection.setProgress(Arrays.asList(AUTO_TOGGLE_TIMES).indexOf(getAutoToggleTime(this)));
        seekbarAutoProtection.setEnabled(isLicensed);
        seekbarAutoProtection.setClickable(isLicensed);
        seekbarAutoProtection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (isLicensed) {
                    // Progress i picks AUTO_TOGGLE_TIMES[i], so position 0 stores -1. Only
                    // licensed users can save.
                    db.putInt("savekey_autotoggletime", AUTO_TOGGLE_TIMES[i]);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public final void setupSystemAppsSettings() {
        final SwitchCompat systemAppsSwitch = findViewById(R.id.switchWhistlist);
        RelativeLayout systemAppsLayout = findViewById(R.id.mSystem);

        systemAppsSwitch.setChecked(isSystemAppsShown(this));
        systemAppsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                systemAppsSwitch.performClick();
            }
        });
        systemAppsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                db.putBoolean("system_apps2", b);
                // The whitelist's cached rows were filtered by the old value.
                ActivityWhitelist.appCache = null;
            }
        });
    }

    /**
     * Lists the ignored package names, resolving each to its installed label and icon. The list
     * passed in is edited in place when a row is removed; the store itself is updated through
     * Statistics.
     */
    public class IgnoreAdapter extends RecyclerView.Adapter<IgnoreAdapter.ViewHolder> {

        public Context context;
        public LayoutInflater inflater;
        public PackageManager packageManager;

        public List<String> ignoredPackages;

        public IgnoreAdapter(Context context, List<String> ignoredPackages) {
            this.ignoredPackages = ignoredPackages;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.packageManager = context.getPackageManager();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.adapter_settings_ignored, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int index) {
            // Each row is keyed by the package name at its position in ignoredPackages.
            final String packageName = ignoredPackages.get(index);
            // If the package cannot be resolved, for example because it is no longer installed,
            // the row falls back to the launcher icon and shows the raw package name.
            try {
                final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                viewHolder.iconView.setImageDrawable(packageManager.getApplicationIcon(applicationInfo));
                viewHolder.titleView.setText(packageManager.getApplicationLabel(applicationInfo).toString());
            } catch (Exception e) {
                viewHolder.iconView.setImageResource(R.mipmap.ic_launcher);
                viewHolder.titleView.setText(packageName);
            }

            // The divider is hidden only under the last row, and every bind recomputes it because
            // positions shift after removals.
            viewHolder.divider.setVisibility(index == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);
            // Each bind attaches a new listener carrying this row's holder and package name.
            viewHolder.removeButton.setOnClickListener(new IgnoredAppClickListener(this, viewHolder, packageName));
        }

        @Override
        public int getItemCount() {
            return ignoredPackages.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;
            public ImageView iconView;

            public ImageView removeButton;

            public View divider;

            public ViewHolder(View view) {
                super(view);

                titleView = view.findViewById(R.id.mTitle);
                iconView = view.findViewById(R.id.mIcon);
                removeButton = view.findViewById(R.id.cross);

                divider = view.findViewById(R.id.divider);
            }
        }

        /**
         * Asks for confirmation before removing one ignored app; the holder is kept so the row's
         * current position can be read at confirm time.
         */
        private class IgnoredAppClickListener implements View.OnClickListener {

            private final IgnoreAdapter adapter;

            private final ViewHolder holder;
            private final String packageName;

            private IgnoredAppClickListener(IgnoreAdapter adapter, ViewHolder holder, String packageName) {
                this.adapter = adapter;
                this.holder = holder;
                this.packageName = packageName;
            }

            @SuppressLint("ResourceType")
            @Override
            public void onClick(View view) {
                CustomDialog dialog = new CustomDialog(adapter.context);
                dialog.showTitleRes(R.string.settings_title_ignored);
                // The message uses the label shown in the row, which may be the package name when
                // lookup failed.
                dialog.showMessage(String.format(Locale.getDefault(), getString(R.string.remove_ignored), holder.titleView.getText().toString()));

                // Only the positive button removes; cancel passes no listener and just closes the
                // dialog.
                dialog.showPositiveRes(android.R.string.yes, new RemoveConfirmListener(this));
                dialog.showNegativeRes(android.R.string.cancel, null);
                dialog.show();
            }

            private class RemoveConfirmListener implements DialogInterface.OnClickListener {

                private final IgnoredAppClickListener listener;

                private RemoveConfirmListener(IgnoredAppClickListener listener) {
                    this.listener = listener;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The list and the view change only when Statistics reports the removal
                    // succeeded.
                    if (Statistics.removeIgnoredApp(adapter.context, packageName)) {
                        // Both calls read the holder's position, which still refers to the removed
                        // row because no layout pass has run between them.
                        adapter.ignoredPackages.remove(holder.getAdapterPosition());
                        adapter.notifyItemRemoved(holder.getAdapterPosition());
                        // The empty view is shown once the last ignored app is removed.
                        findViewById(R.id.ignoredAppsEmpty).setVisibility(adapter.getItemCount() == 0 ? VISIBLE : GONE);
                    }
                }
            }
        }
    }

    /**
     * Prepares an interstitial without showing it: it creates and loads the AdMob or Facebook ad
     * kept on the application object and attaches listeners that update interstitialState.
     * showInterstitialAdIfReady later shows whichever ad finished loading.
     */
    public void showInterstitialAd() {

        // No network or Utility.navigationBarSet false skips all ad work.
        if (!(isNetworkAvailable() && Utility.navigationBarSet)) {
            return;
        }

        if (interstitialState == 0) {

            if (app.adModel.admobEnabled && app.adModel.adsEnabled) {

                // The request is built once and cached on the application object, so later calls
                // reuse it.
                if (app.adRequest == null) {
                    app.adRequest = new AdRequest.Builder().addTestDevice("FCEFC4ED4BC78B770CF36605A9561FC7").build();
                }
                // The interstitial is also created once per process and shared, with its unit id
                // read from resources.
                if (app.interstitialAd == null) {

                    app.interstitialAd = new InterstitialAd(this);
                    app.interstitialAd.setAdUnitId(getResources().getString(R.string.full));
                }

                // A load starts only when none is running and none is finished, so repeated
                // resumes do not restart it.
                if (!app.interstitialAd.isLoading() && !app.interstitialAd.isLoaded()) {
                    app.interstitialAd.loadAd(app.adRequest);
                }

                // The listener is replaced on each call, so its callbacks update the
                // interstitialState of the latest calling activity.
                app.interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                    }

                    // A failed AdMob load sets interstitialState to 1, so later calls from this
                    // activity go straight to the Facebook branch.
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Code to be executed when an ad request fails.
                        interstitialState = 1;
                    }

                    @Override
                    public void onAdOpened() {
                        // Code to be executed when the ad is displayed.
                    }

                    @Override
                    public void onAdLeftApplication() {
                        // Code to be executed when the user has left the app.
                    }

                    @Override
                    public void onAdClosed() {
                        // Code to be executed when the interstitial ad is closed.

                    }
                });
            } else {
                // The Facebook interstitial is used when AdMob is turned off but ads in general
                // are on.
                if (!app.adModel.admobEnabled && app.adModel.adsEnabled) {

                    if (app.facebookInterstitialAd == null) {
                        app.facebookInterstitialAd = new com.facebook.ads.InterstitialAd(
                                this, getResources().getString(R.string.FInterstitial));
                    }
                    // The same listener body is set in both Facebook branches; only onError
                    // changes state, resetting it to 0 so AdMob is tried again next time.
                    app.facebookInterstitialAd.setAdListener(new InterstitialAdListener() {
                        @Override
                        public void onInterstitialDisplayed(Ad ad) {
                            Log.e(LOG_TAG, "Interstitial ad displayed.");
                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            Log.e(LOG_TAG, "Interstitial ad dismissed.");
                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {
                            interstitialState = 0;
                            Log.e(LOG_TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            Log.d(LOG_TAG, "Interstitial ad is loaded and ready to be displayed!");
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            Log.d(LOG_TAG, "Interstitial ad clicked!");
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {
                            Log.d(LOG_TAG, "Interstitial ad impression logged!");
                        }
                    });
                    AdSettings.addTestDevice("fb1d4dfc-af64-44d2-8619-aeb1e76dfaee");

                    // Loading starts only when no ad is already loaded, leaving a ready ad in
                    // place for display.
                    if (!app.facebookInterstitialAd.isAdLoaded()) {
                        app.facebookInterstitialAd.loadAd();
                    }
                }
            }
        } else {
            // State 1 uses the Facebook interstitial whenever ads are enabled, whatever the AdMob
            // flag says.
            if (app.adModel.adsEnabled) {
                if (app.facebookInterstitialAd == null) {
                    app.facebookInterstitialAd = new com.facebook.ads.InterstitialAd(
                            this, getResources().getString(R.string.FInterstitial));
                }
                app.facebookInterstitialAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                        Log.e(LOG_TAG, "Interstitial ad displayed.");
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        Log.e(LOG_TAG, "Interstitial ad dismissed.");
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        interstitialState = 0;
                        Log.e(LOG_TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        Log.d(LOG_TAG, "Interstitial ad is loaded and ready to be displayed!");
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        Log.d(LOG_TAG, "Interstitial ad clicked!");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        Log.d(LOG_TAG, "Interstitial ad impression logged!");
                    }
                });

                if (!app.facebookInterstitialAd.isAdLoaded()) {
                    app.facebookInterstitialAd.loadAd();
                }
            }
        }
    }
    /**
     * Shows an interstitial already loaded by showInterstitialAd, using the same network and state
     * checks. Nothing is loaded here, so an ad that is not ready is simply skipped.
     */
    public void showInterstitialAdIfReady() {
        if (!(isNetworkAvailable() && Utility.navigationBarSet)) {
            return;
        }

        if (interstitialState == 0) {
            if (app.adModel.admobEnabled && app.adModel.adsEnabled) {
                if (app.adRequest == null) {
                    app.adRequest = new AdRequest.Builder().addTestDevice("FCEFC4ED4BC78B770CF36605A9561FC7").build();
                }
                // With the random gate off, a missing AdMob interstitial is created here; with it
                // on, the one created by showInterstitialAd is expected to exist, and callers
                // catch the NullPointerException when it does not.
                if (!app.adModel.randomAdGate) {
                    if (app.interstitialAd == null) {
                        app.interstitialAd = new InterstitialAd(this);
                        app.interstitialAd.setAdUnitId(getResources().getString(R.string.full));
                    }
                }

                // Shows only a finished load; an ad still loading is left for a later call.
                if (app.interstitialAd.isLoaded()) {
                    app.interstitialAd.show();
                }
            } else {

                if (!app.adModel.admobEnabled && app.adModel.adsEnabled) {
                    // A null check guards the Facebook ad, since showInterstitialAd may never have
                    // created it.
                    if (app.facebookInterstitialAd != null && app.facebookInterstitialAd.isAdLoaded()) {
                        app.facebookInterstitialAd.show();
                    }
                }
            }
        } else {
            if (app.adModel.adsEnabled) {
                if (app.facebookInterstitialAd != null && app.facebookInterstitialAd.isAdLoaded()) {
                    app.facebookInterstitialAd.show();
                }
            }
        }
    }

}
