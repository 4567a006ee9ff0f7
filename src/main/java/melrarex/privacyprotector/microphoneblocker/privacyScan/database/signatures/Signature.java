/*
 * Holds one row of the signature table: an identifier string kept in sha256 and an optional
 * malware name. Its equality lets one stored identifier match another Signature, a Spyware or a
 * UserApp by any of their identifiers.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan.database.signatures;

import melrarex.privacyprotector.microphoneblocker.privacyScan.database.userapps.UserApp;
import melrarex.privacyprotector.microphoneblocker.privacyScan.spyware.Spyware;

public class Signature {
    public String sha256;

    public String malwareName;

    public Signature(String sha256) {
        this.sha256 = sha256;
        // The one-argument form builds a lookup key. equals compares only sha256, so the empty
        // name never affects matching.
        this.malwareName = "";
    }

    public Signature(String sha256, String malwareName) {
        this.sha256 = sha256;
        this.malwareName = malwareName;
    }

    // The stored value may be a package name, a SHA-1 or a SHA-256, so it is matched against each of them
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Signature) {
            // Two signatures are equal only when their identifier strings match exactly, case
            // included.
            return this.sha256.equals(((Signature) obj).sha256);
        }
        else if(obj instanceof Spyware) {
            return this.sha256.equals(((Spyware) obj).getPkgName()) ||
                    this.sha256.equals(((Spyware) obj).getSha256());
        }
        else if(obj instanceof UserApp) {
            return this.sha256.equals(((UserApp) obj).packageName) ||
                    this.sha256.equals(((UserApp) obj).sha1) ||
                    this.sha256.equals(((UserApp) obj).sha256);
        }
        else {
            // Any other type falls back to Object identity.
            return super.equals(obj);
        }
    }
}
