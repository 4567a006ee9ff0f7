/*
 * Drives the spyware scan and the install and removal watch end to end under Robolectric. The
 * install helper registers fake packages whose APK is a temp file holding known text, so every
 * hash can be worked out in advance. addSignature writes rows straight into the Signature table,
 * and finishScan and finishPackageScan keep the main looper and the scan executors running until
 * the work ends. The tests then check the threat map, notifications, saved threats, the user-app
 * table and scan progress. Database saves and the first fill of the shipped list are queued, so
 * each test runs finishDatabaseWork before it reads anything back.
 */
package melrarex.privacyprotector.microphoneblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import melrarex.privacyprotector.microphoneblocker.activity.ActivityAppDisplay;
import melrarex.privacyprotector.microphoneblocker.activity.ActivityReportDisplay;
import melrarex.privacyprotector.microphoneblocker.activity.StartActivity;
import melrarex.privacyprotector.microphoneblocker.privacyScan.Listener;
import melrarex.privacyprotector.microphoneblocker.privacyScan.PrivacyScan;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.Database;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.DatabaseChooser;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.signatures.Signature;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.userapps.UserApp;
import melrarex.privacyprotector.microphoneblocker.privacyScan.scan.Scan;
import melrarex.privacyprotector.microphoneblocker.privacyScan.spyware.Spyware;
import melrarex.privacyprotector.microphoneblocker.utility.SingletonApplication;
import melrarex.privacyprotector.microphoneblocker.utility.Statistics;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

/** Jobs 5 and 6: the spyware scan against the Signature table, and the install / removal watch. */
public class ScanTest extends AppTest {

    /**
     * The Robolectric application cast to the app's own class, so tests can read and empty its
     * threat maps directly.
     */
    final SingletonApplication app = (SingletonApplication) RuntimeEnvironment.getApplication();

    /** Installs a package whose APK is a real file holding the given text; returns the file. */
    File install(String packageName, String content, String... permissions) throws Exception {
        // The file must exist because the scan hashes the bytes at publicSourceDir. createTempFile
        // needs a prefix of at least three characters, and every package name used here meets
        // that.
        File apk = File.createTempFile(packageName, ".apk");
        Files.write(apk.toPath(), content.getBytes(StandardCharsets.UTF_8));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // installed now by the clock the app reads
        info.firstInstallTime = info.lastUpdateTime = ShadowSystem.currentTimeMillis();
        // An empty array when no permissions are passed; varargs never hands in null here.
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.publicSourceDir = apk.getPath();
        // Only registers the package with the shadow manager, so the test that checks the install
        // watch sends ACTION_PACKAGE_ADDED itself.
        shadowOf(app.getPackageManager()).installPackage(info);
        return apk;
    }

