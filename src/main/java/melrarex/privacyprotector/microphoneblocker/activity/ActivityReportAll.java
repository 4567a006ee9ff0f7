/*
 * Lists past daily statistics reports; tapping one opens it in ActivityReportDisplay, and a long
 * press starts a contextual action mode for selecting and deleting several. setupRecyclerView
 * loads the list from Statistics.getPastStatistics and shares that same list with
 * StatisticsAdapter. Selection lives in selectedPositions and actionMode, which the adapter reads
 * on every bind and the action mode callback updates. Deletion removes the chosen entries from the
 * shared list, writes the rest plus today's statistic to storage under savekey_statistics_new, and
 * installs a fresh adapter. The banner ad is chosen the same way as on the other screens.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.utility.BasicActivity;
import melrarex.privacyprotector.microphoneblocker.utility.CustomDialog;
import melrarex.privacyprotector.microphoneblocker.utility.SingletonApplication;
import melrarex.privacyprotector.microphoneblocker.utility.Statistics;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

public class ActivityReportAll extends BasicActivity {

    public SingletonApplication app = null;

    /**
     * Adapter positions of the selected rows, kept as boxed Integers so remove(Integer) deletes by
     * value; emptied whenever the action mode ends.
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Non-null only while the contextual action mode is open; its presence switches a row tap from
     * opening a report to toggling its selection.
     */
    public ActionMode actionMode;
    public AdView adView;
    public com.facebook.ads.AdView fbAdView;

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public RecyclerView recyclerView;
    public StatisticsAdapter adapter;
    /**
     * The same list object the adapter shows, so removing entries here changes what the list
     * displays.
     */
    public List<Statistics.Statistic> statistics;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        Utility.ToolbarHelper.setupToolbar(this, getString(R.string.header_reports_all));

        // The list is filled before the ad setup, which may return early on the Google banner
        // path.
        setupRecyclerView();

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

    public final void setupRecyclerView() {
        recyclerView = findViewById(R.id.mRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // With no item animator, the full and range rebinds done when selection changes are
        // applied without animation.
        recyclerView.setItemAnimator(null);
        statistics = Statistics.getPastStatistics(this);
        adapter = new StatisticsAdapter(this, statistics);
        recyclerView.setAdapter(adapter);
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
    }

    /**
     * Only the statistic's date string is passed on; the display screen loads the statistic for
     * that date itself.
     */
    public void openReport(Statistics.Statistic statistic, int position) {
        Intent intent = new Intent(ActivityReportAll.this, ActivityReportDisplay.class);
        intent.putExtra("report_date", statistic.date);
        startActivity(intent);
    }

    /**
     * Non-static so it can read the activity's selection state and call openReport; it reuses the
     * ViewHolder defined in ActivityConsole.ReportAdapter.
     */
    public class StatisticsAdapter extends RecyclerView.Adapter<ActivityConsole.ReportAdapter.ViewHolder> {
        public Context context;
        public LayoutInflater inflater;
        public List<Statistics.Statistic> statistics;

        public StatisticsAdapter(Context context, List<Statistics.Statistic> statistics) {
            this.statistics = statistics;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return statistics.size();
        }

        @Override
        public void onBindViewHolder(final ActivityConsole.ReportAdapter.ViewHolder holder, int position) {
            final Statistics.Statistic statistic = statistics.get(position);
            // The checkbox reflects selectedPositions and can be clicked, and endLayout is shown,
            // only while the action mode is open.
            holder.checkBox.setChecked(selectedPositions.contains(position));
            holder.checkBox.setEnabled(actionMode != null);
            holder.checkBox.setClickable(actionMode != null);
            holder.endLayout.setVisibility(actionMode != null ? View.VISIBLE : View.GONE);
            // The divider is hidden under the last row; INVISIBLE keeps its space so that row
            // keeps the same height.
            holder.divider.setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);


            String dateStr = statistic.date;
            try {
                // Dates are stored as yyyyMMdd and parse to midnight of that day. If adding one
                // day to that instant lands on today, the report is from yesterday; older dates go
                // through Utility.formatDate, and an unparseable string is shown as it is.
                Date date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(dateStr);
                if (DateUtils.isToday(date.getTime())) holder.title.setText(context.getString(R.string.today));
                else if (DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS)) holder.title.setText(context.getString(R.string.yesterday));
                else holder.title.setText(Utility.formatDate(context, date.getTime()));
            } catch (Exception ex) {
                holder.title.setText(dateStr);
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionMode != null) {
                        // The position is read at click time rather than captured at bind time,
                        // and boxed so that remove below deletes the value instead of the element
                        // at that index.
                        Integer position = holder.getAdapterPosition();
                        boolean selected = selectedPositions.contains(position);

                        if (selected) {
                            selectedPositions.remove(position);
                            holder.checkBox.setChecked(false);
                        } else {
                            selectedPositions.add(position);
                            holder.checkBox.setChecked(true);
                        }
                        // The action mode title shows how many reports are now selected.
                        actionMode.setTitle(selectedPositions.size() + " " + getString(R.string.reportsAll_report));
                    } else {
                        openReport(statistic, holder.getAdapterPosition());
                    }
                }
            };

            holder.checkBox.setOnClickListener(listener);
            holder.itemView.setOnClickListener(listener);

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The first long press selects this row, opens the action mode and rebinds
                    // every row so all checkboxes appear; a long press during the action mode acts
                    // like a tap and toggles the row.
                    if (actionMode == null) {
                        selectedPositions.add(holder.getAdapterPosition());
                        actionMode = ActivityReportAll.this.startActionMode(actionModeCallback);
                        notifyDataSetChanged();
                    }
                    else {
                        holder.itemView.performClick();
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }

        @Override
        public ActivityConsole.ReportAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ActivityConsole.ReportAdapter.ViewHolder(inflater.inflate(R.layout.adapter_console_report, parent, false));
        }
    }

    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @SuppressLint("ResourceType")
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.action_select_all:
                    // Select all toggles: when every row is already selected it clears the
                    // selection, otherwise it selects each index from 0 to count-1, e.g. 3 of 5
                    // selected becomes all 5.
                    if (selectedPositions.size() >= adapter.getItemCount()) {
                        selectedPositions.clear();
                    } else {
                        selectedPositions.clear();
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            selectedPositions.add(i);
                        }
                    }
                    mode.setTitle(selectedPositions.size() + " " + getString(R.string.reportsAll_report));
                    // Rebinds every row so each checkbox matches the new selection.
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    return true;
                case R.id.action_delete:
                    // With nothing selected no dialog is shown; the click is still consumed.
                    if (!selectedPositions.isEmpty()) {
                        final CustomDialog deleteDialog = new CustomDialog(ActivityReportAll.this);
                        deleteDialog.showTitleRes(R.string.dialog_reportsAll_title);
                        deleteDialog.showMessage(String.format(Locale.getDefault(), getString(R.string.dialog_reportsAll_desc), selectedPositions.size()));
                        deleteDialog.showPositiveRes(android.R.string.ok, new DialogInterface.OnClickListener() {



                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Sorting and removing from the highest index down keeps the lower
                                // indices valid: with [1, 3], removing index 3 first leaves index
                                // 1 unchanged, while removing 1 first would move the old third
                                // entry to index 2. intValue makes remove take an index, not an
                                // object.
                                Collections.sort(selectedPositions);
                                for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                                    statistics.remove(selectedPositions.get(i).intValue());
                                }
                                // The stored list is a copy with today's statistic from
                                // getStatisticForDate inserted at index 0; the list on screen does
                                // not get that entry.
                                List<Statistics.Statistic> savedStatistics = new ArrayList<>(ActivityReportAll.this.statistics);
                                savedStatistics.add(0, Statistics.getStatisticForDate(ActivityReportAll.this, new Date()));
                                db.putObjectList("savekey_statistics_new", new ArrayList<>(savedStatistics));

                                // A new adapter on the trimmed list replaces the old one;
                                // mode.finish then runs onDestroyActionMode, which clears the
                                // selection and notifies this new adapter.
                                adapter = new StatisticsAdapter(ActivityReportAll.this, ActivityReportAll.this.statistics);
                                recyclerView.setAdapter(adapter);

                                mode.finish();
                            }
                        });
                        deleteDialog.showNegativeRes(android.R.string.cancel, null);
                        deleteDialog.show();
                    }


                    return true;
            }
            // Any other menu item is left unhandled.
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_action_mode, menu);
            // The action mode is started right after the long-pressed row is added, so the first
            // title counts that one report.
            mode.setTitle(selectedPositions.size() + " " + getString(R.string.reportsAll_report));
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode makes taps open reports again, and the full rebind hides every
            // checkbox.
            actionMode = null;
            selectedPositions.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu never changes after creation, so nothing needs updating here.
            return false;
        }
    };
}
