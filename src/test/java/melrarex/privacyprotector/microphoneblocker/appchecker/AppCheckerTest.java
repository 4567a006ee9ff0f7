/*
 * Feeds AppChecker a scripted foreground value through its detector field and records what its two
 * listeners hear. The check listener hears every poll, while the change listener hears only a
 * package that differs from the last one reported. Calling stop forgets the last package, and when
 * the keyguard is in restricted input mode a fixed name replaces the detected one.
 */
package melrarex.privacyprotector.microphoneblocker.appchecker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import melrarex.privacyprotector.microphoneblocker.AppTest;

/** The foreground-app watch tells its change listener only of a new app, and each check to the other. */
public class AppCheckerTest extends AppTest {

    @Test
    public void changeListenerHearsOnlyANewForegroundApp() {
        Context app = RuntimeEnvironment.getApplication();
        AppChecker checker = new AppChecker(app);
        final String[] foreground = new String[1];
        // The lambda reads the array, so each loop pass sets the answer for the next poll.
        checker.detector = () -> foreground[0];
        List<String> changes = new ArrayList<>();
        List<String> checks = new ArrayList<>();
        checker.setChangeListener(changes::add).setListener(checks::add);
        // Traced: a.one is a change; the repeated a.one is a check only; null and "" both reach
        // the check listener as "null" and are not changes; a.two and then a.one are changes.
        for (String next : new String[]{"a.one", "a.one", null, "", "a.two", "a.one"}) {
            foreground[0] = next;
            checker.getForegroundAppAndNotify();
        }
        checker.stop(); // a restart reports the current app again
        checker.getForegroundAppAndNotify();
        // In restricted input mode both listeners get "com.device.faceunlock" instead of the
        // detected a.one.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setInRestrictedInputMode(true);
        checker.getForegroundAppAndNotify();
        // Delivers any listener calls posted to the main thread before the lists are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("a.one", "a.two", "a.one", "a.one", "com.device.faceunlock"), changes);
        assertEquals(Arrays.asList("a.one", "a.one", "null", "null", "a.two", "a.one", "a.one", "com.device.faceunlock"), checks);
    }
}
