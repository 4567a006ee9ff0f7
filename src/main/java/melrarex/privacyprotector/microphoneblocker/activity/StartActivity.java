/*
 * Runs the main screen and keeps it in step with the WidgetNotification service. onCreate sets up
 * the controls and the threat list and shows the stored protection state; it then starts the
 * service and binds to it, and on connection the service gets a reference to this activity so it
 * can call updateProtectionState and setScanStatus. Taps send broadcasts for toggling protection
 * and scanning instead of calling the service. onResume and a finished scan refresh the threat
 * list from the app object.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.WidgetNotification;
import melrarex.privacyprotector.microphoneblocker.protection.Protection;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;
import melrarex.privacyprotector.microphoneblocker.utility.adapter.DetailsAdapter;
import melrarex.privacyprotector.microphoneblocker.utility.admin.Admin;
import melrarex.privacyprotector.microphoneblocker.utility.view.CircularProgressBar;
import melrarex.privacyprotector.microphoneblocker.utility.view.MainButton;

/**
 * The main screen: the protection state and its control, the scan button with its progress, and
 * the threats found. It runs the WidgetNotification service and binds to it while it lives.
 */
public class StartActivity extends SideBar {
    /**
     * The service reference stays null until the connection succeeds and is set back to null on
     * disconnect, so code that uses it must expect null.
     */
    public WidgetNotification service;
    public AppCompatImageView protectionIcon;
    public TextView protectionText;
    public CircularProgressBar progressBar;
    public MainButton mainButton;
    public DetailsAdapter detailsAdapter;

    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((WidgetNotification.WidgetService) binder).getService();
            service.setActivity(StartActivity.this);
            // Once connected, the service's live protection state replaces the stored one shown in
            // onCreate, without animation.
            updateProtectionState(service.protection.isProtectionActive(), false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // navIcon is a field of the side bar base class and is set here after super.onCreate.
        navIcon = findViewById(R.id.navIcon);
        navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer();
            }
        });

        protectionIcon = findViewById(R.id.protectionIcon);
        protectionText = findViewById(R.id.protectionText);
        protectionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling goes through a broadcast and does not use the service field, so it
                // works even before the service is bound.
                sendBroadcast(new Intent(Utility.IntentFilter.getToggleAction(StartActivity.this)));
            }
        });

        progressBar = findViewById(R.id.progressBar);
        mainButton = findViewById(R.id.mainButton);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With threats listed the button steps through them; otherwise it starts a scan.
                if (getApp().hasNoThreats()) {
                    // The "manual-scan" extra marks a scan started by the user, unlike the alarm's
                    // "check-background" scan.
                    sendBroadcast(new Intent(Utility.IntentFilter.getScanAction(StartActivity.this)).putExtra("manual-scan", true));
                } else {
                    detailsAdapter.scanNext();
                }
            }
        });

        // The adapter's fields are set directly, and all of them before it is attached to the list
        // below.
        detailsAdapter = new DetailsAdapter();
        detailsAdapter.context = this;
        detailsAdapter.inflater = getLayoutInflater();
        detailsAdapter.packageManager = getPackageManager();
        detailsAdapter.listener = new DetailsAdapter.DetailsListener() {
            @Override
            public void onDetailsAction(String packageName, int index, boolean isUninstall) {
                if (isUninstall) {
                    // The uninstall intent takes a "package:" URI, so the system's uninstall
                    // dialog names that app.
                    startActivity(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packageName)));
                } else {
                    startActivity(new Intent(StartActivity.this, ActivityAppDisplay.class).putExtra("package", packageName));
                }
            }
        };
        RecyclerView threatList = findViewById(R.id.threatList);
        threatList.setLayoutManager(new LinearLayoutManager(this));
        threatList.setAdapter(detailsAdapter);
        // Before the service binds, the icon shows the stored state from Protection.isActive.
        updateProtectionState(Protection.isActive(this), false);
        // The camera variant asks for the device admin once by itself; later, Protection's
        // missing-admin notice (shown once "firstAsk" is false) reminds the user instead.
        if (isCameraGuard && !Admin.isAdminActive(this) && db.getBoolean("firstAsk", true)) {
            db.putBoolean("firstAsk", false);
            Admin.showAdminRequest(this);
        }

        Intent serviceIntent = new Intent(this, WidgetNotification.class);
        // The service is started before it is bound, so it keeps running after this screen unbinds
        // in onDestroy; the bind only provides the service reference.
        ContextCompat.startForegroundService(this, serviceIntent);
        bindService(serviceIntent, connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Threats may have been found or removed while the screen was away.
        refreshThreats();
    }

    @Override
    public void onDestroy() {
        // The unbind matches the bind made in onCreate, and it happens before super.onDestroy.
        unbindService(connection);
        super.onDestroy();
    }

    public void refreshThreats() {
        // The items are set first, then reset and notifyDataSetChanged, so the adapter starts
        // again from the new list. The button then becomes Fix while threats remain and Green when
        // there are none.
        detailsAdapter.items = getApp().getItems();
        detailsAdapter.reset();
        detailsAdapter.notifyDataSetChanged();
        mainButton.setMode(getApp().hasNoThreats() ? MainButton.ButtonMode.Green : MainButton.ButtonMode.Fix);
    }

    public void updateProtectionState(final boolean active, final boolean animate) {
        // Auto-protection and the recorder's retries call this from their own threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isCameraGuard) {
                    protectionIcon.setImageResource(active ? R.drawable.vector_camera_active : R.drawable.vector_camera_inactive);
                } else {
                    protectionIcon.setImageResource(active ? R.drawable.vector_mic_active : R.drawable.vector_mic_inactive);
                }
                protectionText.setText(active ? R.string.main_device_protected : R.string.main_device_unprotected);
                if (animate) protectionIcon.startAnimation(Utility.Anim.createSpinAnimation());
            }
        });
    }

    /**
     * Shows the scan (or database preparation) percentage; at 100 the threat list is refreshed.
     */
    public void setScanStatus(String percent) {
        // percent must be a decimal integer; for example, "42" gives progress 42 and the label
        // "42%", while text that is not a number makes parseInt throw NumberFormatException.
        int progress = Integer.parseInt(percent);
        progressBar.setProgress(progress);
        mainButton.setText(percent + "%");
        // Any value of 100 or more, not only exactly 100, counts as finished and reloads the
        // threats.
        if (progress >= 100) refreshThreats();
    }
}
