/*
 * Drives a WebView in one of two modes. Mode 0 hosts the main app page: a finished load marks the
 * activity ready and sends pending share and edit data. The first main-frame error sets the
 * activity's active flag and reloads, and while that flag is set, GET requests to the app host are
 * answered from bundled assets under "web". Any other mode keeps WebViewClient's default loading
 * and error behaviour, and it only sends every navigation out of the app.
 */
package app.widget;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.memo.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MemoWebViewClient extends WebViewClient {
    public final int mode;
    public final MainActivity activity;

    public MemoWebViewClient(MainActivity mainActivity, int mode) {
        super();
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override 
    public void onPageFinished(WebView webView, String url) {
        // Modes other than 0 keep the default behaviour here.
        if (this.mode != 0) {
            super.onPageFinished(webView, url);
            return;
        }
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        MainActivity mainActivity = this.activity;
        // Readiness is flagged first, then the pending share and the pending edit are sent, in
        // that order.
        mainActivity.webReady = true;
        mainActivity.sendPendingShare();
        mainActivity.sendPendingEdit();
    }

    @Override 
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        if (this.mode != 0) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            return;
        }
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "req");
        Intrinsics.checkNotNullParameter(webResourceError, "err");
        // Only the first main-frame error acts: once active is true, later errors do nothing, so
        // the reload is tried at most once.
        if (webResourceRequest.isForMainFrame() && !this.activity.active) {
            this.activity.active = true;
            // The reload is posted so that this callback returns first. When it runs, active is
            // already set and shouldInterceptRequest serves the page from assets.
            webView.post(new DeferredAction(webView, webResourceRequest, 2));
        }
    }

    @Override 
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        String mimeType;
        if (this.mode != 0) {
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "req");
        // once the main page failed to load, GET requests to the app host are served from bundled assets
        if (this.activity.active) {
            Context activity = this.activity;
            Uri url = webResourceRequest.getUrl();
            // Other hosts and non-GET methods return null, leaving the WebView to load them
            // normally. /api/ paths are handled the same way below.
            if (Intrinsics.areEqual(url.getHost(), MainActivity.appHost) && Intrinsics.areEqual(webResourceRequest.getMethod(), "GET")) {
                String path = url.getPath();
                // A URI can have no path, which is treated as the root.
                if (path == null) { 
                    path = "/";
                }
                if (path.startsWith("/api/")) {
                    return null;
                }
                // The root, or a path whose last segment (after the last '/') holds no '.', is
                // served as /index.html.
                if (path.equals("/") || StringsKt.substringAfterLast(path, '/', path).indexOf('.', 0) < 0) {
                    path = "/index.html";
                }
                // The MIME type depends on the text after the last '.'. Values not listed fall back
                // to application/octet-stream.
                String extension = StringsKt.substringAfterLast(path, '.', path);
                switch (extension) {
                    case "html":
                        mimeType = "text/html";
                        break;
                    case "css":
                        mimeType = "text/css";
                        break;
                    case "js":
                        mimeType = "application/javascript";
                        break;
                    case "json":
                        mimeType = "application/json";
                        break;
                    case "svg":
                        mimeType = "image/svg+xml";
                        break;
                    case "png":
                        mimeType = "image/png";
                        break;
                    case "woff2":
                        mimeType = "font/woff2";
                        break;
                    case "woff":
                        mimeType = "font/woff";
                        break;
                    case "ttf":
                        mimeType = "font/ttf";
                        break;
                    default:
                        mimeType = "application/octet-stream";
                        break;
                }
                try {
                    // Only text types, JavaScript and JSON are given utf-8: text/css gets utf-8,
                    // while image/png gets a null encoding. The asset is opened at "web" plus the
                    // path, such as web/index.html.
                    return new WebResourceResponse(mimeType, mimeType.startsWith("text") || mimeType.endsWith("javascript") || mimeType.endsWith("json") ? "utf-8" : null, activity.getAssets().open("web".concat(path)));
                } catch (Exception e) {
                    return null; /* can't open asset */
                }
            }
        }
        return null;
    }

    /**
     * Mode 0 lets app-host URLs load in place by returning false, and sends any other host to
     * openExternalLink by returning true. Other modes send every URL out.
     */
    @Override 
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(webView, "view");
                Intrinsics.checkNotNullParameter(webResourceRequest, "req");
                Uri url = webResourceRequest.getUrl();
                if (Intrinsics.areEqual(url.getHost(), MainActivity.appHost)) {
                    return false;
                }
                MainActivity.openExternalLink(mainActivity, url);
                return true;
            default:
                Intrinsics.checkNotNullParameter(webView, "v");
                Intrinsics.checkNotNullParameter(webResourceRequest, "req");
                Uri url2 = webResourceRequest.getUrl();
                Intrinsics.checkNotNullExpressionValue(url2, "getUrl(...)");
                MainActivity.openExternalLink(mainActivity, url2);
                return true;
        }
    }
}
