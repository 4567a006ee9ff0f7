/*
 * Drives the main screen under Robolectric against a real WidgetNotification instance. The service
 * is created first and its binder is registered with the shadow application, so the activity's
 * bind call connects to that very object. The test then checks, in order: the start request, the
 * activity reference the service keeps, the unprotected label, the target of each drawer row, the
 * uninstall confirmation and the unbind on destroy. The binder must be registered before setup,
 * and the main looper must be idled before any assertion that depends on the connection callback.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import melrarex.privacyprotector.microphoneblocker.AppTest;
import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.WidgetNotification;

/** Job 2: the main screen runs the service, shows the state and opens each side-menu entry. */
public class MainScreenTest extends AppTest {

    @Test
    public void mainScreenBindsTheServiceAndOpensEachMenuEntry() {
        Application app = RuntimeEnvironment.getApplication();
        WidgetNotification service = Robolectric.buildService(WidgetNotification.class).create().get();
        // The registration has to come before buildActivity, because the activity binds during
        // setup. Without it the bind would not reach this service and activityRef would have
        // nothing to hold.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WidgetNotification.class), service.onBind(null));
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity main = controller.get();
        // Runs the queued main-thread work, including the service connection callback, so
        // activityRef and the protection text are set before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WidgetNotification.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertSame(main, service.activityRef.get());
        assertEquals(app.getString(R.string.main_device_unprotected), main.protectionText.getText().toString());

        main.navIcon.performClick();
        // Opening the drawer starts a slide animation, and advancing the paused clock by one
        // second moves it past its duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.drawer.computeScroll(); // what the next drawn frame does: the slide settles
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isDrawerOpen());
        RecyclerView menu = main.findViewById(R.id.mRecyclerView);
        // The array order matches adapter positions 0 to 4; position 5 is the uninstall row and is
        // handled separately below.
        Class<?>[] screens = {ActivityConsole.class, ActivityPrivacyScan.class, ActivityWhitelist.class, Settings.class, AdsFreeActivity.class};
        for (int i = 0; i < screens.length; i++) {
            menu.findViewHolderForAdapterPosition(i).itemView.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity started by its own click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Uninstall asks first, then opens the system's app details.
        menu.findViewHolderForAdapterPosition(5).itemView.performClick();
        // Null here proves the first click only shows a dialog and starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        TextView ok = ShadowDialog.getLatestDialog().findViewById(R.id.mButtonPos);
        ok.performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        controller.destroy();
        // The check uses the same connection object the activity bound with, so the unbind must be
        // done on that object.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(main.connection));
    }
}
