/*
 * Shows a splash screen for 1.5 seconds, then opens StartActivity and closes itself. Before that,
 * onCreate initializes the ad SDKs, adds a home screen shortcut on first run, decides
 * Utility.navigationBarSet from stored preferences, starts a one-time Firebase read of the ad
 * configuration into app.adModel and starts an AdMob interstitial load. The request and the
 * interstitial are kept on the shared SingletonApplication, so the ad loaded here can be shown
 * when the delay ends and reused by later activities. navigationBarSet must be decided before
 * loadInterstitialAd runs, because that method returns early while the flag is false.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.ironsource.mediationsdk.IronSource;

import com.google.firebase.database.ValueEventListener;
import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Calendar;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.WidgetNotification;
import melrarex.privacyprotector.microphoneblocker.utility.MicroBlockerAdModel;
import melrarex.privacyprotector.microphoneblocker.utility.SingletonApplication;
import melrarex.privacyprotector.microphoneblocker.utility.ThisAppCompatActivity;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

public class SplashActivity extends AppCompatActivity {
    public SharedPreferences prefs;
    public SharedPreferences defaultPref;
    /**
     * Time in milliseconds of the last stored button click, read from BUTTON_KEY; 0 means no click
     * was recorded.
     */
    public long lastButtonClick;

    public boolean isAppInstalled = false;

    public SingletonApplication app = null;
    public Boolean watch = false;
    public String BUTTON_KEY = "BUTTON_CLICKED";

    public final void scheduleMainStart() {
        // Runs on the main thread 1500 ms later. The ad is shown after finish, only if its load
        // has completed by then; otherwise it is skipped.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Start your new app main activity
                // This activity is finished so that the user doesn't go back to it
                WidgetNotification.showPolicyReminder(SplashActivity.this);
                Intent mainIntent = new Intent(SplashActivity.this, StartActivity.class);
                startActivity(mainIntent);
                finish();

                // Display Interstitial Ad
                if (app.interstitialAd != null && app.interstitialAd.isLoaded()) {
                    app.interstitialAd.show();
                }
            }
        }, 1500);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Requests a 32-bit RGBA surface for this window.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Creates the shared request and interstitial only if they are absent, and sends a request
     * only when none is loading or loaded; it never shows the ad.
     */
    public final void loadInterstitialAd() {
        if (!isNetworkAvailable())
            return;
        if (!Utility.navigationBarSet)
            return;

        if (app.adRequest == null) {
            app.adRequest = new AdRequest.Builder().addTestDevice("YOUR_SECOND_ADMOB_TEST_DEVICE_ID").build();
        }

        if (app.interstitialAd == null) {
            app.interstitialAd = new InterstitialAd(this);
            app.interstitialAd.setAdUnitId(getResources().getString(R.string.full));
        }

        if(!app.interstitialAd.isLoading() && !app.interstitialAd.isLoaded())
            app.interstitialAd.loadAd(app.adRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        app = (SingletonApplication) getApplication();

        ThisAppCompatActivity.runPrivacyScan(this, null);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AudienceNetworkAds.initialize(this);

        // ironsource
        IronSource.init(this,"YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);

        defaultPref = PreferenceManager.getDefaultSharedPreferences(this);
        isAppInstalled = defaultPref.getBoolean("isAppInstalled", false);
        prefs = getSharedPreferences("MUTEMIC_PREF", MODE_PRIVATE);
        boolean isPincodeOn = prefs.getBoolean("Pincode_ON", false);
        // First launch only: broadcasts a launcher shortcut request that points back at this
        // activity, then records isAppInstalled so the request is not sent again.
        if (!isAppInstalled) {

            Intent shortcutIntent = new Intent(getApplicationContext(),
                    SplashActivity.class);

            shortcutIntent.setAction(Intent.ACTION_MAIN);
            Intent addIntent = new Intent();
            addIntent
                    .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    getString(R.string.app_name));
            addIntent
                    .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
                            .fromContext(getApplicationContext(),
                                    R.mipmap.ic_launcher));

            addIntent
                    .setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(addIntent);
            SharedPreferences.Editor shortcutPref = defaultPref.edit();
            shortcutPref.putBoolean("isAppInstalled", true);
            // commit writes synchronously, so the flag is stored before onCreate continues.
            shortcutPref.commit();
        }

        lastButtonClick = prefs.getLong(BUTTON_KEY, 0);
        watch = prefs.getBoolean("watch", false);
        // The stored checked value is what remains when watch is on but no click time has been
        // stored.
        Utility.navigationBarSet = prefs.getBoolean("checked", false);
        if (watch) {
            if (lastButtonClick > 0) {
                // Both calendars get the same minute, hour, second and millisecond values before
                // they are compared. For example, a click on the 10th moves next to the 14th: a
                // launch on the 15th is after it and enables ads, while a launch on the 12th is
                // before it and keeps them off.
                Calendar today = Calendar.getInstance(); //get current date time with Calendar()
                today.set(Calendar.MINUTE, 1);
                today.set(Calendar.HOUR, 1);
                today.set(Calendar.SECOND, 1);
                today.set(Calendar.MILLISECOND, 1);

                Calendar next = Calendar.getInstance();
                next.setTimeInMillis(lastButtonClick);
                next.set(Calendar.MINUTE, 1);
                next.set(Calendar.HOUR, 1);
                next.set(Calendar.SECOND, 1);
                next.set(Calendar.MILLISECOND, 1);
                // here days = number of days you want the button to disabled
                next.add(Calendar.DAY_OF_YEAR, 4);

                String difference = String.valueOf((today.getTimeInMillis() - next.getTimeInMillis()) / (86400 * 1000));

                if (today.getTime().after( next.getTime() )) {
                    Utility.navigationBarSet = true;
                } else if (today.getTime().equals( next.getTime() )) {
                    Utility.navigationBarSet = false;
                } else if (today.getTime().before( next.getTime() )) {
                    Utility.navigationBarSet = false;
                }
            }
        } else {
            // Without watch, ads are allowed right away.
            Utility.navigationBarSet = true;
        }

        // The read is asynchronous, so app.adModel can change after this activity has moved on.
        getFirebaseData();

        loadInterstitialAd();
        scheduleMainStart();
    }


    public void getFirebaseData() {
        if (!isNetworkAvailable())
            return;

        ValueEventListener messageListener = new ValueEventListener() {
            public void onCancelled(DatabaseError databaseError) {
            }

            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child overwrites app.adModel, so with several children the last one wins;
                // with none, adModel stays unchanged.
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    app.adModel = postSnapshot.getValue(MicroBlockerAdModel.class);
                }
            }
        };
        // A single-value listener reads the data once and does not follow later changes.
        FirebaseDatabase.getInstance().getReference().child("MicroBlockerAdModel").addListenerForSingleValueEvent(messageListener);
    }
}
