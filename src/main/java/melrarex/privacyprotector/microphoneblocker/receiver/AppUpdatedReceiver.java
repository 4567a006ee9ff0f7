/*
 * Starts the WidgetNotification service as a foreground service on every broadcast it receives,
 * whatever the intent's action; ContextCompat picks the older start call on versions before
 * Android 8.
 */
package melrarex.privacyprotector.microphoneblocker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import melrarex.privacyprotector.microphoneblocker.WidgetNotification;

public class AppUpdatedReceiver extends BroadcastReceiver {
    public AppUpdatedReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, new Intent(context, WidgetNotification.class));
    }
}
