package melrarex.privacyprotector.microphoneblocker.appchecker.detectors;

/**
 * Detects the package of the app in the foreground.
 */
public interface Detector {

    /**
     * The implementations here return null when the package cannot be determined.
     */
    public String getForegroundApp();
}
