/*
 * Checks how Statistics keeps per-day records in TinyDB under savekey_statistics_new. The list
 * holds the newest day first, is cut to max_reports entries, replaces an entry of the same day,
 * and gives either the past days or an empty record for a day it does not hold. It also checks the
 * launch counters: detected_last_days, a list of 30 daily block counts, and detected_overall, a
 * running total of launches.
 */
package melrarex.privacyprotector.microphoneblocker.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import melrarex.privacyprotector.microphoneblocker.AppTest;
import melrarex.privacyprotector.microphoneblocker.TinyDB;

/** The rules the console and report screens rest on. */
public class StatisticsTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final TinyDB db = new TinyDB(app);

    /**
     * The L suffix makes the product a long. As an int, 26 days is 2,246,400,000 ms, which passes
     * Integer.MAX_VALUE (2,147,483,647) and would wrap to a negative offset.
     */
    private static Date daysAgo(int days) {
        return new Date(System.currentTimeMillis() - days * 86400000L);
    }

    /**
     * Reads the stored list directly, in stored order. getObjectList hands back plain objects,
     * hence the cast.
     */
    private List<String> storedDates() {
        List<String> dates = new ArrayList<>();
        for (Object statistic : db.getObjectList("savekey_statistics_new", Statistics.Statistic.class)) dates.add(((Statistics.Statistic) statistic).date);
        return dates;
    }

    @Test
    public void addStatisticKeepsTheNewestUpToTheReportLimit() {
        // Twenty-six days are added oldest first, so the 26-days-ago entry is the one dropped: 25
        // remain, with 1 day ago at index 0 and 25 days ago at index 24. Expected dates come from
        // the Statistic constructor, so the check does not depend on the date's text form.
        db.putInt("max_reports", 25);
        for (int days = 26; days >= 1; days--) Statistics.addStatistic(app, new Statistics.Statistic(daysAgo(days)));
        List<String> dates = storedDates();
        assertEquals(25, dates.size());
        assertEquals(new Statistics.Statistic(daysAgo(1)).date, dates.get(0));
        assertEquals(new Statistics.Statistic(daysAgo(25)).date, dates.get(24));
    }

    @Test
    public void updateStatisticReplacesTheSameDayAndAddsANewOne() {
        // Neither day is stored yet, so both are added, and the newer one goes to index 0.
        // Updating the older day again replaces it where it stands, keeping two entries with it
        // still at index 1. One blocked app then gives a block amount of 1.
        Statistics.updateStatistic(app, new Statistics.Statistic(daysAgo(2)));
        Statistics.updateStatistic(app, new Statistics.Statistic(daysAgo(1)));
        Statistics.Statistic older = Statistics.getStatisticForDate(app, daysAgo(2));
        older.blockedApps.add("com.example.app");
        Statistics.updateStatistic(app, older);

        assertEquals(2, storedDates().size());
        assertEquals(older.date, storedDates().get(1));
        assertEquals(1, Statistics.getStatisticForDate(app, daysAgo(2)).getBlockAmount());
        assertEquals(0, Statistics.getStatisticForDate(app, daysAgo(1)).getBlockAmount());
    }

    @Test
    public void recordLaunchKeepsThirtyDaysAndCountsEveryCall() {
        // Two launches on the same day fill the daily list with 30 zeros, and the total counts
        // both calls.
        Statistics.recordLaunch(app);
        Statistics.recordLaunch(app);
        assertEquals(Collections.nCopies(30, 0), db.getIntList("detected_last_days"));
        assertEquals(2, db.getInt("detected_overall", 0));

        // The next day's first launch appends the last launch day's block count.
        Statistics.Statistic yesterday = new Statistics.Statistic(daysAgo(1));
        yesterday.blockedApps.add("com.example.a");
        yesterday.blockedApps.add("com.example.b");
        Statistics.updateStatistic(app, yesterday);
        // Setting the last launch to yesterday makes the next call see a new day. That call
        // appends yesterday's 2 blocked apps at index 29 and drops the oldest entry to keep 30,
        // and the total rises to 3.
        db.putString("Last_launch", new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(daysAgo(1)));
        Statistics.recordLaunch(app);
        ArrayList<Integer> days = db.getIntList("detected_last_days");
        assertEquals(30, days.size());
        assertEquals(2, (int) days.get(29));
        assertEquals(3, db.getInt("detected_overall", 0));
    }

    @Test
    public void pastDaysAndOneDaysStatisticComeFromStorage() {
        // Today's record is stored but left out of getPastStatistics, which returns only the
        // record from three days ago.
        Statistics.Statistic stored = new Statistics.Statistic(daysAgo(3));
        stored.logfiles.add(new Statistics.Logfile("event"));
        Statistics.addStatistic(app, stored);
        Statistics.addStatistic(app, new Statistics.Statistic(new Date()));
        assertEquals(stored.date, Statistics.getPastStatistics(app).get(0).date);
        assertEquals(1, Statistics.getPastStatistics(app).size());

        assertEquals("event", Statistics.getStatisticForDate(app, daysAgo(3)).logfiles.get(0).getEvent());
        // A day with no record gives a fresh, empty Statistic for that date. The stored count
        // stays at 2, so the lookup does not save it.
        Statistics.Statistic unknown = Statistics.getStatisticForDate(app, daysAgo(4));
        assertEquals(new Statistics.Statistic(daysAgo(4)).date, unknown.date);
        assertTrue(unknown.logfiles.isEmpty());
        assertEquals(2, storedDates().size());
    }
}
