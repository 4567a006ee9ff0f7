/*
 * Stateless helpers used across screens: theme attribute lookups, date and dp conversions, and
 * package manager queries for labels, launchers, default camera and dialer apps, and installed or
 * system packages. They also check running services, the keyguard and night mode. Nested classes
 * group small animations, overscroll and toolbar setup, and broadcast action strings derived from
 * the package name. AppPermission loads one package's PackageInfo with permissions in its
 * constructor and answers declared or granted queries from it.
 */
package melrarex.privacyprotector.microphoneblocker.utility;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import me.everything.android.ui.overscroll.IOverScrollDecor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.utility.adapter.NestedScrollViewOverScrollDecorAdapter;

public class Utility {
    public static int sdkVersion;
    public static boolean navigationBarSet;

    /**
     * Resolves the attribute to a color through resolveColorAttr and applies it only from Lollipop
     * on, where Window.setNavigationBarColor exists; any exception is swallowed, so callers never
     * see a failure.
     */
    public static void setNavigationBarColor(Activity activity, int attributeID) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setNavigationBarColor(Utility.resolveColorAttr(activity, attributeID));
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDateTime(Context context, long currentTimeMillis) {
        // is24HourFormat follows the user's clock setting and picks "HH:mm" or "hh:mm a". The
        // formatter takes the default locale for day and month names, which is what the
        // SuppressLint annotation allows.
        boolean is24h = DateFormat.is24HourFormat(context);
        // "hh" is 12-hour, so 12-hour output carries the AM/PM marker "a".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, d MMM yyyy " + (is24h ? "HH:mm" : "hh:mm a"));
        return simpleDateFormat.format(new Date(currentTimeMillis));
    }

    public static String formatDate(Context context, long currentTimeMillis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, d MMM yyyy");
        return simpleDateFormat.format(new Date(currentTimeMillis));
    }

    public static int dpToPx(Context context, double dp) {
        // Adding 0.5 before the truncating cast rounds to the nearest pixel for positive values:
        // 10 dp at density 2.625 is 26.25, plus 0.5 is 26.75, which casts to 26; 2 dp at density
        // 2.75 is 5.5, which gives 6.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }

    public static String getAppLabel(Context context, String packageName) {
        try {
            // Falls back to the package name itself when the package is not installed.
            return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * Resolves a theme attribute and returns its data value.
     */
    public static int resolveColorAttr(Context context, int colorAttr) {
        TypedValue typedValue = new TypedValue();
        // Passing true resolves references, so data holds the final value (for a color attribute,
        // the packed ARGB int) rather than a resource id.
        context.getTheme().resolveAttribute(colorAttr, typedValue, true);
        return typedValue.data;
    }

    public static List<String> getLauncherPackages(Context context) {
        // Collects the packages of home-screen activities, skipping com.android.settings and
        // keeping each package once in query order, since one package can expose several home
        // activities.
        List<String> launcherPackages = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        if (list != null) {
            for (ResolveInfo resolveInfo : list) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (!packageName.equals("com.android.settings")) {
                    if (!launcherPackages.contains(packageName)) {
                        launcherPackages.add(packageName);
                    }
                }
            }
        }

        return launcherPackages;
    }

    /**
     * Resolves a theme attribute for the float resource value.
     */
    public static float resolveFloatAttr(Context context, int floatAttr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(floatAttr, typedValue, true);
        // getFloat reinterprets the raw data bits, so the result is meaningful only when the
        // attribute resolves to a float value.
        return typedValue.getFloat();
    }

    /**
     * Prefers the first ACTION_IMAGE_CAPTURE handler whose application carries FLAG_SYSTEM,
     * skipping packages that cannot be looked up. With no such handler it falls back to a fixed
     * package chosen by manufacturer, without checking that it is installed.
     */
    public static String getDefaultCameraPackage(Context context) {
        PackageManager packageManager = context.getPackageManager();

        // Create an intent that represents the default camera app.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Query for packages that can handle the camera intent.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);

        if (!resolveInfoList.isEmpty()) {
            // Return the package name of the first system app found.
            for (ResolveInfo resolveInfo : resolveInfoList) {
                try {
                    boolean isSystemPackage = (packageManager.getApplicationInfo(resolveInfo.activityInfo.packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;

                    if (isSystemPackage) {
                        return resolveInfo.activityInfo.packageName;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Package not found, continue to the next one
                }
            }
        }

        // toLowerCase uses the default locale here.
        String deviceManufacturer = android.os.Build.MANUFACTURER.toLowerCase();

        // A manufacturer not matched by any case takes the default branch, "com.android.camera".
        return switch (deviceManufacturer) {
            case "samsung" -> "com.sec.android.app.camera";
            case "sony" -> "com.sonyericsson.android.camera";
            case "huawei" -> "com.huawei.camera";
            case "google" -> "com.google.android.GoogleCamera";
            case "lge" -> "com.lge.camera";
            case "blackberry" -> "com.blackberry.camera";
            case "oneplus" -> "com.oneplus.camera";
            case "lenovo" -> "com.lenovo.scg";
            default -> "com.android.camera";
        };
    }

    /**
     * Returns the package of the first activity the query lists for ACTION_DIAL; an empty result
     * makes get(0) throw IndexOutOfBoundsException, which is answered with "com.android.phone".
     */
    public static String getDefaultDialerPackage(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, null);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            return context.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.packageName;
        } catch (IndexOutOfBoundsException e) {
            return "com.android.phone";
        }
    }

    /**
     * Compares only class names against each running service the system reports, so a service with
     * the same class name in another package also matches.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDarkMode(Context context) {
        // Only the night bits of uiMode are compared, so other bits such as the UI type do not
        // affect the result.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Returns true if the package is installed
     *
     * @param packageName name of package
     * @return true or false
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Delegates to PackageUtils.isTrustedApp with the package's ApplicationInfo; any exception,
     * including an uninstalled package, gives false.
     */
    public static boolean isSystemPackage(Context context, String packageName) {
        try {
            return melrarex.privacyprotector.microphoneblocker.privacyScan.Utility.PackageUtils.isTrustedApp(context.getPackageManager(), context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA));
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static class Anim {

        public static RotateAnimation createSpinAnimation() {
            // One full turn about the view's centre in 150 ms at constant speed; it runs once
            // unless the caller sets a repeat count.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setDuration(150);
            return rotateAnimation;
        }

        public static void animateTextColor(final TextView textView, int toColor) {
            // ArgbEvaluator blends each color channel from the current text color to toColor over
            // 300 ms, and each update frame sets the blended value on the view.
            ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), textView.getCurrentTextColor(), toColor);
            colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    textView.setTextColor((int) animation.getAnimatedValue());
                }
            });
            colorAnim.setDuration(300);
            colorAnim.start();
        }

