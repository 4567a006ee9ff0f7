/*
 * Keeps the app's logging data in TinyDB storage: a newest-first list of per-day Statistic records
 * under "savekey_statistics_new", per-package lists of access timestamps, an "ignore_always"
 * package list, and launch counters. recordAccess prepends timestamps that isRecentlyAccessed
 * later reads. addStatistic and updateStatistic maintain the day list that getStatisticForDate,
 * getPastStatistics and recordLaunch read back. recordLaunch folds the previous launch day's block
 * count into a 30-entry history. The statistic, launch and access writers return early when
 * "disable_logging" is set, but the ignore-list methods do not check it, and each call opens its
 * own TinyDB, reads the whole list, changes it and writes it back.
 */
package melrarex.privacyprotector.microphoneblocker.utility;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import melrarex.privacyprotector.microphoneblocker.TinyDB;
import melrarex.privacyprotector.microphoneblocker.activity.Settings;

/**
 * privacyScan info
 */
public class Statistics {

    /**
     * Prepends the record so the newest addition sits at index 0, then drops the last (oldest)
     * entry when the size passes Settings.getMaxReports. Only one entry is dropped per call: with
     * a cap of 3 and 3 stored, the add makes 4 and the removal leaves 3, but a list already above
     * a lowered cap shrinks by just one per call.
     */
    public static void addStatistic(Context context, Statistic statistic) {
        TinyDB tinyDB = new TinyDB(context);

        //privacyScan disabled --> return
        if (tinyDB.getBoolean("disable_logging", false)) {
            return;
        }

        ArrayList<Object> storedStatistics = tinyDB.getObjectList("savekey_statistics_new", Statistic.class);

        storedStatistics.add(0, statistic);
        if (storedStatistics.size() > Settings.getMaxReports(context)) {
            storedStatistics.remove(storedStatistics.size() - 1);
        }

        tinyDB.putObjectList("savekey_statistics_new", storedStatistics);
    }

