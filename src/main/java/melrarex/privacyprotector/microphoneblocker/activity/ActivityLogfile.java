/*
 * Shows the log entries recorded for one day, named by the "report_date" extra in yyyyMMdd form.
 * onCreate first decides whether to show a banner ad, using the network state,
 * Utility.navigationBarSet and the application's ad model, and hides every ad view otherwise. It
 * then loads that day's Statistics and lists its logfiles through ActivityConsole.LogfileAdapter.
 * A missing date or any exception while loading shows an error toast and closes the screen.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.utility.BasicActivity;
import melrarex.privacyprotector.microphoneblocker.utility.MicroBlockerAdModel;
import melrarex.privacyprotector.microphoneblocker.utility.SingletonApplication;
import melrarex.privacyprotector.microphoneblocker.utility.Statistics;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

public class ActivityLogfile extends BasicActivity {

    public AdView bannerAdView;
    public com.facebook.ads.AdView facebookBannerView;

//ads-------------
    public SingletonApplication app = null;
//ads-------------

    public boolean isNetworkAvailable() {
        // Returns true only when an active network exists and is connected or connecting; no
        // active network gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public final void showLogList(Statistics.Statistic statistic) {
        // The list fills the whole content area; the vertical overscroll helper adds a bounce at
        // both ends.
        RecyclerView recyclerView = findViewById(R.id.mRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new ActivityConsole.LogfileAdapter(this, statistic.logfiles, false));

        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);


        //ads-------
        app = (SingletonApplication) getApplication();
        bannerAdView = findViewById(R.id.adView);
        RelativeLayout adContainer = findViewById(R.id.adViewContainer);
        RelativeLayout adLayout = findViewById(R.id.adlayout);
        // Ads are shown only when a network is available and navigationBarSet is true; if either
        // is false, all three ad views are hidden below.
        if (isNetworkAvailable() && Utility.navigationBarSet) {
            adLayout.setVisibility(View.VISIBLE);
            MicroBlockerAdModel adModel = app.adModel;
            // When the ad model has ads turned off, the ad area is hidden just as when offline.
            if (adModel.adsEnabled) {
                // admobBanner chooses the AdMob view (adView). Otherwise the Facebook banner is added
                // into adContainer, and the AdMob view is hidden.
                if (adModel.admobBanner) {
                    bannerAdView.setVisibility(View.VISIBLE);
                    AdRequest adRequest = new AdRequest
                            .Builder()
                            .addTestDevice("YOUR_TEST_DEVICE_ID")
                            .build();
                    bannerAdView.loadAd(adRequest);
                    adContainer.setVisibility(View.GONE);
                } else {
                    adContainer.setVisibility(View.VISIBLE);
                    facebookBannerView = new com.facebook.ads.AdView(this, getResources().getString(R.string.FBanner), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                    adContainer.addView(facebookBannerView);
                    facebookBannerView.loadAd();
                    bannerAdView.setVisibility(View.GONE);
                }

            } else {
                adLayout.setVisibility(View.GONE);
                adContainer.setVisibility(View.GONE);
                bannerAdView.setVisibility(View.GONE);
            }

        } else {
            adLayout.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
            bannerAdView.setVisibility(View.GONE);
        }

        //ads-------


        try {
            // Expected as a yyyyMMdd string.
            String reportDate = getIntent().getStringExtra("report_date");

            // A missing or empty date throws so it follows the same error path as a parse failure.
            if (reportDate != null && !reportDate.isEmpty()) {
                Utility.ToolbarHelper.setupToolbar(this, getString(R.string.header_logs_all));
                // parse throws on a string that does not fit the pattern, which also ends in the
                // catch below.
                showLogList(Statistics.getStatisticForDate(this, new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(reportDate)));
            } else throw new NullPointerException("missing information");
        } catch (Exception ignored) {
            // Catches every exception from the toolbar setup, the parse, loading the day's data
            // and the adapter, and closes the screen.
            Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes on the toolbar home button, then still passes the item on to the superclass.
        if (item.getItemId() == android.R.id.home) finish();

        return super.onOptionsItemSelected(item);
    }
}
