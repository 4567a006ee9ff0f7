/*
 * Fires one delayed restart: scheduleRestart queues restartTask on a new one-thread scheduler
 * after the given milliseconds, and the task calls the listener, if set, then shuts that scheduler
 * down through cancelRestart.
 */
package melrarex.privacyprotector.microphoneblocker.protection;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AutoProtection {
    public Listener listener;
    public ScheduledExecutorService executor;

    public Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) listener.onRestart();
            cancelRestart();
        }
    };

    public interface Listener {
        void onRestart();
    }

    public AutoProtection setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void scheduleRestart(int delay) {
        // Each call replaces the field, so cancelRestart reaches only the executor made by the
        // latest call.
        executor = new ScheduledThreadPoolExecutor(1);
        executor.schedule(restartTask, delay, TimeUnit.MILLISECONDS);
    }

    public void cancelRestart() {
        if(executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
