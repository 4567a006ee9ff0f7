/*
 * Gives every test class here the Robolectric runner and an @After step that resets the state the
 * app holds in statics. Without the reset, a value such as the ad gate or a cached scan instance
 * would pass from one test to the next. finishDatabaseWork() is also public for tests that need
 * the database's results before they assert.
 */
package melrarex.privacyprotector.microphoneblocker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melrarex.privacyprotector.microphoneblocker.activity.ActivityWhitelist;
import melrarex.privacyprotector.microphoneblocker.privacyScan.PrivacyScan;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.DatabaseChooser;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

/**
 * Base of the tests: each test gets a new application from Robolectric, and this drops the
 * process-wide state the app keeps in statics, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Waits until the database's background work is done, running what it posts back. */
    public static void finishDatabaseWork() throws InterruptedException {
        // DatabaseChooser.executor must be a ThreadPoolExecutor for this cast and for the counts
        // read below.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) DatabaseChooser.executor;
        while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) Thread.sleep(10);
        // Then runs the results those tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetProcess() throws InterruptedException {
        // Waiting first means no background task can still be using the database when it is closed
        // below.
        finishDatabaseWork();
        // Closed before being dropped, so the next test opens a new database instead of reusing
        // this one.
        if (DatabaseChooser.INSTANCE != null) DatabaseChooser.INSTANCE.close();
        DatabaseChooser.INSTANCE = null;
        PrivacyScan.instance = null;
        Utility.navigationBarSet = false;
        Utility.sdkVersion = 0;
        ActivityWhitelist.appCache = null;
        // The next test starts with no cloud JSON file unless it sets the property itself.
        System.clearProperty("cloud.json.file");
    }
}
