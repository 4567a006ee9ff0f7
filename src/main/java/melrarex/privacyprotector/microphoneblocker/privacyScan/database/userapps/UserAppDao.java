/*
 * Declares lookup, per-column listing, batch insert and update, and delete by package name for the
 * installed-app table.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan.database.userapps;

import java.util.List;

public interface UserAppDao {
    UserApp findByPackageName(String id);

    List<String> getAllPackageNames();

    List<String> getAllPackageSha1();

    List<String> getAllPackageSha256();

    void update(UserApp... userApps);

    void insert(UserApp... userApps);

    void deleteByPackageName(String id);
}
