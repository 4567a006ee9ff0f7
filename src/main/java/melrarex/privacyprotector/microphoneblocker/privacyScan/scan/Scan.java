/*
 * Scans installed apps against the stored spyware signatures. scanPackage checks one package on a
 * shared thread pool: it hashes the APK, saves the app record, looks up a signature and, on a hit,
 * posts a Spyware to the listener on the main thread. A full scan runs as one ScanTask held in the
 * static currentTask. startScan fills currentTask only when it is empty, and cancelScan or the
 * task's own completion clears it.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import melrarex.privacyprotector.microphoneblocker.privacyScan.Listener;
import melrarex.privacyprotector.microphoneblocker.privacyScan.PrivacyScan;
import melrarex.privacyprotector.microphoneblocker.privacyScan.Utility;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.Database;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.signatures.Signature;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.userapps.UserApp;
import melrarex.privacyprotector.microphoneblocker.privacyScan.spyware.Spyware;
import melrarex.privacyprotector.microphoneblocker.privacyScan.spyware.SpywareReason;

public class Scan {
    /**
     * A fixed pool of four worker threads shared by every scanPackage call. It is static, so it
     * lasts as long as the class.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Non-null while a full scan is running, which keeps startScan from starting a second one.
     */
    public static ScanTask currentTask;

    public static void scanPackage(final Context context, final String packageName,
                                   final Listener.PackageChanged listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both lookups throw for a package that is not installed, and the catch below
                    // swallows that, so nothing is saved or reported.
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
                    UserApp userApp = new UserApp(packageName,
                            context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime);
                    File apkFile = new File(info.publicSourceDir);
                    userApp.sha1 = Utility.computeDigest("SHA-1", apkFile);
                    userApp.sha256 = Utility.computeDigest("SHA-256", apkFile);

                    Database db = PrivacyScan.getInstance().getDatabase();
                    // The record is saved before the signature lookup, so the app is stored
                    // whether or not it matches.
                    db.saveUserApp(userApp);
                    final Spyware spyware = new Spyware(userApp.packageName);
                    Signature signature = db.findSignature(userApp);
                    // A null result means no matching signature, and the listener is not called.
                    if(signature == null) {
                        return;
                    }
                    spyware.addReason(SpywareReason.Type.onSpywareList);
                    spyware.setMalwareName(signature.malwareName);

                    if (listener != null)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSpywareInstalled(spyware);
                            }
                        });
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Does the hashing and matching in doInBackground, and delivers results and progress on the UI
     * thread through onProgressUpdate, onPostExecute and onCancelled.
     */
    public static class ScanTask extends AsyncTask<Void, ScanTask.ProgressItem, Void>{

        /**
         * A weak reference, so a running scan does not keep the Context from being collected.
         */
        public WeakReference<Context> contextRef;
        public Listener.ScanResult resultListener;

        public int totalApps = 0;
        public int scannedCount = 0;
        /**
         * Starts at -1 so that the first computed value, even 0, is always reported.
         */
        public long lastProgress = -1;

        public ScanTask(Context context, Listener.ScanResult resultListener) {
            this.contextRef = new WeakReference<Context>(context);
            this.resultListener = resultListener;
        }

        @Override
        public Void doInBackground(Void... nothing) {
            PackageManager pm = contextRef.get().getPackageManager();
            final List<Signature> signatures =
                    PrivacyScan.getInstance().getDatabase().getSignatures();
            List<ApplicationInfo> packages =
                    pm.getInstalledApplications(PackageManager.GET_META_DATA);
            // This app itself is skipped below, so it is left out of the total as well and the
            // last app scanned gives 100%.
            totalApps = packages.size() - 1;
            for (ApplicationInfo applicationInfo : packages) {
                // Checked before each app, so after cancelScan the loop stops before it starts the
                // next package.
                if (isCancelled())
                    break;
                if(!applicationInfo.packageName.equals(contextRef.get().getPackageName())) {
                    Spyware app = new Spyware(applicationInfo.packageName);
                    try {
                        File apkFile = new File(applicationInfo.publicSourceDir);
                        app.setSha1(Utility.computeDigest("SHA-1", apkFile));
                        app.setSha256(Utility.computeDigest("SHA-256", apkFile));
                        // The SHA-256 is tried first, then the SHA-1, then the package name, and
                        // the first hit sets the malware name.
                        String[] identifiers = {app.getSha256(), app.getSha1(),
                                app.getPkgName()};
                        for (String identifier : identifiers) {
                            // List.indexOf calls equals on the probe Signature, so this finds the
                            // first stored entry equal to this exact string, and -1 means none.
                            // For example, if only the SHA-1 is stored, the second pass finds it.
                            int index = signatures.indexOf(new Signature(identifier));
                            if (index >= 0) {
                                app.addReason(SpywareReason.Type.onSpywareList);
                                app.setMalwareName(signatures.get(index).malwareName);
                                break;
                            }
                        }
                    } catch (Exception ignored) {}
                    scannedCount++;
                    // Every scanned app is published, with null in place of the Spyware when
                    // nothing matched.
                    publishProgress(new ProgressItem(applicationInfo.publicSourceDir,
                            applicationInfo.packageName, app.hasReasons() ? app : null));
                }
            }
            signatures.clear();
            packages.clear();

            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so onStart comes before
            // any progress.
            resultListener.onStart();
        }

        @Override
        public void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            // false marks a scan that ran to the end. onCancelled passes true instead.
            resultListener.onComplete(false);
            clearReferences();
        }

        @Override
        public void onProgressUpdate(ProgressItem... items) {
            super.onProgressUpdate(items);
            // With 41 packages, totalApps is 40, and after 10 scans progress is round(10 / 40 *
            // 100) = 25.
            long progress =
                    Math.round(((double) scannedCount / (double) totalApps) * 100);
            // Each published app reaches onSpywareFound, with a null Spyware for clean ones.
            resultListener.onSpywareFound(items[0].getSourceDir(), items[0].getPackageName(),
                    items[0].getSpyware());
            // The percentage goes out as text through onProgress, and only when it changes.
            if (lastProgress != progress) {
                lastProgress = progress;
                resultListener.onProgress(String.valueOf(lastProgress));
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            // AsyncTask calls this instead of onPostExecute after cancel, so the listener gets one
            // onComplete per task.
            resultListener.onComplete(true);
            clearReferences();
        }

        /**
         * Drops the Context and frees currentTask, unless a newer scan holds it, so startScan can
         * start a new scan.
         */
        public final void clearReferences() {
            if(contextRef != null) {
                contextRef.clear();
                contextRef = null;
            }
            if (currentTask == this) currentTask = null;
        }

        public static class ProgressItem {
            public final String packageName;
            public final String sourceDir;
            public final Spyware spyware;

            public ProgressItem(String sourceDir, String packageName, Spyware spyware) {
                this.packageName = packageName;
                this.sourceDir = sourceDir;
                this.spyware = spyware;
            }

            public String getSourceDir() {
                return sourceDir;
            }

            public Spyware getSpyware() {
                return spyware;
            }

            public String getPackageName() {
                return packageName;
            }
        }
    }

    public static void startScan(final Context context, Listener.ScanResult resultListener) {
        if(currentTask == null) {
            // A call made while a scan is running is ignored, and so is its listener.
            currentTask = new ScanTask(context, resultListener);
            currentTask.execute();
        }
    }

    public static void cancelScan() {
        if(currentTask != null) {
            // cancel(true) also interrupts the worker thread. currentTask is cleared here at once,
            // so a new scan may start before the old task's onCancelled runs.
            currentTask.cancel(true);
            currentTask = null;
        }
    }
}
