package melrarex.privacyprotector.microphoneblocker.appchecker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import melrarex.privacyprotector.microphoneblocker.appchecker.detectors.Detector;
import melrarex.privacyprotector.microphoneblocker.appchecker.detectors.LollipopDetector;
import melrarex.privacyprotector.microphoneblocker.appchecker.detectors.PreLollipopDetector;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

/**
 * Polls the foreground package on one background thread and reports each result to listeners on
 * the main thread.
 */
public class AppChecker {

    public Handler handler;
    public Listener listener;
    public Listener changeListener;
    public String lastApp = "";

    public Detector detector;
    public Context context;
    public Runnable pollTask;
    public int intervalMs = 1000;
    public ScheduledExecutorService executor;

    public interface Listener {
        void onAppDetected(String packageName);
    }

    public AppChecker(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.detector = Utility.isLollipopOrLater() ? new LollipopDetector(context) : new PreLollipopDetector(context);
    }

    /**
     * Delivers the package name to the listener on the main thread.
     */
    public final void notifyListener(final Listener listener, final String packageName) {
        handler.post(new Runnable() {
            public void run() {
                listener.onAppDetected(packageName);
            }
        });
    }

    /**
     * Creates a task that checks the foreground app and reschedules itself.
     */
    public final Runnable createPollingTask() {
        return new Runnable() {
            @Override
            public void run() {
                getForegroundAppAndNotify();
                // Scheduling the next run only after this check finishes keeps one check pending
                // at a time; stop() ends the chain, and a task that a restart replaced stops too.
                synchronized (AppChecker.this) {
                    if (pollTask == this) executor.schedule(this, intervalMs, TimeUnit.MILLISECONDS);
                }
            }
        };
    }

    /**
     * Returns the current foreground package, or "null" when it can't be determined.
     */
    public final String currentApp() {
        String app = null;

        if (Utility.isKeyguardLocked(context)) {
            // While the keyguard is locked the detector is not queried, and this fixed name is
            // reported instead.
            app = "com.device.faceunlock";
        } else {
            app = detector.getForegroundApp();
            if (app == null || app.isEmpty()) {
                // A missing or empty result becomes the text "null", because
                // getForegroundAppAndNotify compares against that string.
                app = "null";
            }
        }
        return app;
    }

    public synchronized void start() {
        pollTask = createPollingTask();
        executor = new ScheduledThreadPoolExecutor(1);
        // The first check runs one interval after start, not at once.
        executor.schedule(pollTask, intervalMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        pollTask = null;
        // Clearing lastApp makes the change listener fire for the first app seen after a restart.
        lastApp = "";
    }

    public AppChecker setInterval(int interval) {
        intervalMs = interval;
        return this;
    }

    public AppChecker setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Notifies the change listener only when the foreground app changes,
     * and the plain listener on every check.
     */
    public void getForegroundAppAndNotify() {
        String app = currentApp();
        // A "null" result never reaches the change listener and never overwrites lastApp.
        if (changeListener != null && !app.equals("null") && !app.equals(lastApp)) {
            lastApp = app;
            notifyListener(changeListener, app);
        }

        if (listener != null) {
            notifyListener(listener, app);
        }
    }

    public AppChecker setChangeListener(Listener listener) {
        changeListener = listener;
        return this;
    }
}
