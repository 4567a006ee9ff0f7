/*
 * Runs a screen where the user watches two rewarded AdMob videos to earn a timed ad-free period.
 * Tapping the button shows a non-cancelable progress dialog through AdLoadingTask and starts an ad
 * load; the load callback shows the video, and onRewarded counts each reward in the shared
 * Utility.sdkVersion counter. On the second reward it stores the reward time and flags in the
 * MUTEMIC_PREF preferences. updateStatus then adds four days to that time to get expiryDate and
 * picks the button state and status text from the flags, the dates and the counter.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

public class AdsFreeActivity extends AppCompatActivity implements RewardedVideoAdListener {
    public Button watchButton;
    public RewardedVideoAd rewardedVideoAd;
    public SharedPreferences preferences;
    /**
     * Mirrors the "watch" preference, which onRewarded sets once the second video has been
     * rewarded.
     */
    public boolean watched;
    /**
     * Loaded from FIRST_TIME, which defaults to true, so the screen counts as a first visit until
     * onRewarded writes false.
     */
    public boolean firstTime = false;
    public String firstTimeKey = "FIRST_TIME";
    public String prefName = "MUTEMIC_PREF";
    public String buttonClickedKey = "BUTTON_CLICKED";
    public  TextView statusText;
    public  ProgressDialog progressDialog;
    /**
     * Epoch milliseconds of the second reward, stored under BUTTON_CLICKED; 0 means no reward has
     * been recorded.
     */
    public  long watchTime = 0;

    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Stays null until updateStatus reaches its date arithmetic, so texts built before that show
     * "null".
     */
    public String expiryDate;
    @Override
    public void onBackPressed() {
        // After the default back handling, StartActivity is launched explicitly so leaving this
        // screen returns there.
        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext(), StartActivity.class);
        finish();
        startActivity(intent);
    }
    @SuppressLint("WrongConstant")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adsfree);

        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportActionBar().setTitle("Remove Ads");
        statusText = findViewById(R.id.tvtext);
        watchButton = findViewById(R.id.btnadclick);
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE);

        //AdMob
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        // The three flags must be read before updateStatus, which decides everything from them.
        watchTime = preferences.getLong(buttonClickedKey, 0);
        watched = preferences.getBoolean("watch", false);
        firstTime = preferences.getBoolean(firstTimeKey, true);
        updateStatus();

        // The label depends on the shared reward counter: 0 means no video watched yet, 1 means
        // one reward counted, 2 means both are done.
        if (!watched) {
            if (Utility.sdkVersion == 0) {
                watchButton.setText("Watch Video");

            } else if (Utility.sdkVersion == 1) {
                watchButton.setText("Watch 2nd Video");

            } else if (Utility.sdkVersion == 2) {
                watchButton.setText("Watch Video");
                watchButton.setEnabled(false);
                watchButton.setBackgroundColor(Color.GRAY);
                statusText.setText("You Earn ADS Free Version till " + expiryDate + " \nEnjoy!, You already Watched Video.");
            }
        } else {
            watchButton.setEnabled(false);
            watchButton.setBackgroundColor(Color.GRAY);

            statusText.setText("You Earn ADS Free Version till " + expiryDate + " "
                    + "\nEnjoy!, You already Watched Video.");
        }

        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once two rewards are counted, further taps are ignored.
                if(Utility.sdkVersion==2){
                    return;
                }
                // The dialog stays up for about ten seconds (101 steps of 100 ms) while the load
                // runs; the video itself is shown from onRewardedVideoAdLoaded, not here.
                new AdLoadingTask().execute("");
                loadAd();
            }
        });
    }

    public final void updateStatus() {

        // A first visit always offers the button and returns before any date work, leaving
        // expiryDate unset.
        if (firstTime) {
            watchButton.setEnabled(true);
            statusText.setText("Watch 2 Video and Get Completely ADS Free Version " +
                    "for 5 Day, Click on below Button");
        }else{
            // Not a first visit but no "watch" flag: the button is greyed out without computing a
            // date.
            if (!watched) {
                watchButton.setEnabled(false);
                watchButton.setBackgroundColor(Color.GRAY);
                statusText.setText("You Earn ADS Free Version till " + expiryDate + " "
                        + "\nEnjoy!, You already Watched Video.");
                return;
            }
            // No stored reward time means there is nothing to compare against.
            if(watchTime<=0){
                return;
            }
            // Both dates are normalized to the same time of day; the reward lasts four days after it was earned
            Calendar today = Calendar.getInstance();
            // Calendar.HOUR is the 12-hour field, so the AM/PM half of each time is kept. A reward
            // at 10:30 on 3 June becomes 01:01:01.001 AM on 7 June, and a check at 09:00 on 7 June
            // normalizes to the same instant.
            today.set(Calendar.MINUTE, 1);
            today.set(Calendar.HOUR, 1);
            today.set(Calendar.SECOND, 1);
            today.set(Calendar.MILLISECOND, 1);
            Calendar expirydate = Calendar.getInstance();
            expirydate.setTimeInMillis(watchTime);
            expirydate.set(Calendar.MINUTE, 1);
            expirydate.set(Calendar.HOUR, 1);
            expirydate.set(Calendar.SECOND, 1);
            expirydate.set(Calendar.MILLISECOND, 1);
            expirydate.add(Calendar.DAY_OF_YEAR, 4);

            expiryDate = dateFormat.format(expirydate.getTime()).toString();
            int result = today.compareTo(expirydate);
            // Past expiry the button is offered again, but only while fewer than two rewards are
            // counted.
            if (today.getTime().after(expirydate.getTime())) {
                if (Utility.sdkVersion >= 2) {
                    return;
                }
                watchButton.setEnabled(true);
                statusText.setText("Watch 2 Video and Get Completely ADS Free Version " +
                        "for 5 Day, Click on below Button");
            } else if (today.getTime().equals(expirydate.getTime())) {
                if (Utility.sdkVersion != 2) {
                    return;
                }
                watchButton.setEnabled(false);
                watchButton.setBackgroundColor(Color.GRAY);
                statusText.setText("You Earn ADS Free Version till " + expiryDate + " "
                        + "\nEnjoy!, You already Watched Video.");
            }else if (today.getTime().before(expirydate.getTime())) {
                if (Utility.sdkVersion >= 2) {
                    return;
                }
                watchButton.setEnabled(false);
                watchButton.setBackgroundColor(Color.GRAY);
                statusText.setText("You Earn ADS Free Version till " + expiryDate + " "
                        + "\nEnjoy!, You already Watched Video.");
            }
        }
    }

    //AdMob
    public final void loadAd() {
        // The same test device ID is registered globally and on the request itself.
        List<String> testDeviceIds = Arrays.asList("0BEA31D32618B6B2F53EB9D488055B3C");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        // The ad unit ID comes from the reward string resource; completion is reported to this
        // activity's listener methods.
        rewardedVideoAd.loadAd(getString(R.string.reward), new AdRequest.Builder().addTestDevice("0BEA31D32618B6B2F53EB9D488055B3C").build());
    }

    public final void showAd() {
        // Normally reached from the loaded callback, so the toast covers a load that was reported
        // but is no longer ready.
        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        } else {
            Toast.makeText(this, "Please wait Video is loading try after some Seconds..!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        // Lifecycle events are forwarded to the rewarded ad, guarded in case onCreate did not get
        // far enough to create it.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(this);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(this);
        }
        // Dismisses a dialog the loading task may still be showing when the screen is destroyed.
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
        super.onDestroy();

    }

    @Override
    public void onPause() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(this);
        }
        super.onPause();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Utility.sdkVersion counts the rewarded videos watched so far
        Utility.sdkVersion += 1;
        // Only the second reward grants the ad-free period; commit writes the preferences
        // synchronously before the UI is updated.
        if(Utility.sdkVersion == 2){
            SharedPreferences.Editor editor = preferences.edit();
            long lastVisitingTime = Calendar.getInstance().getTimeInMillis();
            editor.putLong(buttonClickedKey, lastVisitingTime);
            editor.putBoolean("watch", true);
            editor.putBoolean("checked", false);
            editor.putBoolean(firstTimeKey, false);
            editor.commit();
            // The text below embeds expiryDate, which only updateStatus computes and onCreate
            // skips on a first visit, so it is recomputed from the reward just stored.
            watchTime = lastVisitingTime;
            firstTime = false;
            watched = true;
            updateStatus();
            Utility.navigationBarSet = false;
            watchButton.setEnabled(false);
            watchButton.setText("Watch Video");
            watchButton.setBackgroundColor(Color.GRAY);
            statusText.setText("You Earn ADS Free Version till " + expiryDate + " "
                    + "\nEnjoy!, You already Watched Video.");
        }else if(Utility.sdkVersion==1){
            watchButton.setText("Watch 2nd Video");
        }

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Shows the video as soon as it loads, with no further tap.
        watchButton.setEnabled(true);
        showAd();
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d("onRewardedVideo","Closed");
    }


    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // A failed load only shows a toast; the progress dialog stays up until the task finishes
        // counting.
        Toast.makeText(this, "Try Later..", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d("onRewardedVideo","VideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoCompleted() {

    }




    /**
     * Only times the progress dialog; it does no ad work of its own.
     */
    public class AdLoadingTask extends AsyncTask<String, Integer, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog is kept in the outer field so that both onPostExecute and onDestroy can
            // dismiss it.
            progressDialog = new ProgressDialog(AdsFreeActivity.this);
            progressDialog.setMessage("Please Wait..! Ads loading");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        public void onPostExecute(String result) {

            super.onPostExecute(result);

            // Clearing the field stops onDestroy from dismissing the dialog a second time.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

        }

        @Override
        public String doInBackground(String... params) {
            // Counts 0 to 100 inclusive, so 101 sleeps add up to about 10.1 seconds.
            int i = 0;
            // A failed step is retried with the same progress value
            while (i <= 100) {
                try {
                    Thread.sleep(100);
                    publishProgress(i);
                    i++;
                } catch (Exception e) {
                    Log.i("makemachine", e.getMessage());
                }
            }
            return "Executed";
        }
    }
}
