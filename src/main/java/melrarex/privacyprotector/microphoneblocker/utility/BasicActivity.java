/*
 * Base activity that, on create, opens a TinyDB, enables vector drawables from resources and
 * colors the navigation bar from the theme. launchAuthentication moves to ActivityAuthentication
 * when a passcode is set and the current intent lacks auth_key 0, passing the requesting activity
 * id along.
 */
package melrarex.privacyprotector.microphoneblocker.utility;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.TinyDB;
import melrarex.privacyprotector.microphoneblocker.activity.ActivityAuthentication;
import melrarex.privacyprotector.microphoneblocker.activity.Settings;

public class BasicActivity extends AppCompatActivity {
    public TinyDB db;

    public void launchAuthentication(int activity) {
        if (Settings.isPasscodeSet(this) && !isAuthenticated()) {
            // A blank stored Build string is removed instead of redirecting; getString has to
            // return non-null here, since trim is called on it.
            if (db.getString("Build", null).trim().isEmpty()) db.remove("Build");
            else {
                Intent intent = new Intent(BasicActivity.this, ActivityAuthentication.class);
                intent.putExtra("auth_key", 2); intent.putExtra("activity", activity);
                // finishAffinity closes this activity and the ones below it in the same task once
                // the authentication screen is started.
                startActivity(intent); finishAffinity();
            }
        }
    }

    public SingletonApplication getApp() {
        return SingletonApplication.getInstance();
    }

    /**
     * Only auth_key 0 counts; the value 2 sent by launchAuthentication and a missing extra, read
     * as -1, do not.
     */
    public final boolean isAuthenticated() { return getIntent().getIntExtra("auth_key", -1) == 0; }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new TinyDB(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Utility.setNavigationBarColor(this, R.attr.colorNavigation);
    }
}
