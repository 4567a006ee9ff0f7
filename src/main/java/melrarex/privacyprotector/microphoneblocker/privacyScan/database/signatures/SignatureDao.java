/*
 * Declares the full read, the batch insert and the single lookup for the signature table that
 * SignatureDao_Impl carries out with Room.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan.database.signatures;

import java.util.List;

public interface SignatureDao {
    List<Signature> getAllSignatures();

    void insert(Signature... signatures);

    Signature findSignature(String packageName, String packageSha1, String packageSha256);
}
