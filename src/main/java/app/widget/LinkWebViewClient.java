/*
 * Reacts only to the first finished page load, scheduling ActionTask mode 1 on the main looper 800
 * ms later with the activity, the stored page URL and the view. The loaded flag makes later loads
 * or redirects do nothing.
 */
package app.widget;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.memo.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class LinkWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final String pageUrl;
    public boolean loaded;

    public LinkWebViewClient(MainActivity mainActivity, String str) {
        this.activity = mainActivity;
        this.pageUrl = str;
    }

    @Override 
    public final void onPageFinished(WebView webView, String str) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(str, "url");
        if (this.loaded) {
            return;
        }
        this.loaded = true;
        new Handler(Looper.getMainLooper()).postDelayed(new ActionTask(this.activity, this.pageUrl, webView, 1), 800L);
    }
}
