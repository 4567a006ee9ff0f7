/*
 * Exercises the PIN pad by tapping its digit keys and then moving the main looper's clock forward,
 * since the pad acts on a full entry after a delay. The auth_key extra chooses the pad's mode: 0
 * sets a PIN entered twice, 1 removes it once the right PIN is typed, and 2 unlocks. The stored
 * PIN sits under the TinyDB key "Build", which ActivityConsole checks when it starts, and a
 * console launched with auth_key 0 passes straight through.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import melrarex.privacyprotector.microphoneblocker.AppTest;
import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.TinyDB;

/** Job 15: the PIN is set, unlocks the screen asked for, and is removed. */
public class AuthenticationTest extends AppTest {

    /**
     * Entry i is the view id of digit key i, so a PIN character c maps to KEYS[c - '0'].
     */
    private static final int[] KEYS = {R.id.auth0, R.id.auth1, R.id.auth2, R.id.auth3, R.id.auth4,
            R.id.auth5, R.id.auth6, R.id.auth7, R.id.auth8, R.id.auth9};

    private static void type(ActivityAuthentication pad, String pin, long waitMs) {
        // Only the characters 0 to 9 are valid; any other character indexes outside the array.
        for (char c : pin.toCharArray()) pad.findViewById(KEYS[c - '0']).performClick();
        // Waits shorter than the pad's delay leave the entry still pending when the method
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs));
    }

    private static ActivityAuthentication pad(Intent intent) {
        return Robolectric.buildActivity(ActivityAuthentication.class, intent).setup().get();
    }

    @Test
    public void pinIsSetUnlocksAndIsRemoved() {
        Context app = RuntimeEnvironment.getApplication();
        TinyDB db = new TinyDB(app);
        ActivityAuthentication set = pad(new Intent(app, ActivityAuthentication.class).putExtra("auth_key", 0));
        // A 100 ms wait is enough between the two entries when setting a PIN.
        type(set, "5678", 100);
        // 650 ms lets the mismatch be handled, and no PIN is stored.
        type(set, "5687", 650);
        assertNull(db.getString("Build", null));
        // The mismatch starts over: both entries are asked for again.
        type(set, "1234", 100);
        // A matching second entry stores the PIN and closes the pad.
        type(set, "1234", 400);
        assertEquals("1234", db.getString("Build", null));
        assertTrue(set.isFinishing());

        ActivityConsole console = Robolectric.buildActivity(ActivityConsole.class).setup().get();
        Intent unlock = shadowOf(console).getNextStartedActivity();
        assertEquals(ActivityAuthentication.class.getName(), unlock.getComponent().getClassName());
        // The console asks for unlock mode and sets activity 1, so a correct PIN leads back to it.
        assertEquals(2, unlock.getIntExtra("auth_key", -1));
        assertEquals(1, unlock.getIntExtra("activity", -1));
        assertTrue(console.isFinishing());
        ActivityAuthentication pad = pad(unlock);
        // A wrong PIN with no wait: the red dot shows at once, and after 400 ms the input is
        // cleared and nothing opens.
        type(pad, "4321", 0);
        assertEquals(View.VISIBLE, pad.redDot1.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, pad.pinInput.length());
        assertNull(shadowOf(pad).getNextStartedActivity());
        type(pad, "1234", 400);
        Intent opened = shadowOf(pad).getNextStartedActivity();
        assertEquals(ActivityConsole.class.getName(), opened.getComponent().getClassName());
        // The console is reopened with auth_key 0, so it does not ask for the PIN again.
        assertEquals(0, opened.getIntExtra("auth_key", -1));

        ActivityAuthentication remove = pad(new Intent(app, ActivityAuthentication.class).putExtra("auth_key", 1));
        // A wrong PIN leaves the stored one in place.
        type(remove, "0000", 400);
        assertEquals("1234", db.getString("Build", null));
        type(remove, "1234", 400);
        assertNull(db.getString("Build", null));
        assertTrue(remove.isFinishing());
    }

    @Test
    public void launchAuthenticationLetsLaunchesWithoutPinOrAuthenticatedThrough() {
        Context app = RuntimeEnvironment.getApplication();
        TinyDB db = new TinyDB(app);
        // With no stored PIN the console stays open and starts nothing.
        ActivityConsole noPin = Robolectric.buildActivity(ActivityConsole.class).setup().get();
        assertFalse(noPin.isFinishing());
        assertNull(shadowOf(noPin).getNextStartedActivity());

        db.putString("Build", "1234");
        Intent authenticated = new Intent(app, ActivityConsole.class).putExtra("auth_key", 0);
        ActivityConsole unlocked = Robolectric.buildActivity(ActivityConsole.class, authenticated).setup().get();
        assertFalse(unlocked.isFinishing());
        assertNull(shadowOf(unlocked).getNextStartedActivity());

        // Without "activity" 1 the right PIN opens the main screen; cancel closes the task.
        ActivityAuthentication pad = pad(new Intent(app, ActivityAuthentication.class).putExtra("auth_key", 2));
        type(pad, "1234", 400);
        assertEquals(StartActivity.class.getName(), shadowOf(pad).getNextStartedActivity().getComponent().getClassName());
        ActivityAuthentication cancelled = pad(new Intent(app, ActivityAuthentication.class).putExtra("auth_key", 2));
        // Cancel in unlock mode finishes the pad without starting another screen.
        cancelled.findViewById(R.id.authCancel).performClick();
        assertTrue(cancelled.isFinishing());
    }
}
