/*
 * Receives the string result of a JavaScript evaluation and, depending on kind, clears a pending
 * share or edit on the activity or schedules a WidgetTask on the web view after a delay. Any kind
 * other than 0 or 1 passes the result to MainActivity.handleBackResult.
 */
package app.widget;

import android.view.View;
import android.webkit.ValueCallback;

import com.example.memo.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import text.Strings;

public final class JsResultHandler implements ValueCallback {
    public final MainActivity activity;
    public final int kind;

    public JsResultHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override 
    public final void onReceiveValue(Object obj) {
        MainActivity mainActivity = this.activity;
        String result = (String) obj;
        // Kind 0: when Strings.isYes accepts a non-null result the pending share is dropped and nothing is
        // scheduled. Otherwise, including a null result, WidgetTask mode 2 runs after 800 ms.
        if (this.kind == 0) {
            if (result != null) {
                if (Strings.isYes(result)) {
                    mainActivity.pendingShare = null;
                    return;
                }
            }
            View webView = mainActivity.web;
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                return;
            }
            webView.postDelayed(new WidgetTask(mainActivity, 2), 800L);
            return;
        }
        if (this.kind != 1) {
            MainActivity.handleBackResult(mainActivity, result);
            return;
        }
        // Kind 1: an accepted result clears the pending edit and posts WidgetTask mode 0 after 350
        // ms. Anything else, including null, posts mode 1 after 500 ms.
        if (result != null) {
            if (Strings.isYes(result)) {
                mainActivity.pendingEdit = null;
                View webView2 = mainActivity.web;
                if (webView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    return;
                }
                webView2.postDelayed(new WidgetTask(mainActivity, 0), 350L);
                return;
            }
        }
        View webView3 = mainActivity.web;
        if (webView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            return;
        }
        webView3.postDelayed(new WidgetTask(mainActivity, 1), 500L);
    }
}
