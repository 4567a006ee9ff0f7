/*
 * Application object that keeps the found threats for the life of the process. onCreate publishes
 * the instance for getInstance, opens TinyDB, sets two flags on the shared PrivacyScan and reloads
 * the threats stored under found_threats. Threats are kept in two maps keyed by package name,
 * threats for lookups and the insertion-ordered itemsByPkg for display items; addThreat and
 * removeThreat update both and rewrite the stored list each time they change something.
 */
package melrarex.privacyprotector.microphoneblocker.utility;

import android.app.Application;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import melrarex.privacyprotector.microphoneblocker.TinyDB;
import melrarex.privacyprotector.microphoneblocker.privacyScan.PrivacyScan;
import melrarex.privacyprotector.microphoneblocker.privacyScan.spyware.Spyware;
import melrarex.privacyprotector.microphoneblocker.utility.adapter.DetailsAdapter;

public class SingletonApplication extends Application {

    public enum Status {
        Safe,
        Threat,
    }

    /**
     * Null until onCreate runs, so getInstance, used by BasicActivity.getApp, works only after the
     * application has been created.
     */
    public static SingletonApplication instance;
    public Map<String, Spyware> threats;
    public LinkedHashMap<String, DetailsAdapter.Items> itemsByPkg;

    public TinyDB db;
    public boolean loaded = false;

    public static SingletonApplication getInstance() {
        return instance;
    }

    /**
     * The maps exist from construction, but db is set only in onCreate, so addThreat and
     * saveThreats cannot run before it.
     */
    public SingletonApplication() {
        itemsByPkg = new LinkedHashMap<>();
        threats = new HashMap<>();
    }

    public boolean hasNoThreats() {
        return threats.isEmpty();
    }

    public final void loadSavedThreats() {
        try {
            // The raw cast turns TinyDB's object list into Spyware records; a NullPointerException
            // while loading is swallowed and keeps whatever was added by then.
            ArrayList<Spyware> savedThreats = (ArrayList<Spyware>) (ArrayList) db.getObjectList("found_threats", Spyware.class);
            // Going through addThreat drops threats whose package is no longer installed and
            // rewrites the stored list once per kept threat.
            for (Spyware spy : savedThreats) addThreat(spy);
        } catch (NullPointerException npe) {}
    }

    public boolean addThreat(Spyware spyware) {
        // Rejected when the package is already tracked or not installed; a duplicate leaves the
        // first record and its reasons unchanged.
        if (!threats.containsKey(spyware.getPkgName()) && Utility.isPackageInstalled(spyware.getPkgName(), getPackageManager())) {
            threats.put(spyware.getPkgName(), spyware);
            itemsByPkg.put(spyware.getPkgName(), DetailsAdapter.Items.ofThreat(spyware));
            saveThreats(); return true;
        } else return false;
    }

    public Spyware removeThreat(String pkg) {
        // Removes by key, then drops the display item under the record's own package name, the
        // same key addThreat used.
        Spyware removedItem = threats.remove(pkg);
        if (removedItem != null) {
            itemsByPkg.remove(removedItem.getPkgName());
            saveThreats();
        }
        return removedItem;
    }

    /**
     * HashMap values come in no fixed order, so the stored order can differ from itemsByPkg's
     * insertion order.
     */
    public void saveThreats() {db.putObjectList("found_threats", new ArrayList<>(threats.values()));}

    public Status getDeviceStatus() {
        if (threats.size() > 0) return Status.Threat;
        else return Status.Safe;
    }

    public ArrayList<DetailsAdapter.Items> getItems() {
        // A new list each call; the items in it are the map's own objects.
        return new ArrayList<>(itemsByPkg.values());
    }

    /**
     * Returns the live map, so changes made through it bypass itemsByPkg and the stored list.
     */
    public Map<String, Spyware> getThreats() {return threats;}

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        db = new TinyDB(getApplicationContext());
        PrivacyScan scanner = PrivacyScan.getOrCreate(getApplicationContext());
        scanner.runningFlag = ThisAppCompatActivity.isFeatureEnabled(this);
        scanner.enabledFlag = db.getBoolean("policy_accepted", false);
        // Runs last so that db, which addThreat's save step needs, is already set.
        loadSavedThreats();
    }

    public InterstitialAd interstitialAd = null;
    public MicroBlockerAdModel adModel = new MicroBlockerAdModel();
    public com.facebook.ads.InterstitialAd facebookInterstitialAd = null;
    public AdRequest adRequest = null;
}
