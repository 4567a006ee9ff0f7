/*
 * Holds one process-wide instance that owns the Database. getOrCreate builds it lazily, and
 * getInstance returns null until getOrCreate has been called at least once.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan;

import android.content.Context;

import com.android.volley.toolbox.Volley;

import melrarex.privacyprotector.microphoneblocker.privacyScan.database.Database;

public class PrivacyScan {

    public static PrivacyScan instance;
    public Database database;
    public boolean runningFlag, enabledFlag;


    public PrivacyScan(Context context) {
        this.database = new Database(context);
        Volley.newRequestQueue(context);
    }

    public static PrivacyScan getOrCreate(Context context) {
        if(instance == null) {
            // The application context is stored instead of the caller's, so the long-lived
            // instance does not keep an Activity alive.
            instance = new PrivacyScan(context.getApplicationContext());
        }

        return instance;
    }

    public static PrivacyScan getInstance() {
        return instance;
    }

    public Database getDatabase() {
        return database;
    }



}
