/*
 * Builds a navigation drawer whose RecyclerView menu opens the app's screens, draws a 30-day
 * detection chart, and loads and shows interstitial ads. setupViews runs from onCreate and sets up
 * the license callback, the drawer listener and the menu adapter in that order; drawer and adapter
 * stay null until it runs. The ad objects and the ad configuration live in the shared
 * SingletonApplication, so this activity reuses whatever SplashActivity already created there.
 * adState picks the ad network: an AdMob load failure switches it to 1 so later calls use Audience
 * Network, and an Audience Network error sets it back to 0. Both ad methods do nothing without a
 * network or while Utility.navigationBarSet is false.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.utility.CustomDialog;
import melrarex.privacyprotector.microphoneblocker.utility.SingletonApplication;
import melrarex.privacyprotector.microphoneblocker.utility.ThisAppCompatActivity;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;
import melrarex.privacyprotector.microphoneblocker.utility.admin.Admin;

public class SideBar extends ThisAppCompatActivity {
    /**
     * Null until setupMenu runs, which is why the scan callback in setupViews checks it before
     * refreshing.
     */
    public MenuAdapter adapter;
    /**
     * Set in setupViews; openDrawer, closeDrawer and isDrawerOpen all need it to be set first.
     */
    public DrawerLayout drawer;
    public AppCompatImageView navIcon;
    /**
     * Assigned in onCreate only after setupViews has run, so setupViews must not read it; both ad
     * methods depend on it.
     */
    public SingletonApplication app = null;
    public String TAG = "StartActivity";
    // 0 = AdMob first, 1 = fall back to Audience Network
    public int adState = 0;

    /**
     * The drawer sits on the start edge, so START is used by all three drawer helpers.
     */
    public void closeDrawer() {
        drawer.closeDrawer(Gravity.START);
    }

    /**
     * Marks the application as loaded, then runs authentication, the privacy scan, the drawer
     * setup and the menu setup in that order. A failure while setting the loaded flag is swallowed
     * so the rest still runs.
     */
    public final void setupViews() {
        try {
            getApp().loaded = true;
        }
        catch (Exception e) {
        }

        launchAuthentication(0);
        // The callback recomputes the license state and calls adapter.notifyDataSetChanged(). The
        // null check is needed because the adapter only exists after setupMenu runs below, so the
        // callback may fire before it does.
        runPrivacyScan(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLicensed = isLicenseValid(SideBar.this);
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // drawer layout
        drawer = findViewById(R.id.mDrawer);
        // Must come after the findViewById above, because the listener is added to drawer and the
        // first chart fill happens here.
        setupDrawerListener();

        // menu
        setupMenu();
    }

    public boolean isDrawerOpen() {
        return drawer.isDrawerOpen(Gravity.START);
    }

    /**
     * Returns false when getActiveNetworkInfo gives null, and true while a network is connected or
     * still connecting.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Prepares an interstitial so that showInterstitialAd can show it later; it never shows one
     * itself. The shared ad objects on app are created once and then reused on later calls.
     */
    public void loadInterstitialAd() {
        if (!isNetworkAvailable())
            return;
        if (!Utility.navigationBarSet)
            return;

        // With adState 0, the network is chosen by app.adModel.admobEnabled together with
        // app.adModel.adsEnabled. When adsEnabled is false, neither branch runs.
        if (adState == 0) {
            if (app.adModel.admobEnabled && app.adModel.adsEnabled) {
                if (app.adRequest == null) {
                    app.adRequest = new AdRequest.Builder().addTestDevice("YOUR_ADMOB_TEST_DEVICE_ID").build();
                }

                if (app.interstitialAd == null) {
                    app.interstitialAd = new InterstitialAd(this);
                    app.interstitialAd.setAdUnitId(getResources().getString(R.string.full));
                }

                // A request is sent only when the shared ad is neither loading nor loaded, so
                // repeated calls never start a second request.
                if (!app.interstitialAd.isLoading() && !app.interstitialAd.isLoaded()) {
                    app.interstitialAd.loadAd(app.adRequest);
                }
                // The listener is replaced on every call; only a load failure acts, moving adState
                // to 1 so the next load and show take the Audience Network path.
                app.interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adState = 1;
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }
                });
            } else if (!app.adModel.admobEnabled && app.adModel.adsEnabled) {
                if (app.facebookInterstitialAd == null)
                    app.facebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, getResources().getString(R.string.FInterstitial));

                // Replaces any listener from an earlier call; its error handler sets adState to 0,
                // which it already is in this branch.
                app.facebookInterstitialAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                        // Interstitial ad displayed callback
                        Log.e(TAG, "Interstitial ad displayed.");
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        // Interstitial dismissed callback
                        Log.e(TAG, "Interstitial ad dismissed.");
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Ad error callback
                        adState = 0;
                        Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Interstitial ad is loaded and ready to be displayed
                        Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        // Ad clicked callback
                        Log.d(TAG, "Interstitial ad clicked!");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Ad impression logged callback
                        Log.d(TAG, "Interstitial ad impression logged!");
                    }
                });

                AdSettings.addTestDevice("YOUR_FACEBOOK_TEST_DEVICE_ID");
                // Loads only when no ad is ready, so an already loaded ad is kept for
                // showInterstitialAd.
                if (!app.facebookInterstitialAd.isAdLoaded()) {
                    app.facebookInterstitialAd.loadAd();
                }
            }
        } else {
            //load facebook ads if google ads failed to load
            if (!app.adModel.adsEnabled)
                return;

            if (app.facebookInterstitialAd == null)
                app.facebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, getResources().getString(R.string.FInterstitial));

            app.facebookInterstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial ad displayed callback
                    Log.e(TAG, "Interstitial ad displayed.");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                    Log.e(TAG, "Interstitial ad dismissed.");
                }

                // Resets adState so the next call goes back through the adState 0 choice between
                // AdMob and Audience Network.
                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    adState = 0;
                    Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                    Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    Log.d(TAG, "Interstitial ad clicked!");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                    Log.d(TAG, "Interstitial ad impression logged!");
                }
            });

            if (!app.facebookInterstitialAd.isAdLoaded()) {
                app.facebookInterstitialAd.loadAd();
            }
        }
    }

    public void openDrawer() {
        drawer.openDrawer(Gravity.START);
    }

    /**
     * Fills the chart once right away. The listener then refreshes it again at most once per
     * onDrawerSlide(...) sequence.
     */
    public final void setupDrawerListener() {
        refreshChart();

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            // onDrawerSlide(...) may be called many times; this flag keeps refreshChart to one call
            // until onDrawerClosed(...) clears it.
            public boolean refreshed = false;
            @Override public void onDrawerOpened(View drawerView) {}

            @Override public void onDrawerClosed(View drawerView) {
                refreshed = false;
            }

            @Override public void onDrawerStateChanged(int newState) {}

            @Override public void onDrawerSlide(View drawerView, float slideOffset) {
                if(!refreshed) {
                    refreshed = true;
                    refreshChart();
                }
            }
        });
    }

    /**
     * List order is the row order in the drawer; each Type maps to one click action in
     * MenuAdapter.onBindViewHolder.
     */
    public final void setupMenu() {
        ArrayList<SideBarItem> items = new ArrayList<>(Arrays.asList(
                new SideBarItem(Type.Console, R.drawable.vector_shield, R.string.sidebar_menu_title_protectionconsole),
                new SideBarItem(Type.privacyScan, R.drawable.vector_logo_star, R.string.privacyScanStd_name),
                new SideBarItem(Type.Whitelist, R.drawable.vector_whitelist, R.string.sidebar_menu_title_whitelist),
                new SideBarItem(Type.Settings, R.drawable.vector_settings, R.string.sidebar_menu_title_configuration),
                new SideBarItem(Type.InApp, R.drawable.ic_adfree, R.string.sidebar_menu_title_adsfree),
                new SideBarItem(Type.Uninstall, R.drawable.vector_uninstall, R.string.uninstall)
        ));

        // menu
        RecyclerView mMenu = findViewById(R.id.mRecyclerView);
        mMenu.setLayoutManager(new LinearLayoutManager(this));
        mMenu.setHasFixedSize(true);
        // Kept in the field so the license callback from setupViews can refresh the rows.
        adapter = new MenuAdapter(this, items);
        mMenu.setAdapter(adapter);
    }

    /**
     * Shows an interstitial only if one is already loaded; it never starts a load, so
     * loadInterstitialAd must have run earlier. The network and navigationBarSet checks match the
     * ones in loadInterstitialAd.
     */
    public void showInterstitialAd() {
        if (!isNetworkAvailable())
            return;
        if (!Utility.navigationBarSet)
            return;

        if (adState == 0) {
            if (app.adModel.admobEnabled && app.adModel.adsEnabled) {
                if (app.adRequest == null) {
                    app.adRequest = new AdRequest.Builder().addTestDevice("YOUR_ADMOB_TEST_DEVICE_ID").build();
                }

                // The AdMob interstitial is created here only when app.adModel.randomAdGate is false.
                if (!app.adModel.randomAdGate && app.interstitialAd == null) {
                    app.interstitialAd = new InterstitialAd(this);
                    app.interstitialAd.setAdUnitId(getResources().getString(R.string.full));
                }

                // While the ad is still loading or has failed, nothing is shown and the caller's
                // screen change goes ahead without an ad.
                if (app.interstitialAd.isLoaded()) {
                    app.interstitialAd.show();
                }
            } else if (!app.adModel.admobEnabled && app.adModel.adsEnabled) {
                // The null check covers the case where no Audience Network ad was ever created.
                if (app.facebookInterstitialAd != null && app.facebookInterstitialAd.isAdLoaded()) {
                    app.facebookInterstitialAd.show();
                }
            }
        } else {
            if (!app.adModel.adsEnabled)
                return;

            if (app.facebookInterstitialAd != null && app.facebookInterstitialAd.isAdLoaded()) {
                app.facebookInterstitialAd.show();
            }
        }
    }

    public void refreshChart() {
        populateChart();
    }

    /**
     * Builds 30 points, x from 0 to 29, from the stored detected_last_days list. Unlicensed users
     * get all zeros, and a list shorter than 30 is padded with zeros: for example, 10 stored
     * values leave points 10 to 29 at 0.
     */
    public final void populateChart() {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYSeries series = new XYSeries("");

        ArrayList<Integer> list = db.getIntList("detected_last_days");
        for (int i = 0; i < 30; i++) {
            try {
                series.add(i, isLicensed ? list.get(i) : 0);
            }
            catch (IndexOutOfBoundsException e) {
                series.add(i, 0);
            }
        }

        dataset.addSeries(series);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before setupViews, because setupViews looks up mDrawer and
        // mRecyclerView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        setupViews();
        app = (SingletonApplication) getApplication();

        // nextInt(4) + 1 gives 1 to 4. When app.adModel.randomAdGate is set, the load runs only on
        // a 2, which is a 1-in-4 chance. Otherwise it runs every time.
        int randomNo = new Random().nextInt(4) + 1;
        Log.i(TAG, "Random No.: " + randomNo);
        if (app.adModel.randomAdGate) {
            if (randomNo == 2) {
                // IllegalStateException and NullPointerException from the load are printed and
                // swallowed so onCreate still completes.
                try {
                    loadInterstitialAd();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                loadInterstitialAd();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag that setupViews set to true.
        getApp().loaded = false;
    }

    /**
     * The home button only closes the drawer; the item is still passed on to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            closeDrawer();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * One value per menu row; onBindViewHolder switches on it to choose the click action.
     */
    public enum Type { Console, privacyScan, Whitelist, Settings, InApp, Uninstall }

    /**
     * An inner class, so its click handlers can call the enclosing activity's startActivity and
     * showInterstitialAd and use SideBar.this as a context.
     */
    public class MenuAdapter extends RecyclerView.Adapter<SideBar.MenuAdapter.MenuViewHolder> {
        public ArrayList<SideBarItem> items;
        public Context context = null;
        public LayoutInflater inflater = null;

        public MenuAdapter(Context context, ArrayList<SideBarItem> items) {
            this.items = items;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override public int getItemCount() {
            return items.size();
        }

        /**
         * Inflates without attaching to the parent; the RecyclerView attaches the row itself.
         */
        @Override public SideBar.MenuAdapter.MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MenuViewHolder(inflater.inflate(R.layout.adapter_sidebar, parent, false));
        }

        /**
         * Binds the icon and title for the row at pos, and attaches the click action for that
         * row's Type to holder.itemView.
         */
        @Override public void onBindViewHolder(final SideBar.MenuAdapter.MenuViewHolder holder, int pos) {
            final SideBarItem item = items.get(pos);

            holder.iconView.setImageResource(item.getIconRes());
            holder.titleView.setText(context.getString(item.getTitleRes()));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("ResourceType")
                @Override public void onClick(View view) {
                    // The four screen entries start their activity first and then try an
                    // interstitial, printing and ignoring IllegalStateException and
                    // NullPointerException; InApp opens its screen without an ad.
                    switch (item.getType()) {
                        case Console:
                            startActivity(new Intent(context, ActivityConsole.class));
                            try{
                                showInterstitialAd();
                            }
                            catch(IllegalStateException | NullPointerException e) {
                                e.printStackTrace();
                            }
                            break;
                        case privacyScan:
                            startActivity(new Intent(context, ActivityPrivacyScan.class));
                            try{
                                showInterstitialAd();
                            }
                            catch(IllegalStateException | NullPointerException e) {
                                e.printStackTrace();
                            }
                            break;
                        case Whitelist:
                            startActivity(new Intent(context, ActivityWhitelist.class));
                            try{
                                showInterstitialAd();
                            }
                            catch(IllegalStateException | NullPointerException e) {
                                e.printStackTrace();
                            }
                            break;
                        case Settings:
                            startActivity(new Intent(context, Settings.class));
                            try{
                                showInterstitialAd();
                            }
                            catch(IllegalStateException | NullPointerException e) {
                                e.printStackTrace();
                            }
                            break;
                        case InApp:
                            startActivity(new Intent(context, AdsFreeActivity.class));
                            break;
                        case Uninstall:
                            // Uninstall asks for confirmation first; only the positive button
                            // acts, and the negative button just closes the dialog.
                            CustomDialog dialog = new CustomDialog(context);
                            dialog.showTitleRes(R.string.uninstall_title);
                            dialog.showMessageRes(R.string.uninstall_warning);
                            dialog.showPositive("OK", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialogInterface, int i) {
                                    // remove device admin
                                    if(Admin.isAdminActive(SideBar.this)) {
                                        Admin.getDevicePolicyManager(SideBar.this).removeActiveAdmin(Admin.getAdminComponent(SideBar.this));
                                        Toast.makeText(SideBar.this, getString(R.string.log_admin_removed), Toast.LENGTH_SHORT).show();
                                    }

                                    // Opens the system app details screen for this fixed package
                                    // name, where the user can uninstall the app.
                                    final String packageName = "melrarex.privacyprotector.microphoneblocker";
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", packageName, null));
                                    startActivity(intent);
                                }
                            });
                            dialog.showNegativeRes(android.R.string.no, null);
                            dialog.show();
                            break;
                    }
                }
            });
        }

        /**
         * Looks up the icon and title views once per inflated row so that onBindViewHolder can
         * reuse them.
         */
        public class MenuViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView = null;
            public TextView titleView = null;

            public MenuViewHolder(View view) {
                super(view);
                iconView = view.findViewById(R.id.icon);
                titleView = view.findViewById(R.id.title);
            }
        }
    }

    /**
     * Holds one menu row: its action type plus the drawable and string resource ids to show.
     */
    public static class SideBarItem {

        public Type type = null;

        public int iconRes = 0;
        public int titleRes = 0;

        public SideBarItem(Type type, int iconRes, int titleRes) {
            this.type = type;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public Type getType() {
            return type;
        }
    }

}
