/*
 * Record of one installed package. The constructor sets the name and update time, and the two APK
 * digests are assigned afterwards.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan.database.userapps;

public class UserApp {
    public String packageName;

    public String sha1;

    public String sha256;

    public long lastUpdate;

    public UserApp(String packageName, long lastUpdate) {
        this.packageName = packageName;
        this.lastUpdate = lastUpdate;
    }
}
