/*
 * A home screen widget that shows an on or off icon for the protection state. Tapping the icon
 * sends a broadcast back to this provider, and onReceive turns it into the app-wide toggle
 * broadcast. The static updateWidget lets other code redraw every widget instance with a given
 * state. onUpdate redraws using Protection.isActive.
 */
package melrarex.privacyprotector.microphoneblocker.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.protection.Protection;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

/**
 * Home Screen виджет
 */
public class HomeScreenWidget extends AppWidgetProvider {

    public static void updateWidget(Context context, boolean isProtectionActive) {

        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_homescreen);
        views.setImageViewResource(R.id.update, isProtectionActive ? R.drawable.ic_on : R.drawable.ic_off);

        // The intent names this class explicitly so the tap broadcast is delivered to this
        // provider despite its custom action.
        Intent click = new Intent(context, HomeScreenWidget.class).setAction(Utility.IntentFilter.getWidgetHomeAction(context));
        PendingIntent clickPending = PendingIntent.getBroadcast(context, 0, click, 0);
        views.setOnClickPendingIntent(R.id.update, clickPending);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName appWidgetComponent = new ComponentName(context, HomeScreenWidget.class);
        // Updating by component name redraws every placed instance of the widget.
        appWidgetManager.updateAppWidget(appWidgetComponent, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts, such as the update broadcast,
        // to onUpdate.
        super.onReceive(context, intent);

        if (intent != null && intent.getAction() != null && intent.getAction().equals(Utility.IntentFilter.getWidgetHomeAction(context))) {
            context.sendBroadcast(new Intent(Utility.IntentFilter.getToggleAction(context)));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The given ids are not used; all instances are redrawn with the current protection state.
        updateWidget(context, Protection.isActive(context));
    }
}
