/*
 * Ignores the intent's action and extras: every broadcast delivered here starts the service in the
 * foreground.
 */
package melrarex.privacyprotector.microphoneblocker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import melrarex.privacyprotector.microphoneblocker.WidgetNotification;

/**
 * Starts the WidgetNotification service after boot. Settings enables or disables this component.
 */
public class BootUpReceiver extends BroadcastReceiver {
    /**
     * The receiver has a public no-argument constructor, which the system needs in order to create
     * it from the manifest.
     */
    public BootUpReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, new Intent(context, WidgetNotification.class));
    }
}
