/*
 * Shows every notification recorded for one day, named by the "report_date" extra in yyyyMMdd
 * form. It parses the date, loads that day's Statistics and lists its notifications through
 * ActivityConsole.NotificationAdapter, with no ad area. A missing date or any exception shows an
 * error toast and closes the screen.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.utility.BasicActivity;
import melrarex.privacyprotector.microphoneblocker.utility.Statistics;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

public class ActivityNotificationAll extends BasicActivity {

    public final void showNotificationList(Statistics.Statistic statistic) {
        RecyclerView recyclerView = findViewById(R.id.mRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // Reuses the notification adapter from ActivityConsole.
        recyclerView.setAdapter(new ActivityConsole.NotificationAdapter(this, statistic.notifications, false));

        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);

        try {
            String reportDate = getIntent().getStringExtra("report_date");

            // A missing or empty date throws so it joins the parse-failure path.
            if (reportDate != null && !reportDate.isEmpty()) {
                Utility.ToolbarHelper.setupToolbar(this, getString(R.string.header_notifications_all));
                showNotificationList(Statistics.getStatisticForDate(this, new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(reportDate)));
            } else throw new NullPointerException("missing information");
        } catch (Exception ignored) {
            // Catches any exception from parsing, loading or list setup, and closes the screen.
            Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the screen; the item still goes to the superclass.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

}
