package melrarex.privacyprotector.microphoneblocker.appchecker.detectors;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

public class LollipopDetector implements Detector {

    public UsageStatsManager usageStats;


    public LollipopDetector(Context context) {
        this.usageStats = (UsageStatsManager)  context.getSystemService(Context.USAGE_STATS_SERVICE);
    }


    /**
     * Returns the package of the last MOVE_TO_FOREGROUND event in the past hour, or null if there
     * is none.
     */
    public String getForegroundApp() {
        String app = null;
        try {
            // We get usage events for the last 60 minutes
            long currentTime = System.currentTimeMillis() + 50; // Add 50 millis
            // The window spans 1000*60*60 = 3,600,000 ms ending at currentTime.
            UsageEvents events = usageStats.queryEvents(currentTime - 1000*60*60, currentTime);// 60 min
            // Helper object to get the events
            UsageEvents.Event event = new UsageEvents.Event();
            // We loop through the different events and just keep the package name of the last one with the MOVE_TO_FOREGROUND flag
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                    app = event.getPackageName();
            }
        } catch(Exception e) {
            // Any exception, including one from a null service, gives null.
            app = null;
        }
        return app;
    }
}
