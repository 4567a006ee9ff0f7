/*
 * Builds a dashboard from one day's Statistics record and the list of past records, refilled on
 * every resume. onResume reads today's record once, writes the two counters, then passes each list
 * to showList, which attaches a layout manager and an adapter and switches between the rows and an
 * empty-state text. The event and notice previews share EventAdapter, which caps its rows when
 * preview is true; ReportAdapter always caps; BlockedAdapter shows every distinct package. Taps on
 * rows and links start other screens with a report date or a package name as an extra, and
 * formatTime turns stored timestamps into display text.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.utility.Statistics;
import melrarex.privacyprotector.microphoneblocker.utility.ThisAppCompatActivity;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

/**
 * The protection console: today's blocked count, the overall count, and short lists of today's
 * events, notices and blocked apps and of the past reports, each with a link to its full screen.
 */
public class ActivityConsole extends ThisAppCompatActivity {

    /**
     * Preview lists show at most this many rows; the "all" links open the full lists.
     */
    public static final int PREVIEW_ROWS = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_console);
        // Authentication is started in onCreate right after the layout is set, so it runs once per
        // creation and not on each resume.
        launchAuthentication(1);
        Utility.ToolbarHelper.setupToolbar(this, getString(R.string.sidebar_menu_title_protectionconsole));
    }

    /**
     * Rebuilt on every resume, so reports deleted on another screen disappear here too.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Declared final because the click listener below captures it and reads its date when a
        // link is tapped.
        final Statistics.Statistic today = Statistics.getStatisticForDate(this, new Date());
        ((TextView) findViewById(R.id.blockedToday)).setText(String.valueOf(today.getBlockAmount()));
        ((TextView) findViewById(R.id.detectedOverall)).setText(String.valueOf(db.getInt("detected_overall", 0)));

        View.OnClickListener openToday = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both links and picks the screen by the tapped view's id:
                // eventsAll opens the log screen, and any other view (the notices link) opens the
                // full notices screen. Both get today's date under "report_date".
                Class<?> screen = v.getId() == R.id.eventsAll ? ActivityLogfile.class : ActivityNotificationAll.class;
                startActivity(new Intent(ActivityConsole.this, screen).putExtra("report_date", today.date));
            }
        };
        // Preview is true, so at most PREVIEW_ROWS rows show; for example, 7 logfiles give 3 rows,
        // while 2 give 2.
        showList(R.id.eventsRecyclerView, R.id.eventsText, R.id.eventsAll, today.logfiles.isEmpty(), new LinearLayoutManager(this), new LogfileAdapter(this, today.logfiles, true));
        findViewById(R.id.eventsAll).setOnClickListener(openToday);
        showList(R.id.notificationsRecyclerView, R.id.notificationsText, R.id.notificationsAll, today.notifications.isEmpty(), new LinearLayoutManager(this), new NotificationAdapter(this, today.notifications, true));
        findViewById(R.id.notificationsAll).setOnClickListener(openToday);

        // The reports preview has no preview flag of its own because ReportAdapter always caps at
        // PREVIEW_ROWS; its link opens the full report list with no extras.
        List<Statistics.Statistic> pastStatistics = Statistics.getPastStatistics(this);
        showList(R.id.reportsRecyclerView, R.id.reportsText, R.id.reportsAll, pastStatistics.isEmpty(), new LinearLayoutManager(this), new ReportAdapter(this, pastStatistics));
        findViewById(R.id.reportsAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityConsole.this, ActivityReportAll.class));
            }
        });

        // Passing through a HashSet drops repeats, so an app blocked three times today gets one
        // cell: ["a", "b", "a"] gives 2 cells. A HashSet has no defined order, so the order of the
        // cells may differ between resumes.
        List<String> blocked = new ArrayList<>(new HashSet<>(today.blockedApps));
        // allId is 0 because the blocked apps have no "all" link; the grid puts 5 cells in a row.
        showList(R.id.appsRecyclerView, R.id.appsText, 0, blocked.isEmpty(), new GridLayoutManager(this, 5), new BlockedAdapter(this, blocked));
    }

    /**
     * An empty list shows its text in place of the rows and hides its "all" link (0: none).
     */
    public final void showList(int listId, int emptyTextId, int allId, boolean empty, RecyclerView.LayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
        RecyclerView recyclerView = findViewById(listId);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        // The list and its empty text always get opposite visibilities. GONE rather than INVISIBLE
        // removes the hidden one from the layout, so it takes no space.
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        findViewById(emptyTextId).setVisibility(empty ? View.VISIBLE : View.GONE);
        // An allId of 0 means there is no link, and no view is looked up for it.
        if (allId != 0) findViewById(allId).setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After finish() the item is still passed to the superclass, and its result is returned
        // for every item.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stored times are yyyyMMddHHmmss; one that does not parse is shown as stored.
     */
    public static String formatTime(Context context, String time) {
        try {
            // The pattern is 14 digits, year to second, parsed in the default locale.
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing, and parse(String) accepts a matching prefix and ignores any trailing
            // characters.
            return Utility.formatDateTime(context, new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(time).getTime());
        } catch (ParseException | NullPointerException e) {
            // A null time makes parse throw NullPointerException, which is caught here, so null
            // comes back as null; any text that does not parse comes back unchanged.
            return time;
        }
    }

    /**
     * A single holder type serves both event adapters, since both inflate the same row layout with
     * an event text and a time text.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder {
        public TextView event, time;

        public EventViewHolder(View view) {
            super(view);
            event = view.findViewById(R.id.mEvent);
            time = view.findViewById(R.id.mTime);
        }
    }

    /**
     * One event row per item, newest first; a preview shows only the first few.
     */
    public abstract static class EventAdapter<T> extends RecyclerView.Adapter<EventViewHolder> {
        /**
         * The context is used to inflate rows and is passed to formatTime.
         */
        public Context context;
        /**
         * The adapter keeps this list as given and does not copy it, so it shows rows in the
         * list's own order.
         */
        public ArrayList<T> items;
        public boolean preview;

        public EventAdapter(Context context, ArrayList<T> items, boolean preview) {
            this.context = context;
            this.items = items;
            this.preview = preview;
        }

        @Override
        public int getItemCount() {
            // When preview is true the count is min(3, size); for example, 10 items give 3 and 1
            // item gives 1. When preview is false every item is shown.
            return preview ? Math.min(PREVIEW_ROWS, items.size()) : items.size();
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view to itself.
            return new EventViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_console_events, parent, false));
        }
    }

    public static class LogfileAdapter extends EventAdapter<Statistics.Logfile> {
        public LogfileAdapter(Context context, ArrayList<Statistics.Logfile> logfiles, boolean preview) {
            super(context, logfiles, preview);
        }

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            holder.event.setText(items.get(position).getEvent());
            // The stored time goes through formatTime, so a value that does not parse still shows
            // as raw text and does not crash the bind.
            holder.time.setText(formatTime(context, items.get(position).getTime()));
        }
    }

    public static class NotificationAdapter extends EventAdapter<Statistics.Notification> {
        public NotificationAdapter(Context context, ArrayList<Statistics.Notification> notifications, boolean preview) {
            super(context, notifications, preview);
        }

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            Statistics.Notification notification = items.get(position);
            // Title and content text are joined with ": "; string concatenation prints a null part
            // as "null".
            holder.event.setText(notification.getTitle() + ": " + notification.getContentText());
            holder.time.setText(formatTime(context, notification.getTimeStamp()));
        }
    }

    /**
     * The past reports, a preview of the first few; a row opens the day's report.
     */
    public static class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ViewHolder> {
        public Context context;
        public List<Statistics.Statistic> statistics;

        public ReportAdapter(Context context, List<Statistics.Statistic> statistics) {
            this.context = context;
            this.statistics = statistics;
        }

        @Override
        public int getItemCount() {
            // The count is always capped at PREVIEW_ROWS; the full list is only on the screen the
            // reports link opens.
            return Math.min(PREVIEW_ROWS, statistics.size());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_console_report, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Statistics.Statistic statistic = statistics.get(position);
            try {
                // Report dates use the 8-digit yyyyMMdd form, unlike event times, and are
                // formatted as a date only; a date that does not parse shows as stored.
                holder.title.setText(Utility.formatDate(context, new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(statistic.date).getTime()));
            } catch (ParseException e) {
                holder.title.setText(statistic.date);
            }
            // Preview rows hide the end area, and the checkbox is left as the layout defines it.
            holder.endLayout.setVisibility(View.GONE);
            // The divider uses getItemCount rather than the list size, so with 5 reports the third
            // row (position 2) is the last one shown and gets no visible divider. INVISIBLE keeps
            // its space, so all rows stay the same height.
            holder.divider.setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured statistic's date is the only extra, under the same
                    // "report_date" key the today links use.
                    context.startActivity(new Intent(context, ActivityReportDisplay.class).putExtra("report_date", statistic.date));
                }
            });
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public AppCompatCheckBox checkBox;
            public View endLayout, divider;
            public TextView title;

            public ViewHolder(View view) {
                super(view);
                checkBox = view.findViewById(R.id.checkBox);
                endLayout = view.findViewById(R.id.endLayout);
                divider = view.findViewById(R.id.divider);
                title = view.findViewById(R.id.title);
            }
        }
    }

    /**
     * Icon and label cells for package names; a cell opens the app's details. A name that is not
     * an installed package shows the launcher icon and the name as stored.
     */
    public static class BlockedAdapter extends RecyclerView.Adapter<BlockedAdapter.ViewHolder> {
        public Context context;
        public List<String> packageNames;

        public BlockedAdapter(Context context, List<String> packageNames) {
            this.context = context;
            this.packageNames = packageNames;
        }

        @Override
        public int getItemCount() {
            // The grid has no cap, unlike the previews above; every distinct package gets a cell.
            return packageNames.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_console_blocked, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final String packageName = packageNames.get(position);
            try {
                // getApplicationIcon throws NameNotFoundException for a package that is not
                // installed, and the catch falls back to the app's own launcher icon.
                holder.icon.setImageDrawable(context.getPackageManager().getApplicationIcon(packageName));
            } catch (PackageManager.NameNotFoundException e) {
                holder.icon.setImageResource(R.mipmap.ic_launcher);
            }
            // The label is looked up every time a cell is bound, not cached, so it follows the
            // package's current state.
            holder.title.setText(Utility.getAppLabel(context, packageName));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail screen gets the package name under "package", the same key
                    // StartActivity uses for its details action.
                    context.startActivity(new Intent(context, ActivityAppDisplay.class).putExtra("package", packageName));
                }
            });
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView title;

            public ViewHolder(View view) {
                super(view);
                icon = view.findViewById(R.id.mIcon);
                title = view.findViewById(R.id.mTitle);
            }
        }
    }
}
