/*
 * Reacts only to the first finished page load, scheduling ActionTask mode 1 on the main looper 800
 * ms later with the activity, the stored print title and the view. The loaded flag makes later loads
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
    public final String title;
    public boolean loaded;

    public LinkWebViewClient(MainActivity mainActivity, String title) {
        this.activity = mainActivity;
        this.title = title;
    }

    @Override 
    public final void onPageFinished(WebView webView, String url) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        if (this.loaded) {
            return;
        }
        this.loaded = true;
        new Handler(Looper.getMainLooper()).postDelayed(new ActionTask(this.activity, this.title, webView, 1), 800L);
    }
}
