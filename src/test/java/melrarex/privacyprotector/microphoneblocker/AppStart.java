/*
 * Runs the app as a launcher would and records what each screen shows. It binds the widget service
 * by hand, opens the LAUNCHER activity, waits for the splash's delayed handover, then opens the
 * activity the splash started. For each screen, show() builds and idles it, prints its visible
 * text depth first and draws its decor view into a PNG. Native graphics mode gives real pixels
 * when the view is drawn.
 */
package melrarex.privacyprotector.microphoneblocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example, not a test (README: mvn -q test -Dtest=AppStart): Robolectric plays the
 * Android host. It starts the manifest's LAUNCHER activity, lets the splash hand over, starts the
 * screen it handed to, and prints each screen's class and visible text and writes its picture to
 * target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host runs the service that the main screen starts and binds to.
        WidgetNotification service = Robolectric.buildService(WidgetNotification.class).create().get();
        // Registers the service's binder under its component, so the main screen's bindService
        // connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WidgetNotification.class), service.onBind(null));

        // The package manager's launch intent names the manifest's LAUNCHER activity, so the
        // example starts wherever the app really starts.
        Activity splash = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // 1500 ms of main-looper time lets the splash's delayed start of the next screen run;
        // LaunchTest waits the same.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        show(shadowOf(splash).getNextStartedActivity());
    }

    private Activity show(Intent intent) throws Exception {
        // The class comes from the intent's component, so an intent with no component would fail
        // here with a NullPointerException.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + screen.getName());
        printText(decor);
        // setup() has laid out the decor view, so its width and height are the size of the
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does after a Maven build; otherwise
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/" + screen.getSimpleName() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }

    private void printText(View view) {
        // INVISIBLE and GONE views are skipped along with all their children, so the output holds
        // only what a user could see.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printText(((ViewGroup) view).getChildAt(i));
        }
    }
}
