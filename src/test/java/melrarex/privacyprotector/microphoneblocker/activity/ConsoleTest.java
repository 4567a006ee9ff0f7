/*
 * Tests the console and report screens against Statistics data written directly. block() adds a
 * notice, a log entry and a blocked app to one day's Statistic, and install() registers a fake
 * package with a fixed version, permissions and label. The lists are RecyclerViews that create no
 * rows until measured and laid out, which list() does before rows are counted or clicked. next()
 * takes the next started activity and checks which screen it is, and day(n) gives the yyyyMMdd
 * text the screens expect in report_date.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import melrarex.privacyprotector.microphoneblocker.AppTest;
import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.TinyDB;
import melrarex.privacyprotector.microphoneblocker.utility.Statistics;

/** Jobs 10 to 13: the console, past reports, a day's report, log and notices, an app's details. */
public class ConsoleTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static String day(int daysAgo) {
        // daysAgo * 86400000L is worked out in long, so 2 gives a time 172,800,000 ms back.
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }

    /** Records a blocked access the way WidgetNotification.showPrivacyScanNotification does. */
    private void block(int daysAgo, String packageName) {
        // Loads that day's Statistic, or starts one for it. Entries are inserted at index 0, so
        // the newest comes first.
        Statistics.Statistic stat = Statistics.getStatisticForDate(app, new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        stat.notifications.add(0, new Statistics.Notification(Statistics.Notification.Type.privacyScan, "Privacy Scan", "Blocked " + packageName));
        stat.logfiles.add(0, new Statistics.Logfile("Blocked " + packageName));
        stat.blockedApps.add(0, packageName);
        Statistics.recordLaunch(app);
        Statistics.updateStatistic(app, stat);
    }

    private static RecyclerView list(Activity activity, int id) {
        RecyclerView recyclerView = activity.findViewById(id);
        recyclerView.measure(0, 0);
        // measure(0, 0) passes UNSPECIFIED specs, and the 1000 by 2000 box gives room for every
        // row these tests create.
        recyclerView.layout(0, 0, 1000, 2000);
        return recyclerView;
    }

    private static Intent next(Activity activity, Class<?> screen) {
        // Throws NullPointerException when nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void consoleShowsTodayAndOpensEachScreen() {
        block(2, "com.example.old");
        block(0, "com.example.spy");
        block(0, "com.example.spy");

        ActivityConsole console = Robolectric.buildActivity(ActivityConsole.class).setup().get();
        // Two blocks today, and three overall: one two days ago plus two today.
        assertEquals("2 3", text(console, R.id.blockedToday) + " " + text(console, R.id.detectedOverall));
        // The two blocks today give two events and two notices.
        assertEquals(2, list(console, R.id.eventsRecyclerView).getChildCount());
        assertEquals(2, list(console, R.id.notificationsRecyclerView).getChildCount());
        console.findViewById(R.id.eventsAll).performClick();
        assertEquals(day(0), next(console, ActivityLogfile.class).getStringExtra("report_date"));
        console.findViewById(R.id.notificationsAll).performClick();
        assertEquals(day(0), next(console, ActivityNotificationAll.class).getStringExtra("report_date"));
        console.findViewById(R.id.reportsAll).performClick();
        next(console, ActivityReportAll.class);
        // Row 0 is the only past report, from two days ago.
        list(console, R.id.reportsRecyclerView).getChildAt(0).performClick();
        assertEquals(day(2), next(console, ActivityReportDisplay.class).getStringExtra("report_date"));
        RecyclerView apps = list(console, R.id.appsRecyclerView);
        // The same app blocked twice today is listed once.
        assertEquals(1, apps.getChildCount());
        apps.getChildAt(0).performClick();
        assertEquals("com.example.spy", next(console, ActivityAppDisplay.class).getStringExtra("package"));
    }

    /** The reports list starts on the first screen and runs past its bottom, below today's lists. */
    @Test
    @Config(qualifiers = "h700dp")
    public void everyPastReportKeepsItsRowBelowTodaysLists() {
        // Three past days plus today; the h700dp screen is short, so the reports list starts near
        // its bottom.
        for (int daysAgo = 3; daysAgo >= 1; daysAgo--) block(daysAgo, "com.example.old");
        block(0, "com.example.spy");

        ActivityConsole console = Robolectric.buildActivity(ActivityConsole.class).setup().get();
        RecyclerView reports = console.findViewById(R.id.reportsRecyclerView);
        int[] position = new int[2];
        reports.getLocationInWindow(position);
        // The list's top is inside the window and all three past rows are bound, even though the
        // list runs past the bottom.
        assertTrue(position[1] < console.getWindow().getDecorView().getHeight());
        assertEquals(3, reports.getChildCount());
    }

    @Test
    public void consoleAsksForThePinFirst() {
        new TinyDB(app).putString("Build", "1234");
        ActivityConsole console = Robolectric.buildActivity(ActivityConsole.class).setup().get();
        // The intent carries activity 1, so the pad returns to the console once unlocked.
        assertEquals(1, next(console, ActivityAuthentication.class).getIntExtra("activity", 0));
        assertTrue(console.isFinishing());
    }

    /** A real long press: down, held past the long-press timeout, then up. */
    private static void pressAndHold(View row) {
        long down = SystemClock.uptimeMillis();
        // Down and up share the same down time; one second of looper time outlasts the long-press
        // timeout, so the long click fires before the up.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsListPastDaysAndDeleteTheChosenOnes() {
        // Four days are written, and today is not listed, which leaves three rows.
        for (int daysAgo = 3; daysAgo >= 0; daysAgo--) block(daysAgo, "com.example.app");

        ActivityReportAll reports = Robolectric.buildActivity(ActivityReportAll.class).setup().get();
        RecyclerView rows = list(reports, R.id.mRecyclerView);
        assertEquals(3, rows.getChildCount());
        // Rows run newest first, so row 2 is the report from three days ago.
        rows.getChildAt(2).performClick();
        assertEquals(day(3), next(reports, ActivityReportDisplay.class).getStringExtra("report_date"));

        pressAndHold(rows.getChildAt(0));
        assertEquals(Arrays.asList(0), reports.selectedPositions);
        // In selection mode a long press toggles its row once.
        pressAndHold(list(reports, R.id.mRecyclerView).getChildAt(1));
        assertEquals(Arrays.asList(0, 1), reports.selectedPositions);
        RoboMenuItem selectAll = new RoboMenuItem(R.id.action_select_all);
        // Select all toggles: the first call selects all three rows and the second clears them.
        reports.actionModeCallback.onActionItemClicked(reports.actionMode, selectAll);
        assertEquals(3, reports.selectedPositions.size());
        reports.actionModeCallback.onActionItemClicked(reports.actionMode, selectAll);
        assertTrue(reports.selectedPositions.isEmpty());
        rows = list(reports, R.id.mRecyclerView);
        // In selection mode plain clicks select rows, here one and three days ago, which leaves
        // the report from two days ago.
        rows.getChildAt(0).performClick();
        rows.getChildAt(2).performClick();
        reports.actionModeCallback.onActionItemClicked(reports.actionMode, new RoboMenuItem(R.id.action_delete));
        // Confirms the deletion through the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.mButtonPos).performClick();

        List<Statistics.Statistic> past = Statistics.getPastStatistics(app);
        assertEquals(1, past.size());
        assertEquals(day(2), past.get(0).date);
        // Today's report is untouched and still holds its one block.
        assertEquals(1, Statistics.getStatisticForDate(app, new Date()).getBlockAmount());
        assertNull(reports.actionMode);
        assertEquals(1, list(reports, R.id.mRecyclerView).getChildCount());
    }

    @Test
    public void dayReportLogAndNoticesShowThatDay() {
        block(1, "com.example.a");
        block(1, "com.example.b");
        // A detected new app is added to yesterday's Statistic to fill the New apps list.
        Statistics.Statistic stat = Statistics.getStatisticForDate(app, new Date(System.currentTimeMillis() - 86400000L));
        stat.detectedApps.add(0, "com.example.new");
        Statistics.updateStatistic(app, stat);
        Intent intent = new Intent().putExtra("report_date", day(1));

        ActivityReportDisplay report = Robolectric.buildActivity(ActivityReportDisplay.class, intent).setup().get();
        // Two blocks were recorded yesterday.
        assertEquals("2", text(report, R.id.blockedToday));
        assertEquals(2, list(report, R.id.appsRecyclerView).getChildCount());
        assertEquals(1, list(report, R.id.appsNewRecyclerView).getChildCount());
        assertEquals(2, list(report, R.id.eventsRecyclerView).getChildCount());
        report.findViewById(R.id.eventsAll).performClick();
        assertEquals(day(1), next(report, ActivityLogfile.class).getStringExtra("report_date"));

        Activity log = Robolectric.buildActivity(ActivityLogfile.class, intent).setup().get();
        // The newest log entry comes first, and b was blocked after a.
        assertEquals("Blocked com.example.b", ((TextView) list(log, R.id.mRecyclerView).getChildAt(0).findViewById(R.id.mEvent)).getText().toString());
        Activity notices = Robolectric.buildActivity(ActivityNotificationAll.class, intent).setup().get();
        assertEquals(2, list(notices, R.id.mRecyclerView).getChildCount());
    }

    @Test
    public void aMissingOrBadDateShowsAnErrorAndCloses() {
        for (Class<? extends Activity> screen : Arrays.asList(ActivityReportDisplay.class, ActivityLogfile.class, ActivityNotificationAll.class)) {
            // Each date screen must reject both a missing and an unparsable report_date.
            for (Intent intent : Arrays.asList(new Intent(), new Intent().putExtra("report_date", "not a date"))) {
                // Toasts are reset, so each pass reads only its own error.
                ShadowToast.reset();
                assertTrue(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
                assertEquals("An error occurred.", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** DateUtils.isToday reads Robolectric's clock, which starts near 0; the app's dates are real. */
    @Before
    public void setClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.1";
        // The details screen shows these as "2.1 (21)".
        info.setLongVersionCode(21);
        info.firstInstallTime = System.currentTimeMillis();
        info.requestedPermissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET, Manifest.permission.CAMERA};
        // Mic and internet are granted; the camera is only requested.
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED, 0};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // substring(12) drops the 12-character "com.example." prefix, so the label is, for
        // example, "Recorder".
        info.applicationInfo.nonLocalizedLabel = packageName.substring(12);
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static ActivityController<ActivityAppDisplay> open(String packageName) {
        return Robolectric.buildActivity(ActivityAppDisplay.class, new Intent().putExtra("package", packageName)).setup();
    }

    private static int icon(Activity activity, int id) {
        // Returns the resource id the drawable was made from, so icons can be compared by
        // resource.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void appDetailsShowCountsPermissionsAndUninstall() {
        install("com.example.Store", 0);
        install("com.example.Recorder", 0);
        // The installer appears on the details screen by its label, "Store".
        app.getPackageManager().setInstallerPackageName("com.example.Recorder", "com.example.Store");
        // Two calls with false and one with true give 2 accesses today, 2 in total and 1 allowed.
        Statistics.recordAccess(app, "com.example.Recorder", false);
        Statistics.recordAccess(app, "com.example.Recorder", false);
        Statistics.recordAccess(app, "com.example.Recorder", true);

        ActivityAppDisplay display = open("com.example.Recorder").get();
        assertEquals("Recorder com.example.Recorder 2.1 (21) Store", text(display, R.id.appName) + " " + text(display, R.id.appPackage)
                + " " + text(display, R.id.appVersion) + " " + text(display, R.id.appInstaller));
        assertEquals("2 2 1", text(display, R.id.accessToday) + " " + text(display, R.id.accessTotal) + " " + text(display, R.id.accessAllowed));
        display.findViewById(R.id.accessAllowedArea).performClick();
        assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mListView)).getAdapter().getCount());
        // The granted mic shows the active icon, and the camera, requested but not granted, shows
        // the inactive one.
        assertEquals(R.drawable.vector_mic_active, icon(display, R.id.mic));
        assertEquals(R.drawable.vector_camera_inactive, icon(display, R.id.cam));

        display.findViewById(R.id.all_permission).performClick();
        ActivityPermissionAll all = Robolectric.buildActivity(ActivityPermissionAll.class, shadowOf(display).getNextStartedActivity()).setup().get();
        ArrayList<ActivityPermissionAll.PermissionItem> items = ((ActivityPermissionAll.PermissionAdapter) ((RecyclerView) all.findViewById(R.id.mRecyclerView)).getAdapter()).items;
        // Items keep the requested order, so index 2 is the camera.
        assertEquals(Manifest.permission.CAMERA, items.get(2).name);
        assertTrue(items.get(0).granted && items.get(1).granted && !items.get(2).granted);

        assertEquals("Uninstall", text(display, R.id.uninstall));
        display.findViewById(R.id.uninstall).performClick();
        Intent uninstall = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE + " package:com.example.Recorder", uninstall.getAction() + " " + uninstall.getDataString());
    }

    @Test
    public void uninstallButtonFollowsTheAppsState() {
        // With FLAG_SYSTEM the button becomes an unclickable label.
        install("com.example.System", ApplicationInfo.FLAG_SYSTEM);
        ActivityAppDisplay system = open("com.example.System").get();
        assertEquals("System app: cannot be uninstalled", text(system, R.id.uninstall));
        assertFalse(system.findViewById(R.id.uninstall).isClickable());

        install("com.example.User", 0);
        ActivityController<ActivityAppDisplay> user = open("com.example.User");
        // The package is deleted after the screen opens; pause and resume make the screen check
        // the package again.
        shadowOf(app.getPackageManager()).deletePackage("com.example.User");
        user.pause().resume();
        assertEquals("App removed", text(user.get(), R.id.uninstall));
        user.get().findViewById(R.id.uninstall).performClick();
        // Once the app is gone the button starts nothing.
        assertNull(shadowOf(user.get()).getNextStartedActivity());
    }

    @Test
    public void filterTodayEventsStopsAtTheFirstOlderEntry() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String now = format.format(new Date());
        String yesterday = format.format(new Date(System.currentTimeMillis() - 86400000L));
        // Built without setup, since filterTodayEvents only works on the list it is given.
        ActivityAppDisplay display = Robolectric.buildActivity(ActivityAppDisplay.class).get();
        // Today's entries are taken until the first older parseable one: the garbage entry is
        // skipped, and the last "now", which comes after yesterday, is dropped.
        assertEquals(Arrays.asList(now, now), display.filterTodayEvents(new ArrayList<>(Arrays.asList(now, "garbage", now, yesterday, now))));
    }
}
