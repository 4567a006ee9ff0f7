/*
 * The class has public fields and a no-argument constructor, so a JSON mapper or a caller can
 * create it and assign each flag directly.
 */
package melrarex.privacyprotector.microphoneblocker.utility;

/**
 * Ad settings read from the cloud JSON at launch; every flag starts false, so no ad shows until
 * the model says so.
 */
public class MicroBlockerAdModel {
    public boolean adsEnabled;
    public boolean admobEnabled;
    public boolean randomAdGate;
    public boolean bannerEnabled;
    public boolean admobBanner;

    public MicroBlockerAdModel() {
    }
}
