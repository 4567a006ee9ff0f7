/*
 * Wraps the default SharedPreferences for boolean flags. Writes go through apply(), which updates
 * the in-memory values at once and writes them to disk in the background.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class TinyDB {
    public SharedPreferences prefs;

    public TinyDB(Context appContext) {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Rejects a null key with NullPointerException before any editor is opened; only putBoolean
     * runs this check.
     */
    public final void checkKey(String key) {
        if (key == null) throw new NullPointerException();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        checkKey(key);
        prefs.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public Map<String,?> getAll() {
        return prefs.getAll();
    }

}
