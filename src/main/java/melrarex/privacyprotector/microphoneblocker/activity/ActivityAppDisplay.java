/*
 * Shows the details of one installed package, named by the "package" intent extra: icon, label,
 * version, installer, install and update times, permission icons, blocked-access counts and an
 * uninstall button. onCreate loads the package into the shared packageManager, packageInfo and
 * appInfo fields; every other method reads those fields, so it depends on that load succeeding. If
 * the load fails, a toast is shown and the screen closes. onResume rebuilds the access counts and
 * the uninstall button, so they reflect changes made in other screens after the user returns.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.privacyScan.Utility;
import melrarex.privacyprotector.microphoneblocker.utility.BasicActivity;
import melrarex.privacyprotector.microphoneblocker.utility.CustomDialog;

public class ActivityAppDisplay extends BasicActivity {
    
    /**
     * Filled once by loadPackage and read by every display method afterwards.
     */
    public PackageInfo packageInfo;
    public ApplicationInfo appInfo;
    public PackageManager packageManager;
    
    /**
     * Sets up the uninstall button
     */
    public final void setupUninstallButton() {
        TextView uninstallButton = findViewById(R.id.uninstall);

        // Trusted apps get a disabled button with no click listener, so they cannot be uninstalled
        // from here.
        boolean trusted = Utility.PackageUtils.isTrustedApp(getPackageManager(), appInfo);
        if (trusted) {
            // Prevent user from uninstalling the app
            uninstallButton.setClickable(false);
            uninstallButton.setText(getString(R.string.appDisplay_cantUninstall));
            uninstallButton.setBackgroundResource(R.drawable.button_uninstall_disabled);
        } else {
            // The installed state is read each time this runs from onResume, so after an uninstall
            // the button shows the removed text with a disabled background.
            final boolean installed = melrarex.privacyprotector.microphoneblocker.utility.Utility.isPackageInstalled(appInfo.packageName, getPackageManager());
            uninstallButton.setClickable(installed);
            int backgroundResId = installed ? R.drawable.button_uninstall :
                    R.drawable.button_uninstall_disabled;
            uninstallButton.setText(installed ? R.string.uninstall : R.string.appDisplay_appRemoved);
            uninstallButton.setBackgroundResource(backgroundResId);
            uninstallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // installed is captured when the listener is built; a stale listener on a
                    // removed package does nothing.
                    if (installed) {
                        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                        intent.setData(Uri.parse("package:" + appInfo.packageName));
                        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                        startActivity(intent);
                    }
                }
            });
        }
    }
    
    public final int resolveSelectableBackground(boolean clickable) {
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        // Returns 0 for a non-clickable area; passing 0 to setBackgroundResource clears the
        // background, so empty rows lose their press highlight.
        return clickable ? outValue.resourceId : 0;
    }
    
    /**
     * Looks up which package installed this app and shows that package's label; if the installer
     * is not found on the device, the unknown string is shown.
     */
    public final String getInstallerLabel() {
        try {
            String installer = packageManager.getInstallerPackageName(appInfo.packageName);
            return packageManager.getApplicationInfo(installer, 0).loadLabel(
                    packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return getString(R.string.unknown);
        }
    }
    
    /**
     * Parses each 14-digit year-month-day-hour-minute-second string and keeps those that fall
     * today. Unparsable strings are skipped without stopping the loop.
     */
    public final ArrayList<String> filterTodayEvents(ArrayList<String> events) {
        ArrayList<String> todayEvents = new ArrayList<>();
        SimpleDateFormat dateFromFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale
                .getDefault());

        for (String timeString : events) {
            try {
                long time = dateFromFormat.parse(timeString).getTime();
                // The loop stops at the first valid event that is not today, so only the leading
                // run of today's events is counted; later entries are never checked.
                if (DateUtils.isToday(time)) {
                    todayEvents.add(timeString);
                } else break;
            } catch (ParseException ignored) {}
        }
        return todayEvents;
    }
    
    /**
     * GET_PERMISSIONS is needed so requestedPermissions is filled for setupPermissionViews.
     */
    @SuppressLint("WrongConstant")
    public final void loadPackage(String packageName) {
        try {
            packageManager = getPackageManager();
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager
                    .GET_PERMISSIONS);
            appInfo = packageManager.getApplicationInfo(packageName, 0);
            
            // Throwing here sends a missing result down the same toast-and-finish path as a lookup
            // failure.
            if (packageInfo == null || appInfo == null) {
                throw new NullPointerException("package " + packageName + " not found.");
            } else {
                showAppDetails();
            }
            
        } catch (Exception e) {
            // Any failure, including a null package extra, ends in this toast followed by finish,
            // so the screen never shows with empty fields.
            Toast.makeText(this, String.format(getString(R.string.appDisplay_error), packageName),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    
    public final void updateAccessCounts() {
        TextView accessTodayText = findViewById(R.id.accessToday);
        TextView accessTotalText = findViewById(R.id.accessTotal);
        TextView accessAllowedText = findViewById(R.id.accessAllowed);
        LinearLayout accessTodayArea = findViewById(R.id.accessTodayArea);
        LinearLayout accessTotalArea = findViewById(R.id.accessTotalArea);
        LinearLayout accessAllowedArea = findViewById(R.id.accessAllowedArea);
        
        // Counts come from the db store: the package name key holds blocked-access timestamps, and
        // the key with the _canAccess suffix holds allowed accesses.
        final ArrayList<String> accessTotal = db.getStringList(appInfo.packageName);
        final ArrayList<String> accessAllowed = db.getStringList(appInfo.packageName + "_canAccess");
        // Today's count is derived from the total list, so it can never exceed the total shown
        // beside it.
        final ArrayList<String> accessToday = new ArrayList<>(filterTodayEvents(accessTotal));
        
        accessTodayText.setText(String.valueOf(accessToday.size()));
        accessTotalText.setText(String.valueOf(accessTotal.size()));
        accessAllowedText.setText(String.valueOf(accessAllowed.size()));
        
        // The flags are captured so that each listener opens its dialog only when its list has
        // entries; an empty area stays tappable but does nothing.
        final boolean hasToday = !accessToday.isEmpty();
        final boolean hasTotal = !accessTotal.isEmpty();
        final boolean hasAllowed = !accessAllowed.isEmpty();
        
        accessTodayArea.setBackgroundResource(resolveSelectableBackground(hasToday));
        accessTotalArea.setBackgroundResource(resolveSelectableBackground(hasTotal));
        accessAllowedArea.setBackgroundResource(resolveSelectableBackground(hasAllowed));
        
        accessTodayArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasToday) {
                    // getContext is used because, inside the listener, this refers to the listener
                    // and not the activity.
                    CustomDialog dialog = new CustomDialog(getContext());
                    dialog.showTitleRes(R.string.sidebar_graph_text_blocked_today);
                    ListAdapter adapter = new EventListAdapter(getContext(), accessToday);
                    dialog.showList(adapter, null);
                    dialog.removeDivider();
                    dialog.showPositiveRes(R.string.close, null);
                    dialog.show();
                }
            }
        });
        
        accessTotalArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasTotal) {
                    CustomDialog dialog = new CustomDialog(getContext());
                    dialog.showTitleRes(R.string.sidebar_graph_text_blocked_total);
                    ListAdapter adapter = new EventListAdapter(getContext(), accessTotal);
                    dialog.showList(adapter, null);
                    dialog.removeDivider();
                    dialog.showPositiveRes(R.string.close, null);
                    dialog.show();
                }
            }
        });

        accessAllowedArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasAllowed) {
                    CustomDialog dialog = new CustomDialog(getContext());
                    dialog.showTitleRes(R.string.appDisplay_accessedTotally_dialog_title);
                    ListAdapter adapter = new EventListAdapter(getContext(), accessAllowed);
                    dialog.showList(adapter, null);
                    dialog.removeDivider();
                    dialog.showPositiveRes(R.string.close, null);
                    dialog.show();
                }
            }
        });
    }
    
    /**
     * Fills the header views from the fields that loadPackage set.
     */
    public final void populateAppInfo() {
        TextView name = findViewById(R.id.appName);
        TextView packageT = findViewById(R.id.appPackage);
        TextView versionName = findViewById(R.id.appVersion);
        TextView installer = findViewById(R.id.appInstaller);
        TextView installDate = findViewById(R.id.appInstallDate);
        TextView lastUpdate = findViewById(R.id.appLastUpdate);
        ImageView icon = findViewById(R.id.appIcon);
        
        Drawable iconDrawable = packageManager.getApplicationIcon(appInfo);
        icon.setImageDrawable(iconDrawable);
        name.setText(appInfo.loadLabel(packageManager));
        
        String versionCode;
        // From Android P the long version code is used, and before it the deprecated int field;
        // for example, version name 1.2 with code 34 shows as "1.2 (34)".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = packageInfo.versionName + " (" +
                    packageInfo.getLongVersionCode() + ")";
        } else {
            //noinspection deprecation
            versionCode = packageInfo.versionName + " (" +
                    packageInfo.versionCode + ")";
        }
        versionName.setText(versionCode);
        packageT.setText(appInfo.packageName);
        installer.setText(getInstallerLabel());
        installDate.setText(melrarex.privacyprotector.microphoneblocker.utility.Utility.formatDateTime(this, packageInfo.firstInstallTime));
        lastUpdate.setText(melrarex.privacyprotector.microphoneblocker.utility.Utility.formatDateTime(this, packageInfo.lastUpdateTime));
    }
    
    /**
     * Sets the toolbar title to the app label, then fills the info and permission views. Access
     * counts and the uninstall button are left to onResume.
     */
    public final void showAppDetails() {
        melrarex.privacyprotector.microphoneblocker.utility.Utility.ToolbarHelper.setupToolbar(this, appInfo.loadLabel(
                packageManager).toString());
        melrarex.privacyprotector.microphoneblocker.utility.Utility.ScrollHelper.createScrollDecor(this, false);
        
        populateAppInfo();
        setupPermissionViews();
    }
    
    public final void setupPermissionViews() {
        AppCompatImageView camIcon = findViewById(R.id.cam);
        AppCompatImageView micIcon = findViewById(R.id.mic);
        AppCompatImageView internetIcon = findViewById(R.id.internet);
        RelativeLayout allPermissionView = findViewById(R.id.all_permission);
        RelativeLayout changePermissionView = findViewById(R.id.change_permission);
        
        melrarex.privacyprotector.microphoneblocker.utility.Utility.AppPermission permission =
                new melrarex.privacyprotector.microphoneblocker.utility.Utility.AppPermission(this, appInfo.packageName);
        
        // Each icon shows its active or inactive drawable depending on whether the inspected app
        // holds that permission.
        camIcon.setImageResource(permission.isPermissionGranted(Manifest.permission.CAMERA) ?
                R.drawable.vector_camera_active : R.drawable.vector_camera_inactive);
        micIcon.setImageResource(permission.isPermissionGranted(Manifest.permission.RECORD_AUDIO) ?
                R.drawable.vector_mic_active : R.drawable.vector_mic_inactive);
        internetIcon.setImageResource(permission.isPermissionGranted(Manifest.permission.INTERNET) ?
                R.drawable.vector_internet_active : R.drawable.vector_internet_inactive);
        
        final String[] permissions = packageInfo.requestedPermissions;
        // A null or empty requestedPermissions hides both rows, so the click listener below, which
        // wraps the array in a list, can only be reached when the array has entries.
        final boolean hasPermissions = (permissions != null && permissions.length > 0);
        allPermissionView.setVisibility(hasPermissions ? View.VISIBLE : View.GONE);
        changePermissionView.setVisibility(hasPermissions ? View.VISIBLE : View.GONE);

        allPermissionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the label, package name and full requested-permission list to the
                // all-permissions screen.
                Intent intent = new Intent(ActivityAppDisplay.this, ActivityPermissionAll.class);
                intent.putExtra("app_name", appInfo.loadLabel(packageManager));
                intent.putExtra("package", appInfo.packageName);
                intent.putStringArrayListExtra("permissions", new ArrayList<>(Arrays.asList(permissions)));
                startActivity(intent);
            }
        });

        // Opens the system app-details settings page for this package; if starting it throws, a
        // toast is shown instead.
        changePermissionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setData(Uri.fromParts("package", appInfo.packageName, null));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), getString(R.string.error_permission_screen),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appdisplay);
        // With no package extra, loadPackage receives null and takes its error path.
        loadPackage(getIntent().getStringExtra("package"));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity; the item is still handed to the superclass afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onResume() {
        // Runs after onCreate and again on each return to the screen, keeping counts and uninstall
        // state current.
        super.onResume();
        updateAccessCounts();
        setupUninstallButton();
    }
    
    public Context getContext() {
        return this;
    }
    
    /**
     * Lists event timestamps in a dialog, showing each one as a formatted date and time.
     */
    public class EventListAdapter extends BaseAdapter implements ListAdapter {
        
        public ArrayList<String> events;
        public Context context;
        
        public EventListAdapter(Context context, ArrayList<String> events) {
            this.context = context;
            this.events = events;
        }
        
        /**
         * A new formatter is made on each call. Strings that fail to parse are shown unchanged
         * rather than dropped.
         */
        public final String formatEventTime(String eventString) {
            try {
                SimpleDateFormat parseFormat =
                        new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                long time = parseFormat.parse(eventString).getTime();
                return melrarex.privacyprotector.microphoneblocker.utility.Utility.formatDateTime(getContext(), time);
            } catch (ParseException e) {
                return eventString;
            }
        }
        
        @Override
        public int getCount() {
            // The list is capped at 200 rows, so 350 events show only the first 200.
            return (events.size() <= 200 ? events.size() : 200);
        }
        
        @Override
        public String getItem(int position) {
            return events.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // Every row reports the same id, so the id cannot tell rows apart.
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused, and only a null one is inflated.
            View view = convertView;
            
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.adapter_console_events, null);
            }
            
            TextView event = view.findViewById(R.id.mEvent);
            TextView time = view.findViewById(R.id.mTime);
            
            // Only the event text view is used; the separate time view is hidden, since the event
            // text already holds the formatted time.
            time.setVisibility(View.GONE);
            
            String eventString = getItem(position);
            event.setText(formatEventTime(eventString));
            
            return view;
        }
    }
}
