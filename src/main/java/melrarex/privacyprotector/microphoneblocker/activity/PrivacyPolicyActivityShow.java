/*
 * Opens a WebView on a bundled HTML page, with the app's own WebViewClient attached before
 * anything loads.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.utility.BasicActivity;
import melrarex.privacyprotector.microphoneblocker.utility.CustomWebViewClient;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

/**
 * Shows the privacy policy from the app's assets; links in it load nothing.
 */
public class PrivacyPolicyActivityShow extends BasicActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_show);
        Utility.ToolbarHelper.setupToolbar(this, getString(R.string.privacy_policy));

        WebView webView = findViewById(R.id.webView);
        // The client is set before loadUrl so that it handles the very first page load as well.
        webView.setWebViewClient(new CustomWebViewClient());
        // The android_asset path reads privacy_policy.html from the app's packaged assets, so no
        // network is needed.
        webView.loadUrl("file:///android_asset/privacy_policy.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