    /**
     * Gives the hex digest in the form BigInteger prints. Signum 1 keeps the value positive, but
     * leading zero bytes are dropped, so the text can be shorter than 64 (SHA-256) or 40 (SHA-1)
     * characters.
     */
    static String sha(String algorithm, String content) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(content.getBytes(StandardCharsets.UTF_8));
        return new BigInteger(1, digest).toString(16);
    }

    /**
     * Writes through the open helper's writable database, not the Database queue. The id always
     * goes in the sha256 column, yet the signature test finds it by a user app's SHA-1 too.
     */
    void addSignature(String id, String malware) {
        DatabaseChooser.getInstance(app).getOpenHelper().getWritableDatabase()
                .execSQL("INSERT INTO Signature (sha256, malware) VALUES (?, ?)", new Object[]{id, malware});
    }

    /** Runs the scan task's background pass and what it posts back to the main thread. */
    static void finishScan() throws InterruptedException {
        // Waits until Scan.currentTask is back to null. Each round idles the main looper so the
        // task's progress and completion callbacks run, then sleeps to give the background thread
        // time.
        while (Scan.currentTask != null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static void finishPackageScan() throws InterruptedException {
        // The cast holds only while Scan.executor is a ThreadPoolExecutor.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Scan.executor;
        while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) Thread.sleep(10);
        finishDatabaseWork();
    }

    WidgetNotification startService() {
        // The service is created directly, so the test holds the very instance whose scanRunning
        // it checks.
        WidgetNotification service = Robolectric.buildService(WidgetNotification.class).create().get();
        // Registers this instance's binder, so an activity's bindService reaches the same service
        // object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WidgetNotification.class), service.onBind(null));
        return service;
    }

    static String title(android.app.Notification notification) {
        // String.valueOf turns a missing title into the text "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
    }

    /**
     * Titles of every posted notification; callers only use contains, so their order does not
     * matter.
     */
    List<String> titles() {
        List<String> titles = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(manager).getAllNotifications()) titles.add(title(n));
        return titles;
    }

    @Test
    public void scanButtonFindsSpywareAndListsIt() throws Exception {
        // a package on the shipped list of known spyware
        install("com.cocospy", "spy apk");
        // No signature matches this package, so exactly one threat is expected.
        install("com.example.clean", "clean apk");
        // Lets the database finish its setup before the scan reads signatures from it.
        finishDatabaseWork();
        WidgetNotification service = startService();
        // setup runs create, start and resume; the idle that follows runs whatever they posted to
        // the main thread.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // With no threats listed, the first click starts a scan; the second click further down
        // steps into fix mode.
        activity.mainButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        finishScan();

        assertEquals(1, app.getThreats().size());
        assertEquals("Cocospy", app.getThreats().get("com.cocospy").getMalwareName());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The scan summary is posted under notification id 50.
        assertEquals(app.getString(R.string.privacyScanLive_spiesDetected), title(shadowOf(manager).getNotification(50)));
        // Full progress, one details row and scanRunning false show that the activity and the
        // bound service both got the completion.
        assertEquals(100, activity.progressBar.currentProgress);
        assertEquals(1, activity.detailsAdapter.getItemCount());
        assertFalse(service.scanRunning);

        // The threat is kept and comes back at the next start.
        app.threats.clear();
        app.itemsByPkg.clear();
        app.loadSavedThreats();
        assertEquals("Cocospy", app.getThreats().get("com.cocospy").getMalwareName());

        // Fix mode steps to the threat's details; its delete button opens the uninstall screen.
        activity.mainButton.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityAppDisplay.class.getName(), details.getComponent().getClassName());
        assertEquals("com.cocospy", details.getStringExtra("package"));
        // The delete button is looked up in StartActivity's own window, and the uninstall intent
        // is started from that activity.
        activity.findViewById(R.id.mButtonPos).performClick();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.cocospy"), uninstall.getData());
    }

    @Test
    public void scanAskedForOnAFreshInstallWaitsForTheDatabaseThenRuns() throws Exception {
        // No signature is added for this package, so it can only be found once the shipped list
        // has been filled.
        install("com.thetruth", "spy apk");
        finishDatabaseWork();
        WidgetNotification service = startService();
        // A fresh install's first start, with its database pass held back until the scan is asked for.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("database_creation").commit();
        CountDownLatch hold = new CountDownLatch(1);
        // Four tasks that block on the latch are queued on DatabaseChooser.executor ahead of the
        // creation pass, so that pass waits until countDown.
        for (int i = 0; i < 4; i++) DatabaseChooser.executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Clearing the singleton makes getOrCreate build a new PrivacyScan, which reads the
        // removed flag.
        PrivacyScan.instance = null;
        Database database = PrivacyScan.getOrCreate(app).getDatabase();
        assertTrue(database.isDatabaseCreation());

        // The scan is asked for by broadcast. The service marks it running, but no ScanTask exists
        // yet because the database is still being created.
        app.sendBroadcast(new Intent(Utility.IntentFilter.getScanAction(app)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.scanRunning);
        assertNull(Scan.currentTask);

        // Releasing the latch lets the creation pass run; the held-back scan then starts and must
        // match the shipped entry.
        hold.countDown();
        finishDatabaseWork();
        finishScan();
        assertFalse(database.isDatabaseCreation());
        assertTrue(app.getThreats().containsKey("com.thetruth"));
        assertFalse(service.scanRunning);
    }

    @Test
    public void installedSpywareIsFlaggedAndRemovalForgetsIt() throws Exception {
        WidgetNotification service = startService();
        // Turns Privacy Scan on through the service's own TinyDB before the install broadcast
        // arrives.
        service.tinyDb.putBoolean("enable_privacyScan", true);
        finishDatabaseWork();
        install("com.spyic", "spy apk", Manifest.permission.RECORD_AUDIO);
        // The shadow install sends no broadcast, so the test delivers ACTION_PACKAGE_ADDED with
        // the package: URI.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.spyic")));
        shadowOf(Looper.getMainLooper()).idle();
        // The package is scanned on Scan.executor, and its user-app row is then saved through the
        // database queue.
        finishPackageScan();

        assertTrue(titles().contains(app.getString(R.string.privacyScanLive_spiesDetected)));
        assertTrue(titles().contains(String.format(app.getString(R.string.new_app_detected), Utility.getAppLabel(app, "com.spyic"))));
        // The malware name comes from the matched shipped entry, not from the package name.
        assertEquals("Cocospy", app.getThreats().get("com.spyic").getMalwareName());
        Database database = PrivacyScan.getInstance().getDatabase();
        // The stored hash is of the APK file's bytes, so it equals the digest of the text written
        // at install.
        assertEquals(sha("SHA-256", "spy apk"), database.getUserApp("com.spyic").sha256);
        Statistics.Statistic today = Statistics.getStatisticForDate(app, new Date());
        // The new-app event is the first log entry of today's Statistic.
        assertEquals(app.getString(R.string.new_app) + " " + Utility.getAppLabel(app, "com.spyic"), today.logfiles.get(0).event);
        // The day report's "New apps" cell shows the new app and opens its details.
        ActivityReportDisplay report = Robolectric.buildActivity(ActivityReportDisplay.class, new Intent().putExtra("report_date", today.date)).setup().get();
        RecyclerView newApps = report.findViewById(R.id.appsNewRecyclerView);
        // A detached RecyclerView creates no rows until it is measured and laid out. measure(0, 0)
        // passes UNSPECIFIED specs, and the 1000-pixel box gives the single row room.
        newApps.measure(0, 0);
        newApps.layout(0, 0, 1000, 1000);
        assertEquals(Utility.getAppLabel(app, "com.spyic"), ((TextView) newApps.getChildAt(0).findViewById(R.id.mTitle)).getText().toString());
        newApps.getChildAt(0).performClick();
        assertEquals("com.spyic", shadowOf(report).getNextStartedActivity().getStringExtra("package"));

        // The package is removed from the shadow manager first, so the removal handling already
        // sees it gone.
        shadowOf(app.getPackageManager()).deletePackage("com.spyic");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.spyic")));
        shadowOf(Looper.getMainLooper()).idle();
        // The user-app row is deleted through the database queue, so that queue is drained before
        // the lookups.
        finishDatabaseWork();
        assertTrue(app.hasNoThreats());
        assertNull(database.getUserApp("com.spyic"));
    }

    static UserApp userApp(String packageName, long lastUpdate, String sha1, String sha256) {
        // Null hashes stand for an app that has no hash on record.
        UserApp userApp = new UserApp(packageName, lastUpdate);
        userApp.sha1 = sha1;
        userApp.sha256 = sha256;
        return userApp;
    }

    @Test
    public void signaturesMatchPackageNameSha1OrSha256() throws InterruptedException {
        UserApp user = userApp("com.a", 1, "a1", "a256");
        // A Signature's single id matches a UserApp if it equals the package name, the SHA-1 or
        // the SHA-256.
        assertTrue(new Signature("com.a").equals(user));
        assertTrue(new Signature("a1").equals(user));
        assertTrue(new Signature("a256").equals(user));
        assertFalse(new Signature("b256").equals(user));
        // Spyware is compared by package name and SHA-256.
        Spyware spy = new Spyware("com.a");
        spy.setSha256("a256");
        assertTrue(new Signature("com.a").equals(spy));
        assertTrue(new Signature("a256").equals(spy));
        // Between two Signatures only the id counts; the malware name is ignored.
        assertTrue(new Signature("a256").equals(new Signature("a256", "Stalker")));
        assertFalse(new Signature("a1").equals(new Signature("a256")));

        // Both ids go in the sha256 column, yet b1 is found below as a user app's SHA-1, so lookup
        // compares the stored id with each identifier.
        addSignature("b1", "BySha1");
        addSignature("c256", "BySha256");
        Database database = PrivacyScan.getInstance().getDatabase();
        finishDatabaseWork(); // the first run has filled the shipped list
        // com.maxxspy matches by name alone, since its hashes are not on record.
        assertEquals("HelloSpy", database.findSignature(userApp("com.maxxspy", 1, "x1", "x256")).malwareName);
        assertEquals("BySha1", database.findSignature(userApp("com.b", 1, "b1", "x256")).malwareName);
        assertEquals("BySha256", database.findSignature(userApp("com.c", 1, "x1", "c256")).malwareName);
        // Null hashes and an unknown name give null rather than an exception.
        assertNull(database.findSignature(userApp("com.d", 1, null, null)));
    }

    @Test
    public void userAppIsInsertedUpdatedOnANewHashAndFoundByEachIdentifier() throws Exception {
        Database database = PrivacyScan.getInstance().getDatabase();
        // Saves are queued, so finishDatabaseWork must run before any read.
        database.saveUserApp(userApp("com.a", 1, "a1", "a256"));
        finishDatabaseWork();
        // The same row is found by package name, by SHA-1 and by SHA-256.
        for (String id : new String[]{"com.a", "a1", "a256"}) assertEquals(1, database.getUserApp(id).lastUpdate);
        assertNull(database.getUserApp("com.b"));

        // Same hashes with a newer lastUpdate: the row is left alone, so lastUpdate stays 1.
        database.saveUserApp(userApp("com.a", 2, "a1", "a256"));
        finishDatabaseWork();
        assertEquals(1, database.getUserApp("com.a").lastUpdate);

        // New hashes replace the row. The old SHA-256 no longer finds it, while the new SHA-1
        // finds lastUpdate 3.
        database.saveUserApp(userApp("com.a", 3, "b1", "b256"));
        finishDatabaseWork();
        assertEquals("b256", database.getUserApp("com.a").sha256);
        assertEquals(3, database.getUserApp("b1").lastUpdate);
        assertNull(database.getUserApp("a256"));
    }

    @Test
    public void aScanStartedRightAfterACancelKeepsItsPlace() throws Exception {
        // A listener that ignores every callback, since only the currentTask bookkeeping is under
        // test.
        Listener.ScanResult listener = new Listener.ScanResult() {
            public void onStart() {
            }

            public void onProgress(String progress) {
            }

            public void onComplete(boolean cancelled) {
            }

            public void onSpywareFound(String sourceDir, String packageName, Spyware spyware) {
            }
        };
        CountDownLatch hold = new CountDownLatch(1); // the new scan waits behind this
        // Blocking AsyncTask's serial executor keeps both scans from running until the second one
        // has been registered.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        Scan.startScan(app, listener);
        Scan.cancelScan();
        // Restarting right after the cancel must replace currentTask with the new task.
        Scan.startScan(app, listener);
        Scan.ScanTask second = Scan.currentTask;
        // The cancelled task's completion runs here, and it must not clear currentTask, which now
        // points at the second task.
        shadowOf(Looper.getMainLooper()).idle(); // the cancelled scan finishes
        assertSame(second, Scan.currentTask);
        hold.countDown();
        // The latch is released so the second scan runs to its end and leaves no task behind.
        finishScan();
    }

    @Test
    public void fullScanMatchesEachIdentifierAndCountsTo100() throws Exception {
        install("com.example.one", "one");
        install("com.example.two", "two");
        install("com.ownspy.android", "three");
        // Package one matches by SHA-256, package two by SHA-1, and com.ownspy.android by name
        // from the shipped list.
        addSignature(sha("SHA-256", "one"), "One");
        addSignature(sha("SHA-1", "two"), "Two");
        finishDatabaseWork();
        final List<String> percentages = new ArrayList<>();
        final List<String> found = new ArrayList<>();
        Scan.startScan(app, new Listener.ScanResult() {
            public void onStart() {
            }

            public void onProgress(String progress) {
                percentages.add(progress);
            }

            public void onComplete(boolean cancelled) {
                found.add("done " + cancelled);
            }

            public void onSpywareFound(String sourceDir, String packageName, Spyware spyware) {
                if (spyware != null) found.add(packageName + " " + spyware.getMalwareName());
            }
        });
        finishScan();
        // Each update reports the share scanned by then, rounded, and only when it changed.
        assertEquals("100", percentages.get(percentages.size() - 1));
        // Three packages give rounded shares of 33, 67 and 100: 1/3 is 33.3, 2/3 is 66.7 and 3/3
        // is 100.
        assertTrue(Arrays.asList("33", "67", "100").containsAll(percentages));
        assertEquals(percentages.size(), new HashSet<>(percentages).size());
        // Sorted because the packages may be reported in any order; "done false" sorts last and
        // shows the scan was not cancelled.
        found.sort(null);
        assertEquals(Arrays.asList("com.example.one One", "com.example.two Two", "com.ownspy.android OwnSpy", "done false"), found);
    }
}
