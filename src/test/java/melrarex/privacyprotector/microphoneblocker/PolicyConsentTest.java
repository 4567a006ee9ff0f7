/*
 * Checks the consent flow that the Privacy Scan Live switch opens. Accept works only while the
 * policy box is ticked. Accepting stores policy_accepted and turns the scan's enabled flag on;
 * declining writes nothing. The policy text opens in a WebView that hands links out. A launch
 * without consent turns Live off and posts notification 3034. Taps are sent as real touch events,
 * so a disabled button gets the touch but no click runs.
 */
package melrarex.privacyprotector.microphoneblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import melrarex.privacyprotector.microphoneblocker.activity.ActivityPrivacyScan;
import melrarex.privacyprotector.microphoneblocker.activity.PrivacyPolicyActivity;
import melrarex.privacyprotector.microphoneblocker.activity.PrivacyPolicyActivityShow;
import melrarex.privacyprotector.microphoneblocker.activity.Settings;
import melrarex.privacyprotector.microphoneblocker.activity.SplashActivity;
import melrarex.privacyprotector.microphoneblocker.privacyScan.PrivacyScan;

/** Job 8: policy consent, opened from the Privacy Scan Live switch. */
public class PolicyConsentTest extends AppTest {

    final Context app = RuntimeEnvironment.getApplication();

    /** A finger's tap, not performClick: a disabled view takes the touch and clicks nothing. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs what the click posted, such as a started activity or a finish().
        shadowOf(Looper.getMainLooper()).idle();
    }

    PrivacyPolicyActivity openFromLiveSwitch() {
        ActivityPrivacyScan screen = Robolectric.buildActivity(ActivityPrivacyScan.class).setup().get();
        // With no consent stored, the switch starts the policy screen; that intent is built into
        // the screen returned here.
        screen.privacyScanLiveSwitch.performClick();
        Intent policy = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get();
    }

    @Test
    public void acceptIsEnabledOnlyWhenTickedAndStoresConsent() throws Exception {
        PrivacyPolicyActivity policy = openFromLiveSwitch();
        assertFalse(policy.acceptButton.isEnabled());
        // The tap reaches a disabled button, so the screen stays open and nothing is stored.
        tap(policy.acceptButton);
        assertFalse(policy.isFinishing());
        assertFalse(new TinyDB(app).getBoolean("policy_accepted", false));

        tap(policy.findViewById(R.id.view1));
        Intent show = shadowOf(policy).getNextStartedActivity();
        WebView webView = Robolectric.buildActivity(PrivacyPolicyActivityShow.class, show).setup().get().findViewById(R.id.webView);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(webView).getLastLoadedUrl());
        // open() throws if the asset is missing, so the loaded URL points at a real file.
        app.getAssets().open("privacy_policy.html").close();
        WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://example.org/") : method.getReturnType() == boolean.class ? false : null);
        // true means the client takes the link itself, so the WebView does not load it in place.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));

        // Ticks the box, which enables Accept.
        tap(policy.findViewById(R.id.text1));
        assertTrue(policy.acceptButton.isEnabled());
        tap(policy.acceptButton);
        assertTrue(policy.isFinishing());
        assertTrue(new TinyDB(app).getBoolean("policy_accepted", false));
        // Accepting also turns the scan on in the shared PrivacyScan instance.
        assertTrue(PrivacyScan.getInstance().enabledFlag);
    }

    @Test
    public void untickingDisablesAcceptAndDeclineStoresNothing() {
        PrivacyPolicyActivity policy = openFromLiveSwitch();
        tap(policy.findViewById(R.id.text1));
        // A second tap unticks the box, so Accept is disabled again; a third ticks it again before
        // Decline.
        tap(policy.findViewById(R.id.text1));
        assertFalse(policy.acceptButton.isEnabled());
        tap(policy.findViewById(R.id.text1));
        tap(policy.declineButton);
        assertTrue(policy.isFinishing());
        // contains() is stricter than getBoolean(..., false): it shows the key was never written,
        // not merely that it holds false.
        assertFalse(new TinyDB(app).prefs.contains("policy_accepted"));
        assertFalse(PrivacyScan.getInstance().enabledFlag);
    }

    void launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void launchTurnsLiveOffWithANoticeOnlyWithoutConsent() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TinyDB db = new TinyDB(app);
        launch();
        // No Live setting and no consent: the launch posts no notice.
        assertNull(shadowOf(notifications).getNotification(3034));

        db.putBoolean("enable_privacyScan_live", true);
        db.putBoolean("policy_accepted", true);
        launch();
        // With consent stored, Live stays on and no notice is posted.
        assertTrue(Settings.isPrivacyScanLive(app));
        assertNull(shadowOf(notifications).getNotification(3034));

        db.putBoolean("policy_accepted", false);
        launch();
        // Without consent the launch turns Live off and posts notification 3034 with the
        // enable_policies text.
        assertFalse(Settings.isPrivacyScanLive(app));
        assertEquals(app.getString(R.string.enable_policies),
                shadowOf(shadowOf(notifications).getNotification(3034)).getContentText());
    }
}
