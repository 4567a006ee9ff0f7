/*
 * Builds the whitelist screen from installed apps and the stored "whitelisted_apps" string list.
 * loadApps filters the installed packages once, and the result is kept in the static appCache, so
 * later screens reuse it instead of querying the package manager again. On every bind,
 * WhitelistAdapter refreshes each row's flag from storage, and a row tap toggles the package in
 * the stored list and then updates that row. The two static helpers read storage directly, so
 * callers need no instance of this screen.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.TinyDB;
import melrarex.privacyprotector.microphoneblocker.utility.ThisAppCompatActivity;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;
import melrarex.privacyprotector.microphoneblocker.utility.object.App;

/**
 * Lists the installed apps that declare the main permission; a tap adds the app to the whitelist
 * ("whitelisted_apps") or takes it off. Whitelisted apps may use the microphone while protection
 * is on.
 */
public class ActivityWhitelist extends ThisAppCompatActivity {

    /**
     * The loaded rows, reused until WidgetNotification drops them when packages change.
     */
    public static List<App> appCache;

    public static boolean isWhitelisted(Context context, String packageName) {
        // Each call creates a TinyDB and reads the whole list, so the result always reflects the
        // latest saved state, at the cost of one read per check.
        return new TinyDB(context).getStringList("whitelisted_apps").contains(packageName);
    }

    public static boolean isWhitelistEmpty(Context context) {
        return new TinyDB(context).getStringList("whitelisted_apps").isEmpty();
    }

    /**
     * System apps are listed only while Settings shows them.
     */
    public final List<App> loadApps() {
        // The camera variant lists apps that declare CAMERA, and the microphone variant lists apps
        // that declare RECORD_AUDIO.
        String mainPermission = isCameraGuard ? android.Manifest.permission.CAMERA : android.Manifest.permission.RECORD_AUDIO;
        boolean showSystemApps = Settings.isSystemAppsShown(this);
        List<App> apps = new ArrayList<>();
        for (ApplicationInfo appInfo : getPackageManager().getInstalledApplications(0)) {
            // FLAG_SYSTEM is a bit in the flags field, so it is tested with a mask rather than by
            // equality.
            boolean systemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            // An app is kept when system apps are allowed or it is not one, it is not this app
            // itself, and its manifest declares the main permission; this app is never listed.
            if ((showSystemApps || !systemApp) && !appInfo.packageName.equals(getPackageName())
                    && new Utility.AppPermission(this, appInfo.packageName).isPermissionDeclared(mainPermission)) {
                // Each row starts with its stored whitelist state and whether the app is among the
                // found threats; rows keep the order the package manager returns.
                apps.add(new App(this, appInfo, isWhitelisted(this, appInfo.packageName), getApp().getThreats().containsKey(appInfo.packageName)));
            }
        }
        return apps;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        Utility.ToolbarHelper.setupToolbar(this, getString(R.string.sidebar_menu_title_whitelist));

        // The list is built only when the cache is empty, on the main thread, during onCreate.
        // Later openings reuse it, so apps installed since then only appear once the cache is
        // cleared.
        if (appCache == null) appCache = loadApps();

        RecyclerView recyclerView = findViewById(R.id.mRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the cached list itself, so a row state changed here stays in the cache
        // for the next opening.
        recyclerView.setAdapter(new WhitelistAdapter(this, appCache));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    public class WhitelistAdapter extends RecyclerView.Adapter<WhitelistAdapter.ViewHolder> {
        public Context context;
        public LayoutInflater inflater;
        public List<App> apps;

        public WhitelistAdapter(Context context, List<App> apps) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.apps = apps;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.adapter_whitelist, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final App app = apps.get(position);
            holder.iconView.setImageDrawable(app.getIcon());
            holder.titleView.setText(app.getLabel());
            // A found threat is named in red.
            holder.titleView.setTextColor(ContextCompat.getColor(context, app.isFlagged() ? R.color.accentRed : R.color.textColorPrimary));
            // The notice's Whitelist action edits the list while these rows stay cached.
            app.setWhitelisted(isWhitelisted(context, app.getPackageName()));
            // The checkbox only shows the state; the tap handler is on the whole row.
            holder.checkBox.setChecked(app.isWhitelisted());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is read again at tap time, not taken from the row, so a change made
                    // elsewhere since the bind is kept.
                    ArrayList<String> whitelistedApps = db.getStringList("whitelisted_apps");
                    // remove() returns true only if the package was present, so one line toggles
                    // it: with the list ["a"], tapping "a" leaves [] and tapping "b" gives ["a",
                    // "b"].
                    if (!whitelistedApps.remove(app.getPackageName())) whitelistedApps.add(app.getPackageName());
                    db.putStringList("whitelisted_apps", whitelistedApps);
                    // The row state is derived from the saved list rather than flipped, so it
                    // always matches what was stored.
                    app.setWhitelisted(whitelistedApps.contains(app.getPackageName()));
                    holder.checkBox.setChecked(app.isWhitelisted());
                }
            });
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView;
            public TextView titleView;
            public AppCompatCheckBox checkBox;

            public ViewHolder(View view) {
                super(view);
                iconView = view.findViewById(R.id.mIcon);
                titleView = view.findViewById(R.id.mTitle);
                checkBox = view.findViewById(R.id.checkBox);
            }
        }
    }
}
