/*
 * Helpers for the privacy scan. computeDigest hashes a file into a hex string.
 * DateUtils.getNextDayStart rounds a time up to the following local midnight.
 * PackageUtils.isTrustedApp uses that rounding to compare an app's install day with the install
 * day of a system package, which is looked up once and cached in a static field.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utility {

    /**
     * Returns the hex digest of the file for the given algorithm, or "" on failure.
     */
    public static String computeDigest(String type, File file) {

        // The empty string is the failure result for an unknown algorithm, a missing file or a
        // read error.
        String checksum = "";

        MessageDigest digest;
        FileInputStream fis;
        byte[] byteArray;
        try {
            digest = MessageDigest.getInstance(type);

            fis = new FileInputStream(file);

            byteArray = new byte[8192];
        } catch (NoSuchAlgorithmException e) {
            return checksum;
        } catch (FileNotFoundException e) {
            return checksum;
        }

        try {
            int bytesCount = 0;

            // read returns -1 at end of file, which stops the loop; each chunk of up to 8192 bytes
            // is fed to the digest in order.
            while ((bytesCount = fis.read(byteArray)) > 0) {
                digest.update(byteArray, 0, bytesCount);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return checksum;
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Signum 1 reads the digest bytes as an unsigned positive number, so toString(16) gives no
        // minus sign but drops leading zero nibbles.
        BigInteger bigInt = new BigInteger(1, digest.digest());

        checksum = bigInt.toString(16);

        // Left-pads with zeros to 32 characters; a 16-byte digest whose first byte is 0x0a comes
        // out as "a…" with 31 characters and gets its leading "0" back. Longer strings are left
        // unchanged.
        checksum = String.format("%32s", checksum).replace(' ', '0');

        return checksum;
    }

    public static class DateUtils extends android.text.format.DateUtils {

        /**
         * Adds one day, then formats to yyyyMMdd and parses back, which drops the time of day. A
         * time of 15:30 on some day gives 00:00 of the next day. If parsing fails, the input time
         * is returned unchanged.
         */
        public static Date getNextDayStart(long timeInMilli) {
            Calendar cal = Calendar.getInstance();
            Date date = new Date(timeInMilli);
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_YEAR, 1);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            try {
                return sdf.parse(sdf.format(cal.getTime()));
            } catch (ParseException e) {
                return new Date(timeInMilli);
            }
        }
    }

    public static class PackageUtils {

        /**
         * Computed by the first isTrustedApp call that reaches it and then kept for the life of
         * the process, including the fallback of the current time.
         */
        public static Date referenceDate;

        /**
         * Uses the install date of the first system package found as the reference date.
         */
        public static Date getReferenceDate(PackageManager packageManager) {
            // Each lookup that throws NameNotFoundException falls through to the next package
            // name; if none is found, the current time is used.
            try {
                return DateUtils.getNextDayStart(packageManager.getPackageInfo("com.android.settings", 0).firstInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    return DateUtils.getNextDayStart(packageManager.getPackageInfo("com.android.systemui", 0).firstInstallTime);
                } catch (PackageManager.NameNotFoundException e1) {
                    try {
                        return DateUtils.getNextDayStart(packageManager.getPackageInfo("com.android.bluetooth", 0).firstInstallTime);
                    } catch (PackageManager.NameNotFoundException e2) {
                        try {
                            return DateUtils.getNextDayStart(packageManager.getPackageInfo("com.android.mtp", 0).firstInstallTime);
                        } catch (PackageManager.NameNotFoundException e3) {
                            try {
                                return DateUtils.getNextDayStart(packageManager.getPackageInfo("com.android.shell", 0).firstInstallTime);
                            } catch (PackageManager.NameNotFoundException e4) {
                                try {
                                    return DateUtils.getNextDayStart(packageManager.getPackageInfo("com.android.phone", 0).firstInstallTime);
                                } catch (PackageManager.NameNotFoundException e5) {
                                    return new Date();
                                }
                            }
                        }
                    }
                }
            }
        }

        public static boolean isTrustedApp(PackageManager packageManager, ApplicationInfo appInfo) {

            // A null ApplicationInfo counts as true.
            if (appInfo == null) return true;

            // Packages that carry the system or updated-system flag return true without any date
            // lookup.
            if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))
                return true;

            try {

                if (referenceDate == null)
                    referenceDate = getReferenceDate(packageManager);

                Date installDate = DateUtils.getNextDayStart(packageManager.getPackageInfo(appInfo.packageName, 0).firstInstallTime);

                // Both sides are rounded to the next local midnight, so only the day matters: with
                // the reference package installed during day D, any app installed on D or earlier
                // returns true, and one installed on D+1 returns false.
                return installDate.compareTo(referenceDate) <= 0;

            } catch (Exception e) {
                // Any failure, such as the app's package no longer being found, returns false.
                return false;
            }
        }


    }
}
