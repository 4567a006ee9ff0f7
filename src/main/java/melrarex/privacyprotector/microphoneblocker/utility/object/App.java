/*
 * Holds one app's package name, label and icon along with whitelisted and flagged marks. The first
 * constructor reads the label and icon through the Context from an ApplicationInfo, while the
 * second takes them as given. Afterwards only the whitelisted mark has a setter.
 */
package melrarex.privacyprotector.microphoneblocker.utility.object;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import melrarex.privacyprotector.microphoneblocker.utility.Utility;

public class App {
    public final Drawable icon;
    public final String packageName, label;
    /**
     * Public and non-final, so they can also be changed directly; isFlagged and isWhitelisted read
     * them.
     */
    public boolean whitelisted, flagged;

    public App(final Context context, final ApplicationInfo appInfo, final boolean whitelisted, final boolean flagged) {
        this.packageName = appInfo.packageName;
        this.label = Utility.getAppLabel(context, this.packageName);
        this.icon = context.getPackageManager().getApplicationIcon(appInfo);
        this.whitelisted = whitelisted;
        this.flagged = flagged;

    }

    public App(final String label, final String packageName, final Drawable icon, final boolean whitelisted, final boolean flagged) {
        this.label = label;
        this.icon = icon;
        this.whitelisted = whitelisted;
        this.flagged = flagged;
        this.packageName = packageName;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isWhitelisted() {
        return whitelisted;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setWhitelisted(final boolean whitelist) {
        this.whitelisted = whitelist;
    }

}
