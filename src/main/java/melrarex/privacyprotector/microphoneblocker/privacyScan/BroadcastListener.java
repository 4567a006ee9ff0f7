/*
 * Watches package install and removal broadcasts with a runtime receiver. On an add, the package
 * is always scanned, and for a fresh install (not an update) the listener hears onPackageAdded
 * only if the first install time falls today. On a removal that is not part of an update, the
 * package's row is deleted from the shared database and the listener is told. Calling
 * registerPackageListener again drops the receiver held from the previous call first.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import melrarex.privacyprotector.microphoneblocker.privacyScan.scan.Scan;

public class BroadcastListener extends Listener {

    public Context context;
    public BroadcastReceiver packageReceiver, secondaryReceiver;
    public PackageManager packageManager;

    public BroadcastListener(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    public void registerPackageListener(final PackageChanged packageListener) {

        // A non-null field means a receiver from an earlier call may still be registered, so it is
        // unregistered before being overwritten.
        if (packageReceiver != null) {
            unregisterPackageReceiver();
        }

        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // These broadcasts carry the package as a data URI; without an action or data
                // there is no package name to act on.
                if ((intent.getAction() == null) || (intent.getData() == null)) return;
                final String action = intent.getAction();
                // For a URI such as package:com.example.app this yields com.example.app.
                final String packageName = intent.getData().getEncodedSchemeSpecificPart();

                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    Scan.scanPackage(context, packageName, packageListener);

                    // EXTRA_REPLACING is true when the add belongs to an update, so updated
                    // packages are scanned but do not trigger onPackageAdded.
                    if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        try {
                            PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
                            // DateUtils.isToday compares against the current local day, so an add
                            // whose first install time lies on an earlier day is only scanned.
                            if (DateUtils.isToday(pInfo.firstInstallTime)) {
                                packageListener.onPackageAdded(packageName);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                    }
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED) && (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))) {
                    // getInstance returns null until PrivacyScan.getOrCreate has run, so that call
                    // must come before any removal broadcast arrives.
                    PrivacyScan.getInstance().getDatabase().deleteUserApp(packageName);
                    if (packageListener != null) {
                        packageListener.onPackageRemoved(packageName);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, and an IntentFilter with no data scheme
        // would not match them.
        filter.addDataScheme("package");

        try {
            context.registerReceiver(packageReceiver, filter);
        } catch (Exception e) {
            // When registration throws, the receiver is dropped and, if that succeeded,
            // registration is tried again.
            unregisterPackageReceiver();
            if (packageReceiver == null) registerPackageListener(packageListener);
        }
    }

    public void unregisterAll() {
        unregisterSecondaryReceiver();
        unregisterPackageReceiver();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * the exception is swallowed and the field is then left as it was.
     */
    public final void unregisterPackageReceiver() {
        try {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        } catch (IllegalArgumentException e) {
        }
    }

    public void unregisterSecondaryReceiver() {
        try {
            context.unregisterReceiver(secondaryReceiver);
            secondaryReceiver = null;
        } catch (IllegalArgumentException e) {
        }
    }
}
