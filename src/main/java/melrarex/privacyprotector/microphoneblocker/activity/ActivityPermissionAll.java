/*
 * Shows the permissions requested by one app as a scrolling list, each with its description and a
 * granted or not-granted icon, with a banner ad beneath. onCreate calls loadIntentData, which
 * reads the app name, package and permission list from the launching intent, titles the toolbar
 * and passes the package and list to setupPermissionList. A missing extra or any error thrown
 * during that setup shows a toast and finishes the activity. onCreate then picks which banner, if
 * any, to show from connectivity, Utility.navigationBarSet and the application's adModel flags.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.utility.BasicActivity;
import melrarex.privacyprotector.microphoneblocker.utility.SingletonApplication;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

public class ActivityPermissionAll extends BasicActivity {

    /**
     * Cast from getApplication in onCreate after the list is set up; only its adModel flags are
     * read here.
     */
    public SingletonApplication app = null;

    public AdView adView;
    /**
     * Created in code only when the Facebook banner branch runs; otherwise it stays null.
     */
    public com.facebook.ads.AdView fbAdView;

    /**
     * One PermissionItem is built per string in the order given, so a repeated permission gives a
     * repeated row. The grant flag comes from isRuntimeGranted, which receives both the whole list
     * and the single permission.
     */
    public final void setupPermissionList(String packageName, ArrayList<String> permissionList) {
        Utility.AppPermission appPermission = new Utility.AppPermission(ActivityPermissionAll.this, packageName);
        ArrayList<PermissionItem> items = new ArrayList<>();
        for (String permission : permissionList)
            items.add(new PermissionItem(permission, Utility.AppPermission.getPermissionDescription(this, permission), appPermission.isRuntimeGranted(permissionList, permission)));
        RecyclerView recyclerView = findViewById(R.id.mRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Row changes never change the RecyclerView's own size, which lets it skip relayout on
        // item updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new PermissionAdapter(this, items));
        // Adds a bounce effect when the list is pulled past its top or bottom.
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
    }

    /**
     * True when there is an active network that is connected or still connecting; false when there
     * is none. It does not check that any server is reachable.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public final void loadIntentData() {
        try {
            String appName = getIntent().getStringExtra("app_name");
            String packageName = getIntent().getStringExtra("package");
            ArrayList<String> permissions = getIntent().getStringArrayListExtra("permissions");
            // Any of the three extras being absent throws into the catch below, so missing data
            // and failures inside toolbar or list setup end the same way.
            if (packageName == null || permissions == null || appName == null)
                throw new NullPointerException("missing information");
            Utility.ToolbarHelper.setupToolbar(this, appName);
            setupPermissionList(packageName, permissions);
        } catch (Exception e) {
            Toast.makeText(ActivityPermissionAll.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            // finish only schedules the close, so onCreate still continues to the ad setup after
            // this method returns.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before loadIntentData, since the toolbar and list setup look up
        // views in it.
        setContentView(R.layout.activity_recyclerview);

        loadIntentData();


        app = (SingletonApplication) getApplication();

        adView = findViewById(R.id.adView);
        RelativeLayout adContainer = findViewById(R.id.adViewContainer);


        final RelativeLayout adlayout = findViewById(R.id.adlayout);

        // With no network or with Utility.navigationBarSet false, both ad areas are hidden and no
        // ad is requested.
        if (!isOnline()||!Utility.navigationBarSet) {
            adlayout.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
        }
        else {
            adlayout.setVisibility(View.VISIBLE);


            // bannerEnabled off hides everything; when on, admobBanner chooses between the Google
            // banner from the layout and a Facebook banner built in code.
            if(app.adModel.bannerEnabled)
            {
                if(app.adModel.admobBanner){
                    adView.setVisibility(View.VISIBLE);
                    AdRequest adRequest = new AdRequest.Builder().addTestDevice("FCEFC4ED4BC78B770CF36605A9561FC7").build();
                    adView.loadAd(adRequest);
                    adContainer.setVisibility(View.GONE);
                    // keep the AdMob banner visible
                    return;
                }
                else {
                    adContainer.setVisibility(View.VISIBLE);
                    // The Facebook banner takes its placement id from the FBanner string resource
                    // and a 50dp height, and is added to adContainer before loading.
                    fbAdView = new com.facebook.ads.AdView(this, getResources().getString(R.string.FBanner), AdSize.BANNER_HEIGHT_50);
                    adContainer.addView(fbAdView);
                    fbAdView.loadAd();
                }
            }
            else
            {
                adlayout.setVisibility(View.GONE);
                adContainer.setVisibility(View.GONE);
            }

        }
        // Reached on every path except the Google banner one, which returns early, so the layout's
        // adView stays hidden unless it was chosen.
        adView.setVisibility(View.GONE);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home/up button closes the screen; the item is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * One row of the list; granted holds the state computed when the list was built and is not
     * refreshed afterwards.
     */
    public static class PermissionItem {
        public String name;
        public String description;
        public boolean granted;

        public PermissionItem(String name, String description, boolean granted) {
            this.name = name;
            this.description = description;
            this.granted = granted;
        }
    }

    /**
     * Binds PermissionItems to rows inflated from adapter_appdisplay_permission; it keeps the list
     * passed in rather than a copy.
     */
    public static class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.PermissionViewHolder> {
        public Context context;
        public ArrayList<PermissionItem> items;
        public LayoutInflater inflater;

        public PermissionAdapter(Context context, ArrayList<PermissionItem> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(PermissionViewHolder holder, int position) {
            holder.title.setText(items.get(position).name);
            holder.desc.setText(items.get(position).description);
            // An empty description hides its text view so the row shows only the permission name.
            holder.desc.setVisibility(items.get(position).description.isEmpty() ? View.GONE : View.VISIBLE);
            // A check-circle icon marks a granted permission and a highlight-off icon a missing
            // one; both are tinted with the secondary text color.
            holder.icon.setImageResource(items.get(position).granted ? R.drawable.ic_round_check_circle : R.drawable.ic_round_highlight_off);
            holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.textColorSecondary));
        }

        @Override
        public PermissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
            return new PermissionViewHolder(inflater.inflate(R.layout.adapter_appdisplay_permission, parent, false));
        }

        public static class PermissionViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView title;
            public TextView desc;

            /**
             * The three child views are looked up once per holder, so each bind only sets their
             * content.
             */
            public PermissionViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.mIcon);
                title = itemView.findViewById(R.id.activityTitle);
                desc = itemView.findViewById(R.id.mDesc);
            }
        }
    }



}
