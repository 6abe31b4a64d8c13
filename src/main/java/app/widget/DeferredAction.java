/*
 * Carries a target and a payload into a later UI-thread or view post and chooses by mode what to
 * do with them. Each cast assumes the caller paired the mode with the right types, as JsBridge and
 * MemoWebViewClient do.
 */
package app.widget;

import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.example.memo.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DeferredAction implements Runnable {
    public final KeyEvent.Callback target;
    public final Object payload;
    public final int mode;

    public DeferredAction(KeyEvent.Callback target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override 
    public final void run() {
        KeyEvent.Callback callback = this.target;
        Object obj = this.payload;
        switch (this.mode) {
            // Mode 0: the payload is a URL string and the target a MainActivity. The parsed Uri
            // goes to openExternalLink.
            case 0:
                Uri uri = Uri.parse((String) obj);
                Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
                MainActivity.openExternalLink((MainActivity) callback, uri);
                return;
            // Mode 1 applies the theme string to the activity first, then refreshes every widget
            // with false.
            case 1:
                String theme = (String) obj;
                MainActivity mainActivity = (MainActivity) callback;
                mainActivity.applyTheme(theme);
                WidgetUpdater.updateAllWidgets(mainActivity, false);
                return;
            // Any other mode reloads the failed request's URL in the target WebView.
            default:
                String url = ((WebResourceRequest) obj).getUrl().toString();
                ((WebView) callback).loadUrl(url);
                return;
        }
    }
}