        public static void crossFadeBackground(View view, Drawable drawable) {

            // The current background is the first layer, or a transparent one when there is none,
            // and the new drawable the second. With cross-fade on, the old one fades out while the
            // new one fades in over 300 ms.
            final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{view.getBackground() != null ? view.getBackground() : new ColorDrawable(), drawable});
            transitionDrawable.setCrossFadeEnabled(true);
            view.setBackground(transitionDrawable);
            transitionDrawable.startTransition(300);
        }
    }

    public static class ScrollHelper {

        public static IOverScrollDecor createScrollDecor(Activity activity, boolean onlyWhileOverscrolling) {
            // Needs a view with id mNestedScrollView in the activity's current layout, so call
            // this after setContentView.
            NestedScrollViewOverScrollDecorAdapter adapter = new NestedScrollViewOverScrollDecorAdapter(activity.findViewById(R.id.mNestedScrollView), onlyWhileOverscrolling);
            return new VerticalOverScrollBounceEffectDecorator(adapter);
        }
    }

    public static class ToolbarHelper {

        /**
         * Needs a Toolbar with id toolbar in the layout. Title and white title color are set on
         * it, setSupportActionBar then installs it as the action bar, and the back arrow is
         * enabled only when getSupportActionBar returns one.
         */
        public static void setupToolbar(AppCompatActivity activity, String titleText) {
            final Toolbar toolbar = activity.findViewById(R.id.toolbar);
            toolbar.setTitle(titleText);
            toolbar.setTitleTextColor(ContextCompat.getColor(activity, android.R.color.white));
            activity.setSupportActionBar(toolbar);

            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Each action string is the package name plus a fixed suffix, so every app variant listed in
     * ThisAppCompatActivity uses its own actions and a broadcast from one variant does not match
     * another.
     */
    public static class IntentFilter {

        public static String getWidgetHomeAction(Context context) {
            return context.getPackageName() + "_widget_home";
        }

        public static String getIgnoreAction(Context context) {
            return context.getPackageName() + "_notification_ignore";
        }

        public static String getWhitelistAction(Context context) {
            return context.getPackageName() + "_notification_whitelist";
        }

        public static String getScanAction(Context context) {
            return context.getPackageName() + "_privacyScan_scan";
        }

        public static String getAutoUpdateAction(Context context) {
            return context.getPackageName() + "_auto_update";
        }

        public static String getScanCancelAction(Context context) {
            return context.getPackageName() + "_scan_cancel";
        }

        public static String getToggleAction(Context context) {
            return context.getPackageName() + "_toggle_protection";
        }
    }

    /**
     * Holds the context and the target package's PackageInfo, loaded once with GET_PERMISSIONS;
     * when the lookup fails, packageInfo stays null and every instance query returns false.
     */
    public static class AppPermission {

        public Context context;
        public PackageInfo packageInfo;

        public AppPermission(Context context, String packageName) {
            this.context = context;

            PackageManager packageManager = context.getPackageManager();
            try {
                this.packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            } catch (Exception ignored) {
            }
        }

        /**
         * Checks if the "Usage stats access" has been granted for this app
         *
         * @return true if app has this permission
         */
        public static boolean hasUsageStatsAccess(Context context) {
            // The usage-stats app op used below needs Lollipop, so earlier versions report access
            // as granted.
            if (!isLollipopOrLater()) {
                return true;
            }

            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts, so a MODE_DEFAULT result, for example, reads as not
            // granted.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
            return (mode == AppOpsManager.MODE_ALLOWED);
        }

        public static String getPermissionDescription(Context context, String permissionName) {
            try {
                PackageManager packageManager = context.getPackageManager();
                // Any failure, such as an unknown permission name, leads to the empty fallback
                // below.
                return packageManager.getPermissionInfo(permissionName, PackageManager.GET_META_DATA).loadDescription(packageManager).toString();
            } catch (Exception ignored) {
            }
            return "";
        }

        /**
         * Returns true if the permission has been requested by the package.
         *
         * @param permissionName name of the permission
         * @return true if permission is declared
         * @see #hasPermission(String, boolean)
         */
        public boolean isPermissionDeclared(String permissionName) {
            // Passing false reads only the requested list, so a permission that is declared but
            // denied still returns true.
            return hasPermission(permissionName, false);
        }

        /**
         * Checks if specific permission granted
         *
         * @param permissionName name of permission
         * @param checkCallingOrSelfPermission checks if permission is granted
         * @return true if permission is granted
         */
        public final boolean hasPermission(String permissionName, boolean checkCallingOrSelfPermission) {
            if (this.packageInfo == null) return false;

            // For this app's own package the context check gives the grant. Whether a permission
            // is declared is read from the requested list below, as for any other package.
            if (checkCallingOrSelfPermission && this.packageInfo.packageName.equals(this.context.getPackageName())) {
                return this.context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
            }

            try {
                // requestedPermissions is null for a package that requests nothing, and that case
                // falls through to false.
                if (this.packageInfo.requestedPermissions != null) {
                    // A granted check copies the requested list into an ArrayList so
                    // isRuntimeGranted can find the permission's index, while a declaration check
                    // needs only membership.
                    if (checkCallingOrSelfPermission)
                        return isRuntimeGranted(new ArrayList<>(Arrays.asList(this.packageInfo.requestedPermissions)), permissionName);
                    else
                        return Arrays.asList(this.packageInfo.requestedPermissions).contains(permissionName);
                }
            } catch (Exception ignored) {
            }
            return false;
        }

        /**
         * Check grant status of a specific permission
         *
         * @return true if permission was granted
         */
        public boolean isRuntimeGranted(ArrayList<String> allPermissions, String permissionName) {
            try {
                // requestedPermissionsFlags runs parallel to requestedPermissions, so the index
                // from indexOf selects this permission's flags. Example: requested [CAMERA,
                // RECORD_AUDIO] with flags [0, GRANTED] gives true for RECORD_AUDIO and false for
                // CAMERA. A missing flags array throws and yields false.
                return allPermissions.contains(permissionName) && (this.packageInfo.requestedPermissionsFlags[allPermissions.indexOf(permissionName)] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Returns true if the requested permission has been granted
         *
         * @return true if permission is granted
         * @see #hasPermission(String, boolean)
         */
        public boolean isPermissionGranted(String permissionName) {
            // Passing true checks this app's own package through the context and any other package
            // through its recorded grant flags.
            return hasPermission(permissionName, true);
        }
    }

    public static class DeviceInfo {

    }
}
