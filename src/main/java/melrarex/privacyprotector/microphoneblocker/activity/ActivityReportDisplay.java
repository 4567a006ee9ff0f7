/*
 * Shows one day's report: the blocked count, the distinct blocked apps, the distinct newly
 * detected apps and the logged events, with a link to the full log, plus the banner ad. onCreate
 * sets the layout, then loadReport reads the report_date extra, loads the statistic with
 * Statistics.getStatisticForDate, titles the toolbar and calls showStatistics, which fills the
 * count and then the three sections in order. A missing or unparseable date, or an error thrown
 * during that setup, shows a toast and finishes the activity; the ad setup in onCreate still runs
 * afterwards.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.utility.SingletonApplication;
import melrarex.privacyprotector.microphoneblocker.utility.Statistics;
import melrarex.privacyprotector.microphoneblocker.utility.ThisAppCompatActivity;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

public class ActivityReportDisplay extends ThisAppCompatActivity {

    public SingletonApplication app = null;

    /**
     * Assigned in loadReport; the section setup methods and the full-log click listener read it.
     */
    public Statistics.Statistic statistic;
    public AdView adView;
    public com.facebook.ads.AdView fbAdView;

    /**
     * Returns the activity itself, which the anonymous click listener below uses to build its
     * intent.
     */
    public Context getContext() {
        return this;
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_display);
        Utility.ScrollHelper.createScrollDecor(this, false);
        // Runs after setContentView because the report sections are filled by looking up views in
        // that layout.
        loadReport();

        app = (SingletonApplication) getApplication();

        adView = findViewById(R.id.adView);
        RelativeLayout adContainer = findViewById(R.id.adViewContainer);


        final RelativeLayout adlayout = findViewById(R.id.adlayout);

        // With no network or with Utility.navigationBarSet false, both ad areas are hidden and no
        // ad is requested.
        if (!isOnline()||!Utility.navigationBarSet) {
            adlayout.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
        }
        else {
            adlayout.setVisibility(View.VISIBLE);


            if(app.adModel.bannerEnabled)
            {
                if(app.adModel.admobBanner){
                    adView.setVisibility(View.VISIBLE);
                    AdRequest adRequest = new AdRequest.Builder().addTestDevice("FCEFC4ED4BC78B770CF36605A9561FC7").build();
                    adView.loadAd(adRequest);
                    adContainer.setVisibility(View.GONE);
                    // keep the AdMob banner visible
                    return;
                }
                else {
                    adContainer.setVisibility(View.VISIBLE);
                    // The Facebook banner takes its placement id from the FBanner string resource
                    // and a 50dp height, and is added to adContainer before loading.
                    fbAdView = new com.facebook.ads.AdView(this, getResources().getString(R.string.FBanner), AdSize.BANNER_HEIGHT_50);
                    adContainer.addView(fbAdView);
                    fbAdView.loadAd();
                }
            }
            else
            {
                adlayout.setVisibility(View.GONE);
                adContainer.setVisibility(View.GONE);
            }

        }
        // Reached on every path except the Google banner one, which returns early, so the layout's
        // adView stays hidden unless it was chosen.
        adView.setVisibility(View.GONE);
    }

    public final void loadReport() {
        try {
            String date = getIntent().getStringExtra("report_date");
            // A null or empty date throws into the catch, giving the same toast-and-finish outcome
            // as a date that fails to parse as yyyyMMdd.
            if (date != null && !date.isEmpty()) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                statistic = Statistics.getStatisticForDate(ActivityReportDisplay.this, simpleDateFormat.parse(date));

                Date reportDate = simpleDateFormat.parse(date);
                // Same title rule as the report list: midnight of the report date plus one day
                // falling on today means yesterday; otherwise Utility.formatDate is used.
                String formattedDate = DateUtils.isToday(reportDate.getTime()) ?
                        getString(R.string.today) :
                        DateUtils.isToday(reportDate.getTime() + DateUtils.DAY_IN_MILLIS) ?
                                getString(R.string.yesterday) :
                                Utility.formatDate(this, reportDate.getTime());

                Utility.ToolbarHelper.setupToolbar(this, formattedDate);
                showStatistics();
            } else {
                throw new NullPointerException("missing information");
            }
        } catch (Exception e) {
            Toast.makeText(ActivityReportDisplay.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Fills the blocked-apps grid, or shows a placeholder text when there is nothing to list.
     */
    public final void setupAppsList() {
        TextView title = findViewById(R.id.appsText);
        RecyclerView recyclerView = findViewById(R.id.appsRecyclerView);

        // Passing through a HashSet drops repeated entries, so each app shows once, in the set's
        // order rather than the stored order.
        List<String> blocked = new ArrayList<>(new HashSet<>((statistic.blockedApps)));

        if (statistic != null && blocked.size() > 0) {
            title.setVisibility(View.GONE);
            // Five columns per row; nested scrolling is off so the grid does not scroll on its own
            // inside the page.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(new ActivityConsole.BlockedAdapter(this, blocked));
            // Adds 10dp of bottom padding, converted to pixels by Utility.dpToPx.
            recyclerView.setPadding(0, 0, 0, Utility.dpToPx(this, 10.0));
        } else {
            recyclerView.setVisibility(View.GONE);
            title.setText(getString(R.string.no_blocked_apps_protocolled));
        }

        View appsAll = findViewById(R.id.appsAll);
        // The show-all link for blocked apps is hidden whether or not the grid has entries.
        appsAll.setVisibility(View.GONE);
    }

    public final void setupNewAppsList() {
        TextView title = findViewById(R.id.appsNewText);
        RecyclerView recyclerView = findViewById(R.id.appsNewRecyclerView);
        // Repeated entries are dropped the same way as for blocked apps.
        List<String> detected = new ArrayList<>(new HashSet<>((statistic.detectedApps)));
        if (statistic != null && detected.size() > 0) {
            title.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(new ActivityConsole.BlockedAdapter(this, detected));
            recyclerView.setPadding(0, 0, 0, Utility.dpToPx(this, 10.0));
        } else {
            recyclerView.setVisibility(View.GONE);
            title.setText(getString(R.string.no_new_deteced_apps_protocolled));
        }
    }

    public final void setupEventsList() {
        TextView title = findViewById(R.id.eventsText);
        RecyclerView recyclerView = findViewById(R.id.eventsRecyclerView);
        // Events are not deduplicated; every stored log entry becomes one row.
        if (statistic != null && statistic.logfiles.size() > 0) {
            title.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(new ActivityConsole.LogfileAdapter(this, statistic.logfiles, true));
        } else {
            title.setText(getString(R.string.no_logfile_protocolled));
            recyclerView.setVisibility(View.GONE);
            // With no events the show-all link is hidden, though the listener below is still
            // attached to it.
            findViewById(R.id.eventsAll).setVisibility(View.GONE);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ActivityLogfile for the same report date, passed under the same extra name
                // this screen reads.
                Intent intent = new Intent(ActivityReportDisplay.this.getContext(), ActivityLogfile.class);
                intent.putExtra("report_date", statistic.date);
                startActivity(intent);
            }
        };

        findViewById(R.id.eventsAll).setOnClickListener(listener);
    }

    /**
     * Relies on statistic having been assigned; loadReport calls this only after setting it.
     */
    public final void showStatistics() {
        TextView tv = findViewById(R.id.blockedToday);
        tv.setText(String.valueOf(statistic.getBlockAmount()));

        setupAppsList();
        setupNewAppsList();
        setupEventsList();
    }
}
