/*
 * Lists the reasons a Spyware record can carry; Spyware.isOnSpywareList tests for onSpywareList.
 */
package melrarex.privacyprotector.microphoneblocker.privacyScan.spyware;

public class SpywareReason {

    public enum Type {
        onSpywareList,
        unknownInstaller,
        neverScanned,
        autoSiganturesOff
    }

}
