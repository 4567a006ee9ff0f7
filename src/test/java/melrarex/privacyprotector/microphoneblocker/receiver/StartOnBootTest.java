/*
 * Sends two system broadcasts, a finished boot and a replacement of this app's own package, and
 * checks that each one leads to a start of the WidgetNotification service.
 */
package melrarex.privacyprotector.microphoneblocker.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import melrarex.privacyprotector.microphoneblocker.AppTest;
import melrarex.privacyprotector.microphoneblocker.WidgetNotification;

/** Job 19: boot and an app update start the protection service. */
public class StartOnBootTest extends AppTest {

    @Test
    public void bootAndUpdateStartTheService() {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            app.sendBroadcast(new Intent(action));
            // Broadcast delivery is queued on the main looper, and idling it runs the receiver
            // before the started service is read.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService takes entries off a queue, so each pass sees only the start
            // caused by its own broadcast. The action is the assertion message, so a failure names
            // the broadcast that did not start the service.
            assertEquals(action, WidgetNotification.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }
}
