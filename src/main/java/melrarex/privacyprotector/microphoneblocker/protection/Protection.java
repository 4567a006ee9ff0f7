/*
 * Reports whether protection is on and switches the camera through the device policy manager. The
 * mode is fixed at construction by ThisAppCompatActivity.isCameraGuardApp: admin mode needs an
 * active device admin, the other mode needs the RECORD_AUDIO permission, and both also need the
 * flag stored under Settings.getDisabledKey to be true. applyCameraDisabled writes that same flag,
 * so its outcome decides what isProtectionActive later returns.
 */
package melrarex.privacyprotector.microphoneblocker.protection;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.TinyDB;
import melrarex.privacyprotector.microphoneblocker.WidgetNotification;
import melrarex.privacyprotector.microphoneblocker.activity.Settings;
import melrarex.privacyprotector.microphoneblocker.utility.ThisAppCompatActivity;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;
import melrarex.privacyprotector.microphoneblocker.utility.admin.Admin;

public class Protection {
    public Context context;
    public Utility.AppPermission permission;
    public TinyDB db;
    public boolean adminMode = false;

    public Protection(Context context) {
        this.context = context;
        db = new TinyDB(context);
        adminMode = ThisAppCompatActivity.isCameraGuardApp(context);
        permission = new Utility.AppPermission(context, context.getPackageName());
    }

    /**
     * Builds a new Protection, and with it a new TinyDB and a fresh mode check, on each call.
     */
    public static boolean isActive(Context context) {
        return new Protection(context).isProtectionActive();
    }

    public boolean isProtectionActive() {
        if (adminMode) return Admin.isAdminActive(context) && db.getBoolean(Settings.getDisabledKey(context), false);
        else {
            return permission.isPermissionGranted(Manifest.permission.RECORD_AUDIO) && db.getBoolean(Settings.getDisabledKey(context), false);
        }
    }

    /**
     * Returns true only when the device policy call succeeds. Temporary calls leave the stored flag
     * unchanged, but every failure path resets it to false.
     */
    public boolean applyCameraDisabled(boolean disabled, boolean temporarily) {
        if (Admin.isAdminActive(context)) {
            try {
                Admin.getDevicePolicyManager(context).setCameraDisabled(Admin.getAdminComponent(context), disabled);
                // A temporary call changes the camera but leaves the stored flag, so
                // isProtectionActive keeps reporting the earlier state.
                if (!temporarily) db.putBoolean(Settings.getDisabledKey(context), disabled);
                return true;
            }catch (SecurityException e) {
                // A SecurityException from the policy call stores protection as off and, on
                // Android 10 and later, shows an alert notification.
                db.putBoolean(Settings.getDisabledKey(context), false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WidgetNotification.showAlertNotification(context, context.getString(R.string.not_supported));
            }
        } else {
            db.putBoolean(Settings.getDisabledKey(context), false);
            // firstAsk defaults to true, so the missing-admin alert stays silent until false has
            // been stored under that key.
            if (!db.getBoolean("firstAsk", true)) WidgetNotification.showAlertNotification(context, context.getString(R.string.missing_admin));
        }
        return false;
    }
}
