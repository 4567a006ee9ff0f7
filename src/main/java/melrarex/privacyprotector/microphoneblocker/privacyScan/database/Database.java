/*
 * Keeps a local record of installed apps with digests of their package files, plus a table of
 * malware signatures, and answers lookups against both. The constructor takes both DAOs from the
 * shared DatabaseChooser instance and then calls populateDatabase. That method queues one task on
 * the shared executor. The task clears three TinyDB keys and, on first run only, loads signatures
 * from assets. It then hashes each new or updated app, writes the results in two batches, and
 * reports progress and completion to a listener on the main thread. Writes from saveUserApp and
 * deleteUserApp go through the same executor, while the getters run on the calling thread.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan.database;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import melrarex.privacyprotector.microphoneblocker.privacyScan.Listener;
import melrarex.privacyprotector.microphoneblocker.privacyScan.TinyDB;
import melrarex.privacyprotector.microphoneblocker.privacyScan.Utility;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.signatures.Signature;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.signatures.SignatureDao;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.userapps.UserApp;
import melrarex.privacyprotector.microphoneblocker.privacyScan.database.userapps.UserAppDao;

public class Database {

    public UserAppDao userAppDao;
    public SignatureDao signatureDao;
    public boolean databaseCreation = false;
    public TinyDB tinyDb;
    /**
     * Rounded percentage of the first-run scan, written by the worker task and read on the main
     * thread; it starts at 1, so a first computed value of 1 is not reported.
     */
    public long progress = 1;
    /**
     * Receives progress and completion callbacks; it is null until setListener is called, and each
     * callback site checks for null.
     */
    public Listener.DatabaseCreateor listener;

    public Database(final Context context) {

        // tinyDb must exist before populateDatabase runs, because that method reads and clears the
        // first-run flag through it.
        tinyDb = new TinyDB(context);

        DatabaseChooser dc = DatabaseChooser.getInstance(context);
        userAppDao = dc.userAppDao();

        // Both DAOs must be assigned before this call because the queued task reads them.
        signatureDao = dc.signatureDao();

        // Only queues the scan, so the constructor returns before any app or signature rows are
        // written.
        populateDatabase(context);
    }

    /**
     * Static so it can run without an instance; it is also the first step of every populate task.
     */
    public static void clearStaleData(Context context) {

        TinyDB tdb = new TinyDB(context);

        tdb.remove("privacyScan_live_db");
        tdb.remove("privacyScan_signature_sha");
        tdb.remove("privacyScan_signature_packages_new");

    }

    /**
     * Queued on the executor. A missing row is inserted, a row with the same sha256 is left
     * untouched, and any other row is replaced by the whole given object.
     */
    public void saveUserApp(final UserApp userApp) {
        DatabaseChooser.executor.execute(new Runnable() {
            @Override
            public void run() {

                UserApp uApp = userAppDao.findByPackageName(userApp.packageName);

                if (uApp == null) {
                    userAppDao.insert(userApp);
                } else if (uApp.sha256.equals(userApp.sha256)) { //if sha256 not changed then no change
                } else {
                    userAppDao.update(userApp); //if sha 256 different then something changed
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and passes the package name and both digests to the DAO, whose
     * query decides what counts as a match.
     */
    public Signature findSignature(UserApp userApp) {
        return signatureDao.findSignature(userApp.packageName, userApp.sha1, userApp.sha256);
    }

    /**
     * Runs synchronously on the caller's thread; the scan below treats a null result as an app
     * with no stored row.
     */
    public UserApp getUserApp(String packageName) {
        return userAppDao.findByPackageName(packageName);
    }

    public boolean isDatabaseCreation() {
        return databaseCreation;
    }

    /**
     * Queued on the same executor as the scan, so the delete runs after work already queued ahead
     * of it.
     */
    public void deleteUserApp(final String packageName) {

        DatabaseChooser.executor.execute(new Runnable() {
            @Override
            public void run() {
                userAppDao.deleteByPackageName(packageName);
            }
        });
    }

    public final void populateDatabase(final Context context) {
        // The flag is read, defaulting to true, and cleared before the task is queued. As a
        // result, only the first populate after the flag is unset loads signatures and reports
        // progress.
        databaseCreation = tinyDb.getBoolean("database_creation", true);
        tinyDb.putBoolean("database_creation", false);
        DatabaseChooser.executor.execute(new Runnable() {
            // progressValue counts packages handled without an exception, and maxValue is the
            // package count plus 20, so the reported percentage stays below 100; for example, 80
            // packages end at 80 of 100, which is 80.
            public int progressValue;
            public int maxValue;
            // reports the current percentage to the listener on the main thread
            public Runnable notifyProgress = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProgress(String.valueOf(progress));
                    }
                }
            };

            // Posts only when the rounded percentage changes. With maxValue 220, progressValue 3
            // gives 1.36, which rounds to 1 and equals the stored value, so nothing is posted;
            // progressValue 4 gives 1.82, which rounds to 2 and is posted.
            public final void updateProgress() {
                if (databaseCreation) {
                    long calculatedProgress = Math.round((((double) progressValue) / ((double) maxValue)) * 100);
                    if (progress != calculatedProgress) {
                        progress = calculatedProgress;
                        if (listener != null) {
                            new Handler(Looper.getMainLooper()).post(notifyProgress);
                        }
                    }
                }
            }

            @Override
            public void run() {
                clearStaleData(context);
                // Signatures go in before the app scan, so they are present by the time onCreated
                // fires.
                if (databaseCreation)
                    loadSignatures(context);
                PackageManager pm = context.getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                maxValue = packages.size() + 20;
                List<UserApp> newApps = new ArrayList<>();
                List<UserApp> oldApps = new ArrayList<>();


                for (ApplicationInfo applicationInfo : packages) {

                    try {
                        // A single-row read on the worker thread decides whether this package is
                        // new, unchanged or updated.
                        UserApp oldUserApp = getUserApp(applicationInfo.packageName);
                        UserApp userApp = new UserApp(applicationInfo.packageName, pm.getPackageInfo(applicationInfo.packageName, 0).lastUpdateTime);

                        // A stored lastUpdate at or past the installed lastUpdateTime means the
                        // package is unchanged, so its file is not hashed again.
                        if (oldUserApp != null && oldUserApp.lastUpdate >= userApp.lastUpdate) {
                            progressValue++;
                        } else {

                            // Both digests are computed from the package file at publicSourceDir.
                            File file = new File(applicationInfo.publicSourceDir);

                            userApp.sha1 = Utility.computeDigest("SHA-1", file);
                            userApp.sha256 = Utility.computeDigest("SHA-256", file);

                            // The two lists are kept apart so that new rows are inserted and
                            // existing rows are updated as two batches after the loop.
                            if (oldUserApp == null)
                                newApps.add(userApp);
                            else
                                oldApps.add(userApp);

                            progressValue++;
                        }
                        // A package whose lookup or hashing throws lands in the empty catch, so it
                        // adds nothing to progressValue and triggers no progress post.
                        updateProgress();
                    } catch (Exception err) {
                    }

                }
                // Each batch is written only when it is non-empty.
                if (!newApps.isEmpty())
                    userAppDao.insert(newApps.toArray(new UserApp[0]));

                if (!oldApps.isEmpty())
                    userAppDao.update(oldApps.toArray(new UserApp[0]));

                // Both batches are written, so the first-run state ends here and a waiting
                // listener is told on the main thread.
                databaseCreation = false;
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCreated(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fills the Signature table from assets/signatures.txt: one entry a line, the identifier, a
     * space and the malware name.
     */
    public void loadSignatures(Context context) {
        List<Signature> signatures = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("signatures.txt")))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // The trimmed line splits at its first space only; for example, "abc Trojan X"
                // gives "abc" and "Trojan X", and a line with no space is skipped.
                String[] entry = line.trim().split(" ", 2);
                if (entry.length == 2)
                    signatures.add(new Signature(entry[0], entry[1]));
            }
        } catch (IOException err) {
        }
        // Runs even after an IOException, inserting the lines read so far or an empty array.
        signatureDao.insert(signatures.toArray(new Signature[0]));
    }

    public List<String> getAllPackageNames() {
        return userAppDao.getAllPackageNames();
    }

    /**
     * Returns every stored SHA-1 value followed by every stored SHA-256 value, so its size is the
     * sum of the two DAO lists.
     */
    public List<String> getAllPackageSha() {

        List<String> packageShas = new ArrayList<>(userAppDao.getAllPackageSha1());
        packageShas.addAll(userAppDao.getAllPackageSha256());
        return packageShas;
    }

    public List<Signature> getSignatures() {
        return signatureDao.getAllSignatures();
    }

    /**
     * The listener gets the current progress at once, before it is stored; it must not be null,
     * because it is dereferenced immediately.
     */
    public void setListener(Listener.DatabaseCreateor listener) {
        listener.onProgress(String.valueOf(progress));
        this.listener = listener;
    }
}
