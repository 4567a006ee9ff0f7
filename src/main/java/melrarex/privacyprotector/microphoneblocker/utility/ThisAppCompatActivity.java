/*
 * Base activity that, in onCreate, copies the results of static checks into public flags: the
 * license and feature checks, which return true here, whether the theme mode setting equals 1, and
 * whether the running package name is listed in the camera or micro package arrays. The static
 * helpers also work without an activity. runPrivacyScan sets the running flag on the PrivacyScan
 * singleton and then invokes an optional listener.
 */
package melrarex.privacyprotector.microphoneblocker.utility;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.Arrays;

import melrarex.privacyprotector.microphoneblocker.activity.Settings;
import melrarex.privacyprotector.microphoneblocker.privacyScan.PrivacyScan;

public class ThisAppCompatActivity extends BasicActivity {

    public static String basePackageName = "melrarex.privacyprotector.microphoneblocker";
    /**
     * Package names of the app variants; isMicroGuard and isCameraGuardApp compare
     * Context.getPackageName against these arrays, and the two arrays share no entry.
     */
    public static String[] microGuardPackages = new String[]{
            basePackageName,
            basePackageName + ".microguardprofessional",
    };
    public static String[] cameraGuardPackages = new String[]{
            basePackageName + ".cameraguardfree",
            basePackageName + ".cameraguardprofessional"
    };

    public boolean isProVersion = false;
    public boolean isLicensed = true;
    public boolean isCameraGuard = false;
    public boolean usesSetting = false;
    public boolean isMicroGuard = false;

    public static void enablePrivacyScan(Context context) {
        PrivacyScan.getInstance().runningFlag = true;
    }

    public static void runPrivacyScan(Context context, View.OnClickListener listener) {
        enablePrivacyScan(context);
        if (listener != null) {
            // The listener receives a null view, so it must not rely on its argument.
            listener.onClick(null);
        }
    }

    public static boolean isFeatureEnabled(Context context) {
        return true;
    }

    public static boolean isLicenseValid(Context context) {
        return true;
    }

    public static boolean isCameraGuardApp(Context context) {
        return Arrays.asList(cameraGuardPackages).contains(context.getPackageName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLicensed = isLicenseValid(this);
        isProVersion = isFeatureEnabled(this);
        usesSetting = Settings.getThemeMode(this) == 1;

        isCameraGuard = isCameraGuardApp(this);
        isMicroGuard = Arrays.asList(microGuardPackages).contains(getPackageName());
    }

    public enum Version {
        STD,
        PRO,
    }

    public enum Subscription {
        None,
        Month,
        Year,
        Lifetime,
    }
}
