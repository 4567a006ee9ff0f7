/*
 * Collects the callback interfaces of the privacy scan: database creation progress, the scan's
 * start, progress, completion and findings, and package add, remove and spyware-install events.
 * BroadcastListener extends it so it can name PackageChanged unqualified.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan;

import melrarex.privacyprotector.microphoneblocker.privacyScan.spyware.Spyware;

public class Listener {

    public interface DatabaseCreateor {

        void onCreated(boolean newDatabase);

        void onProgress(String progress);
    }

    public interface ScanResult {

        void onStart();

        void onProgress(String progress);

        void onComplete(boolean cancelled);

        void onSpywareFound(String sourceDir, String packageName, Spyware spyware);

    }

    public interface PackageChanged {

        void onPackageAdded(String packageName);

        void onPackageRemoved(String packageName);

        void onSpywareInstalled(Spyware spyware);
    }

    public interface CloudResponse {

    }

}