    /**
     * Runs the day rollover once per calendar day: when the stored "Last_launch" day differs from
     * today, the block count of that earlier day is appended to "detected_last_days", which is
     * held at 30 entries with the oldest at index 0.
     */
    public static void recordLaunch(Context context) {
        TinyDB tinyDB = new TinyDB(context);

        //privacyScan disabled --> return
        if (tinyDB.getBoolean("disable_logging", false)) {
            return;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        String currentDay = simpleDateFormat.format(new Date());
        // The "2016/01/01" default marks that no launch was ever recorded; it is also the date
        // parsed below on the first rollover, where getStatisticForDate yields a fresh record with
        // a zero block count unless one is stored for that date.
        String lastDay = tinyDB.getString("Last_launch", "2016/01/01");

        if (!lastDay.equals(currentDay)) {
            ArrayList<Integer> detected_last_days = tinyDB.getIntList("detected_last_days");

            //if first launch --> add values
            if (lastDay.equals("2016/01/01")) {
                // Pads the front with zeros up to 30 so the history is full from the start; from
                // an empty list this gives 30 zeros, the append below makes 31 and the trim brings
                // it back to 30.
                while (detected_last_days.size() < 30) {
                    detected_last_days.add(0, 0);
                }
            }

            // Written before parsing, so even if parsing fails below, today counts as handled and
            // the rollover is not tried again until the day changes.
            tinyDB.putString("Last_launch", currentDay);
            try {
                // Parsed with the same yyyy/MM/dd pattern it was stored in; getStatisticForDate
                // then reformats it as yyyyMMdd to match Statistic.date.
                Date date = simpleDateFormat.parse(lastDay);
                Statistic statistic = getStatisticForDate(context, date);
                detected_last_days.add(statistic.getBlockAmount());

                //only save last 30 days
                if (detected_last_days.size() > 30) {
                    detected_last_days.remove(0);
                }
                tinyDB.putIntList("detected_last_days", detected_last_days);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Reached on same-day calls too, so this grows once per call that passes the logging
        // check, not once per day.
        tinyDB.putInt("detected_overall", tinyDB.getInt("detected_overall", 0) + 1);
    }

    /**
     * Appends only when the package is missing and writes only then; unlike the statistic writers
     * it does not check "disable_logging".
     */
    public static void addIgnoredApp(Context context, String packageName) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<String> ignoredApps = tinyDB.getStringList("ignore_always");
        if (!ignoredApps.contains(packageName)) {
            ignoredApps.add(packageName);
            tinyDB.putStringList("ignore_always", ignoredApps);
        }
    }

    /**
     * Returns true only when both the newest denied access and the newest permitted access are
     * more than 10 minutes (600,000 ms) old, or when a stored timestamp cannot be parsed; ignored
     * apps return false at once, since isLicenseValid returns true. Example: a denial 5 minutes
     * ago gives 300,000, not above the limit, so false; both 15 minutes ago gives true.
     */
    public static boolean isRecentlyAccessed(Context context, String packageName) {
        if (isIgnoredApp(context, packageName) && ThisAppCompatActivity.isLicenseValid(context)) return false;

        TinyDB tinyDB = new TinyDB(context);
        // Index 0 holds the newest timestamp because recordAccess prepends; the key is the package
        // name for denied access and the package name plus "_canAccess" for permitted access.
        ArrayList<String> lastAccessedTimeList = tinyDB.getStringList(packageName);
        ArrayList<String> lastAccessedTrueTimeList = tinyDB.getStringList(packageName + "_canAccess");
        // Format: Date + time
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        try {
            long falseTimeDiff;
            long trueTimeDiff;

            if (lastAccessedTimeList.isEmpty()) {
                // Integer.MAX_VALUE milliseconds is about 24.8 days, well past the 10-minute
                // window, so a package with no record of this kind does not hold the result at
                // false.
                falseTimeDiff = Integer.MAX_VALUE;
            } else {
                Date lastFalse = dateFormat.parse(lastAccessedTimeList.get(0));
                falseTimeDiff = getTimeDifference(lastFalse, new Date());
            }
            if (lastAccessedTrueTimeList.isEmpty()) {
                trueTimeDiff = Integer.MAX_VALUE;
            } else {
                Date lastTrue = dateFormat.parse(lastAccessedTrueTimeList.get(0));
                trueTimeDiff = getTimeDifference(lastTrue, new Date());
            }

            long compareTime;
            // A future timestamp on either side sets compareTime to Integer.MAX_VALUE, leaving
            // trueTimeDiff to decide: a future permitted timestamp is negative there and yields
            // false, while a future denied timestamp alone yields true if the last permitted
            // access is over 10 minutes old.
            if (trueTimeDiff < 0) {
                //timestamp lies in the future --> ignore
                compareTime = Integer.MAX_VALUE;
            } else if (falseTimeDiff < 0) {
                //timestamp lies in the future --> ignore
                compareTime = Integer.MAX_VALUE;
            } else {
                //compare time since is recently denied access and recently had permission
                compareTime = falseTimeDiff;
            }

            //Were the last denied access and the last permitted access both more than 10min ago?
            if (compareTime > 10 * 60 * 1000 && trueTimeDiff > 10 * 60 * 1000) {
                return true;
            }
        } catch (ParseException e) {
            // An unparseable stored timestamp is treated the same as no recent access.
            return true;
        }
        return false;
    }

    public static boolean isIgnoredApp(Context context, String packageName) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<String> ignoredApps = tinyDB.getStringList("ignore_always");
        return ignoredApps.contains(packageName);
    }

    /**
     * Milliseconds from before to now, negative when before is later. A null argument throws
     * inside the try and is answered with Integer.MAX_VALUE, the same value callers use for "no
     * record".
     */
    public static long getTimeDifference(Date before, Date now) {
        try {
            return now.getTime() - before.getTime();
        } catch (Exception e) {
            //return huge time difference
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Scans the stored list from index 0 and returns the first record whose yyyyMMdd string
     * matches. When none matches, a new empty Statistic for that date is returned without being
     * stored; changes to it persist only through updateStatistic or addStatistic.
     */
    public static Statistic getStatisticForDate(Context context, Date date) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<Object> list = tinyDB.getObjectList("savekey_statistics_new", Statistic.class);
        String dateToSearch = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);
        for (int i = 0; i < list.size(); i++) {
            if (dateToSearch.equals(((Statistic) list.get(i)).date)) {
                return (Statistic) list.get(i);
            }
        }

        return new Statistic(date);
    }

    /**
     * returns a List with all Statistics since the installation
     * except today's date
     */
    public static List<Statistic> getPastStatistics(Context context) {
        // Copies the stored list in order, skipping index 0 only when its date is today. Any
        // exception, such as a record with a null date, ends the copy and returns what was
        // collected so far, so a failure at index 0 returns an empty list.
        ArrayList<Statistic> pastStatistics = new ArrayList<>();
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            TinyDB tinyDB = new TinyDB(context);
            ArrayList<Object> storedStatistics = tinyDB.getObjectList("savekey_statistics_new", Statistic.class);

            for (int i = 0; i < storedStatistics.size(); i++) {
                //1. check if newest statistic belongs to today --> if yes then ignore
                if (i == 0 && ((Statistic) storedStatistics.get(0)).date.equals(dateFormat.format(new Date()))) {
                    //skip
                } else {
                    pastStatistics.add((Statistic) storedStatistics.get(i));
                }

            }
        } catch (Exception e) {
            // do nothing
        }

        return pastStatistics;
    }

