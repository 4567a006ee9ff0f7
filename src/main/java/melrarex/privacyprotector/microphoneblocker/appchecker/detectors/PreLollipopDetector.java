/*
 * Finds the foreground package through ActivityManager's running-task list: it takes the top
 * activity of the most recent task, confirms the package through PackageManager, and returns null
 * on any failure.
 */
package melrarex.privacyprotector.microphoneblocker.appchecker.detectors;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class PreLollipopDetector implements Detector {


    public ActivityManager activityManager;
    public PackageManager packageManager;

    public PreLollipopDetector(Context context) {
        this.activityManager =  (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.packageManager = context.getPackageManager();
    }

    public String getForegroundApp() {
        String appPackage = null;
        try {
            // getRunningTasks(1) returns at most one task, most recent first; an empty list throws
            // here, and the catch below turns that into null.
            ActivityManager.RunningTaskInfo foregroundTask = this.activityManager.getRunningTasks(1).get(0);
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which also ends in null.
            appPackage = this.packageManager.getPackageInfo(foregroundTask.topActivity.getPackageName(), 0).applicationInfo.packageName;
        } catch(Exception e) {
            appPackage = null;
        }
        return appPackage;
    }
}
