/*
 * Checks the rules behind the microphone notice in Statistics and Utility.AppPermission. Access
 * history is kept in TinyDB as lists of yyyyMMddHHmmss stamps, under the package name for one kind
 * of access and under the package name plus _canAccess for the other. isRecentlyAccessed is true
 * unless either list holds a recent time (2 minutes ago counts, 20 does not) or the package is on
 * the ignore_always list. recordAccess writes to those lists, addIgnoredApp and removeIgnoredApp
 * edit the ignore list, and AppPermission says whether a package declares or holds a permission.
 */
package melrarex.privacyprotector.microphoneblocker.utility;

import static melrarex.privacyprotector.microphoneblocker.WatchTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import melrarex.privacyprotector.microphoneblocker.AppTest;
import melrarex.privacyprotector.microphoneblocker.TinyDB;

/** The rules the watch's notice rests on: access history, ignored apps, permissions. */
public class AccessTest extends AppTest {
    /**
     * The helpers write through db to the same application storage that Statistics reads, so the
     * checks see what the helpers stored.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final TinyDB db = new TinyDB(app);

    /**
     * Replaces whatever list the key held with a single stamp of now minus minutesAgo minutes. For
     * example, 2 gives now − 120000 ms, and a negative value gives a time in the future. These
     * checks pass only if Statistics can read the yyyyMMddHHmmss form.
     */
    private void accessed(String key, long minutesAgo) {
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis() - minutesAgo * 60000));
        db.putStringList(key, new ArrayList<>(Arrays.asList(time)));
    }

    @Test
    public void onlyAnAccessInTheLastTenMinutesOrAnIgnoredAppHoldsTheNoticeBack() {
        // With nothing stored for a package, the result is true.
        assertTrue(Statistics.isRecentlyAccessed(app, "a"));
        accessed("a", 2);
        assertFalse(Statistics.isRecentlyAccessed(app, "a"));
        // A time under the _canAccess key holds the notice back just as one under the plain key
        // does.
        accessed("b_canAccess", 2);
        assertFalse(Statistics.isRecentlyAccessed(app, "b"));
        // Times 20 and 30 minutes ago both fall outside the window, so c gives true even with both
        // lists filled.
        accessed("c", 20);
        accessed("c_canAccess", 30);
        assertTrue(Statistics.isRecentlyAccessed(app, "c"));
        // A denied access dated in the future (clock set back) is ignored.
        accessed("d", -60);
        assertTrue(Statistics.isRecentlyAccessed(app, "d"));

        // Adding the same package twice leaves one entry, so duplicates are skipped. Ignoring c
        // turns its result false even though its history alone gives true.
        Statistics.addIgnoredApp(app, "c");
        Statistics.addIgnoredApp(app, "c");
        assertEquals(1, db.getStringList("ignore_always").size());
        assertFalse(Statistics.isRecentlyAccessed(app, "c"));
        // removeIgnoredApp reports whether it removed an entry: true the first time, false once c
        // is gone.
        assertTrue(Statistics.removeIgnoredApp(app, "c"));
        assertFalse(Statistics.removeIgnoredApp(app, "c"));
        assertTrue(Statistics.isRecentlyAccessed(app, "c"));
    }

    @Test
    public void recordAccessPrependsUnderItsKeyUnlessLoggingIsOff() {
        accessed("a", 20);
        // A false argument files the access under the plain key and true files it under
        // a_canAccess. The old entry from 20 minutes ago stays, giving two entries in a, and the
        // fresh stamps make the result false.
        Statistics.recordAccess(app, "a", false);
        Statistics.recordAccess(app, "a", true);
        assertEquals(2, db.getStringList("a").size());
        assertFalse(Statistics.isRecentlyAccessed(app, "a"));
        assertEquals(1, db.getStringList("a_canAccess").size());

        // With disable_logging set, nothing is written. The check relies on getStringList giving
        // an empty list, not null, for a key never written.
        db.putBoolean("disable_logging", true);
        Statistics.recordAccess(app, "b", false);
        assertTrue(db.getStringList("b").isEmpty());
    }

    @Test
    public void aPermissionIsDeclaredOrGrantedPerAppAndForThisOne() {
        // In these calls the boolean decides whether the listed permissions count as granted: asks
        // declares RECORD_AUDIO without holding it, and has holds it.
        install("com.example.asks", 0, false, Manifest.permission.RECORD_AUDIO);
        install("com.example.has", 0, true, Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO);
        Utility.AppPermission asks = new Utility.AppPermission(app, "com.example.asks");
        assertTrue(asks.isPermissionDeclared(Manifest.permission.RECORD_AUDIO));
        assertFalse(asks.isPermissionGranted(Manifest.permission.RECORD_AUDIO));
        assertFalse(asks.isPermissionDeclared(Manifest.permission.CAMERA));
        assertTrue(new Utility.AppPermission(app, "com.example.has").isPermissionGranted(Manifest.permission.RECORD_AUDIO));
        // A package that is not installed answers false rather than throwing.
        assertFalse(new Utility.AppPermission(app, "com.example.none").isPermissionDeclared(Manifest.permission.RECORD_AUDIO));

        Utility.AppPermission self = new Utility.AppPermission(app, app.getPackageName());
        // This app declares RECORD_AUDIO in its own manifest but starts without the grant.
        assertTrue(self.isPermissionDeclared(Manifest.permission.RECORD_AUDIO));
        assertFalse(self.isPermissionGranted(Manifest.permission.RECORD_AUDIO));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The same object sees the later grant, so AppPermission checks the grant at call time,
        // not when it is built.
        assertTrue(self.isPermissionGranted(Manifest.permission.RECORD_AUDIO));
    }
}