    /**
     * Record every access
     */
    public static void recordAccess(Context context, String packageName, boolean hadPermission) {
        // Prepends a yyyyMMddHHmmss timestamp so isRecentlyAccessed finds the newest at index 0;
        // the same key expression picks the list for reading and for writing, so permitted and
        // denied accesses stay in separate lists.
        TinyDB tinyDB = new TinyDB(context);
        //  privacyScan disabled --> return
        if (tinyDB.getBoolean("disable_logging", false)) {
            return;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

        //Def
        ArrayList<String> accessTimes = tinyDB.getStringList(hadPermission ? packageName + "_canAccess" : packageName);

        //Process
        accessTimes.add(0, dateFormat.format(new Date()));

        //Save
        tinyDB.putStringList(hadPermission ? packageName + "_canAccess" : packageName, accessTimes);
    }

    /**
     * Returns whether the package was on the list, rewriting it only in that case; addIgnoredApp
     * keeps the list free of duplicates, so one removal clears the package.
     */
    public static boolean removeIgnoredApp(Context context, String packageName) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<String> ignoredApps = tinyDB.getStringList("ignore_always");
        if (ignoredApps.contains(packageName)) {
            ignoredApps.remove(packageName);
            tinyDB.putStringList("ignore_always", ignoredApps);
            return true;
        }
        return false;
    }

    /**
     * Replaces a Statistic with a modification
     */
    public static void updateStatistic(Context context, Statistic updatedStatistic) {
        // Replaces the first stored record with the same date and keeps its position; with no
        // match it falls back to addStatistic, which prepends and applies the size cap. The
        // logging check comes after the read, so a disabled state still reads the list but writes
        // nothing.
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<Object> statistics = tinyDB.getObjectList("savekey_statistics_new", Statistic.class);

        //privacyScan disabled --> return
        if (tinyDB.getBoolean("disable_logging", false)) {
            return;
        }

        int foundAt = -1;
        for (int i = 0; i < statistics.size(); i++) {
            if (updatedStatistic.date.equals(((Statistic) statistics.get(i)).date)) {
                foundAt = i;
                break;
            }
        }

        if (foundAt >= 0) {
            // Inserting at foundAt pushes the old record to foundAt + 1, which the next line
            // removes: for [A, B] with B' sharing B's date, the list goes [A, B', B] and then [A,
            // B'].
            statistics.add(foundAt, updatedStatistic);
            statistics.remove(foundAt + 1);
            tinyDB.putObjectList("savekey_statistics_new", statistics);
        } else {
            addStatistic(context, updatedStatistic);
        }
    }

    /**
     * One day's record keyed by its yyyyMMdd date string; getBlockAmount counts the entries in
     * blockedApps, duplicates included, and is the value recordLaunch stores for each day.
     */
    public static class Statistic {
        public ArrayList<String> blockedApps = new ArrayList<>();
        public ArrayList<Logfile> logfiles = new ArrayList<>();
        public String date;
        public ArrayList<String> detectedApps = new ArrayList<>();
        public ArrayList<String> allowedApps = new ArrayList<>();
        public ArrayList<Notification> notifications = new ArrayList<>();

        public Statistic(Date date) {
            this.date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);
        }

        public int getBlockAmount() {
            return blockedApps.size();
        }
    }

    public static class Logfile {
        /**
         * The field initializer runs when the object is created, so each entry carries its
         * creation time in yyyyMMddHHmmss form.
         */
        public String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        public String event;

        public Logfile(String event) {
            this.event = event;
        }

        public String getEvent() {
            return event;
        }

        public String getTime() {
            return time;
        }
    }

    /**
     * A notification entry stamped with its creation time; the constructor overwrites the Normal
     * default of type with its argument.
     */
    public static class Notification {
        public String title;
        public String contentText;
        public String timeStamp;
        public Type type = Type.Normal;

        public Notification(Type type, String title, String contentText) {
            this.type = type;
            this.title = title;
            this.contentText = contentText;
            this.timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        }

        public String getContentText() {
            return contentText;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public Type getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public enum Type {
            Normal,
            privacyScan
        }
    }
}
