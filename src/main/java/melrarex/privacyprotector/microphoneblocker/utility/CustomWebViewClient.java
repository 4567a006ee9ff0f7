package melrarex.privacyprotector.microphoneblocker.utility;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * For WebViews that must stay on their first page. Link taps load nothing.
 */
public class CustomWebViewClient extends WebViewClient {
    // Blocks navigation away from the loaded page.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return true;
    }
}
