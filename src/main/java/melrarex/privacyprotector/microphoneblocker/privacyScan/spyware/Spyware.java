/*
 * Holds what a scan found about one app: the package name fixed at construction, optional hash,
 * malware-name and installer strings, and a list of reason types. addReason skips a type already
 * in the list, and hasReasons and isOnSpywareList read that list; the getters return an empty
 * string where a field is null.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan.spyware;

import java.util.ArrayList;
import java.util.Arrays;

public class Spyware {

    public String sha1, sha256, malwareName, unknownInstaller;
    public final String pkgName;
    /**
     * Free of duplicates only when filled through addReason; toString prints it in insertion
     * order.
     */
    public ArrayList<SpywareReason.Type> reasons = new ArrayList<>();

    public Spyware(String pkgName) {
        this.pkgName = pkgName;
    }

    public void addReason(SpywareReason.Type reason) {
        if (!reasons.contains(reason)) reasons.add(reason);
    }

    public boolean hasReasons() {
        return !reasons.isEmpty();
    }

    public boolean isOnSpywareList() {
        return reasons.contains(SpywareReason.Type.onSpywareList);
    }

    public String getMalwareName() {
        return malwareName == null ? "" : malwareName;
    }

    public String getPkgName() {
        return pkgName == null ? "" : pkgName;
    }

    public String getSha1() {
        return sha1 == null ? "" : sha1;
    }

    public String getSha256() {
        return sha256 == null ? "" : sha256;
    }

    public void setMalwareName(String malwareName) {
        this.malwareName = malwareName;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public void setUnknownInstaller(String unknownInstaller) {
        this.unknownInstaller = unknownInstaller;
    }

    @Override public String toString() {
        // unknownInstaller is printed as stored, so an unset value shows as null, while the
        // package name goes through getPkgName.
        return "Spyware {PkgName: " + getPkgName() + "; Reason: " + Arrays.toString(reasons.toArray()) + "; UnknownInstaller: " + unknownInstaller + "};";
    }
}
