/*
 * Builds the WidgetNotification service and a home-screen widget under Robolectric, then checks
 * that the widget's icon shows off. It clicks the icon and checks that the service's recorder is
 * recording and that the icon has turned on. The shadow nested here lets the widget's update by
 * provider reach the widgets that the test host created.
 */
package melrarex.privacyprotector.microphoneblocker.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import melrarex.privacyprotector.microphoneblocker.AppTest;
import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.WidgetNotification;

/** Job 18: the home-screen widget shows the protection state and its tap toggles it. */
@Config(shadows = HomeScreenWidgetTest.WidgetHost.class)
public class HomeScreenWidgetTest extends AppTest {

    /** Robolectric's widget host lacks the update by provider that the widget uses. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Applies the views to every widget id registered for the provider; with the single widget
         * created below, that is just id.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    public void widgetShowsTheStateAndItsTapToggles() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The service is created before the widget, so the tap acts on this instance, whose
        // recorder is read afterwards.
        WidgetNotification service = Robolectric.buildService(WidgetNotification.class).create().get();
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        int id = host.createWidget(HomeScreenWidget.class, R.layout.widget_homescreen);
        ImageView icon = host.getViewFor(id).findViewById(R.id.update);
        // getCreatedFromResId tells which drawable resource the icon was set from, so the check
        // can tell off from on.
        assertEquals(R.drawable.ic_off, shadowOf(icon.getDrawable()).getCreatedFromResId());

        icon.performClick();
        // Idling the main looper runs the work queued by the click, including the widget update,
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.recorder.isRecording());
        // The view is looked up again after the update rather than reusing the earlier reference.
        icon = host.getViewFor(id).findViewById(R.id.update);
        assertEquals(R.drawable.ic_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        service.pauseAppChecker();
    }
}
