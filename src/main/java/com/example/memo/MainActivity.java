/*
 * Hosts the web app in a full-screen WebView and bridges Android to it: intents, Back presses,
 * file picking, theme and lifecycle events. Share and edit intents are parsed into pending fields
 * and then sent to the page as short scripts. Each script calls an optional window.memoApp*
 * function and returns 'y' or 'n' to a JsResultHandler. A pending request is sent only once
 * webReady is true. onCreate wires the bridge, clients and theme before the first page load, and
 * onPause flushes cookies, refreshes widgets and notifies the page.
 */
package com.example.memo;

import app.widget.InsetsHelper;
import app.widget.JsBridge;
import app.widget.JsResultHandler;
import app.widget.MemoChromeClient;
import app.widget.MemoWebViewClient;
import app.widget.WidgetUpdater;
import app.widget.WindowInsetsPadder;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import util.tuple.Triple;

import java.util.Objects;

import text.Strings;

import org.json.JSONObject;

/** Thin shell over the WebView. */
public final class MainActivity extends android.app.Activity {
    /** Host of the app URL. */
    public static final java.lang.String appHost;
    public android.webkit.WebView web;
    public android.widget.FrameLayout root;
    public android.webkit.ValueCallback<android.net.Uri[]> filePathCallback;
    
    /** JSON payload of a share intent held until the page is ready to receive it. */
    public java.lang.String pendingShare;
    
    /** Edit request from an intent, held until the page is ready. */
    public Triple pendingEdit;
    public boolean webReady;
    public volatile boolean active;
    
    static {
        // The host is taken from the app URL once, when the class loads, and the literal is the
        // fallback if parsing yields no host; deep links are accepted only when their host equals
        // this value.
        String host = Uri.parse("https://notes.example/").getHost();
        appHost = host == null ? "notes.example" : host;
    }
    
    /** Unless the page reports that it handled Back, fall back to the default behaviour. */
    public static void handleBackResult(com.example.memo.MainActivity activity, java.lang.String result) {
        // A null result or any answer that Strings.isYes rejects runs the activity's default Back
        // handling, so the page must positively claim the press to keep the user in the activity.
        if (result == null || !Strings.isYes(result)) {
            activity.callSuperOnBackPressed();
        }
    }
    
    /** Open http(s) links directly in the default browser's handler (unless that is this app
 *  or the system resolver); fall back to a chooser if that fails. */
    public static final void openExternalLink(com.example.memo.MainActivity activity, android.net.Uri uri) {
        // Other schemes fall through and nothing is started.
        if (Objects.equals(uri.getScheme(), "https") || Objects.equals(uri.getScheme(), "http")) {
            Intent intent = new Intent("android.intent.action.VIEW", uri)
                    .addCategory("android.intent.category.BROWSABLE");
            // The default browser is found by resolving a generic https URL rather than the link
            // itself, so the app's own deep-link filter cannot capture the link.
            ResolveInfo info = activity.getPackageManager()
                    .resolveActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://example.com/")), 0);
            ActivityInfo activityInfo;
            String packageName;
            if (info != null && (activityInfo = info.activityInfo) != null) {
                packageName = activityInfo.packageName;
            } else {
                packageName = null;
            }
            // The package is pinned only when it names a real browser; this app, or the system
            // package "android" (as when there is no default), leaves the intent open to normal
            // resolution.
            if (packageName != null && !packageName.equals(activity.getPackageName()) && !packageName.equals("android")) {
                intent.setPackage(packageName);
            }
            try {
                activity.startActivity(intent);
            } catch (Throwable e) {
                // If the pinned package fails, the package is cleared and a chooser is tried; a
                // second failure is swallowed.
                intent.setPackage(null);
                try {
                    activity.startActivity(Intent.createChooser(intent, null));
                } catch (Throwable ignored) {
                    // No activity can open the link.
                }
            }
        }
    }
    
    /** Apply the theme's colours to the root, the WebView and the system bars. */
    public final void applyTheme(java.lang.String theme) {
        int color;
        // Unknown names fall to the white default; theme must not be null, which onCreate guards
        // against.
        switch (theme) {
            case "dark":
                color = 0xFF191919;
                break;
            case "paper":
                color = 0xFFF5EFE0;
                break;
            case "paperdark":
                color = 0xFF24221F;
                break;
            default:
                color = 0xFFFFFFFF;
                break;
        }
        // Only "dark" and "paperdark" count as dark, so "paper" and any unknown theme request
        // light bar appearance.
        boolean light = !theme.equals("dark") && !theme.equals("paperdark");
        root.setBackgroundColor(color);
        web.setBackgroundColor(color);
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
        // API 30 and later set bar appearance through the insets controller; older releases use
        // system UI visibility flags on the decor view.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                InsetsHelper.setBarsAppearance(insetsController, light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(light ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
        }
    }
    
    /** Pass the pending edit request to the page (memoAppEdit). */
    public final void sendPendingEdit() {
        Triple edit = pendingEdit;
        if (edit == null) {
            return;
        }
        // Until the page is ready the request stays in pendingEdit, so a later call can deliver
        // it.
        if (!webReady) {
            return;
        }
        // The note and account are escaped into JS string literals, so quotes in the text cannot
        // break the script; the line number is inserted bare, and -1 means no line was given.
        String note = JSONObject.quote(edit.first);
        String account = JSONObject.quote(edit.third);
        String script = "(window.memoAppEdit && window.memoAppEdit(" + note + ", " + edit.second + ", " + account + ")) ? 'y' : 'n'";
        web.evaluateJavascript(script, new JsResultHandler(this, 1));
    }
    
    public final void sendPendingShare() {
        String share = pendingShare;
        if (share == null) {
            return;
        }
        if (!webReady) {
            return;
        }
        // pendingShare is already JSON text, so it is inserted as an object literal, e.g.
        // {"text":"hi","subject":""}.
        web.evaluateJavascript("(window.memoAppShare && window.memoAppShare(" + share + ")) ? 'y' : 'n'",
                new JsResultHandler(this, 0));
    }
    
    public final void parseEditIntent(android.content.Intent intent) {
        if (intent != null) {
            String note = intent.getStringExtra("memo_note");
            if (note != null) {
                String account = intent.getStringExtra("memo_account");
                // The edit is built only when a note extra exists; a missing line becomes -1 and a
                // missing account becomes "".
                pendingEdit = new Triple(note, intent.getIntExtra("memo_line", -1), account == null ? "" : account);
            }
        }
    }
    
    /** Turn an OS share intent into a JSON payload for the page. */
    public final void parseShareIntent(android.content.Intent intent) {
        try {
            // Only SEND intents that carry text become a pending share; a missing subject is
            // stored as "".
            if (!Objects.equals(intent != null ? intent.getAction() : null, "android.intent.action.SEND")) {
                return;
            }
            String text = intent.getStringExtra("android.intent.extra.TEXT");
            if (text == null) {
                return;
            }
            String subject = intent.getStringExtra("android.intent.extra.SUBJECT");
            pendingShare = new JSONObject().put("text", text).put("subject", subject == null ? "" : subject)
                    .toString();
        } catch (Throwable thrown) {
            // JSONObject.put declares JSONException; sneakyThrow rethrows it unchecked without
            // wrapping.
            throw sneakyThrow(thrown);
        }
    }
    
    @java.lang.Override()
    public final void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (requestCode == 11) {
            Uri[] uris;
            // Cancellation or an empty result gives null.
            if (resultCode == RESULT_OK && data != null) {
                ClipData clipData = data.getClipData();
                // A multi-item selection arrives in ClipData and is preferred; otherwise the
                // single data URI is used.
                if (clipData != null && clipData.getItemCount() > 0) {
                    int itemCount = clipData.getItemCount();
                    uris = new Uri[itemCount];
                    for (int i = 0; i < itemCount; i++) {
                        uris[i] = clipData.getItemAt(i).getUri();
                    }
                } else {
                    Uri single = data.getData();
                    if (single != null) {
                        uris = new Uri[]{single};
                    } else {
                        uris = null;
                    }
                }
            } else {
                uris = null;
            }
            android.webkit.ValueCallback<android.net.Uri[]> callback = filePathCallback;
            if (callback != null) {
                callback.onReceiveValue(uris);
            }
            // The callback is cleared after it is answered, so each chooser request is answered at
            // most once.
            filePathCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @java.lang.Override()
    public final void onBackPressed() {
        // Back is first offered to the page; the handler gets the 'y'/'n' answer asynchronously.
        web.evaluateJavascript("(window.memoAppBack && window.memoAppBack()) ? 'y' : 'n'", new JsResultHandler(this, 2));
    }
    
    @java.lang.Override()
    public final void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // WindowInsetsPadder is set on the root, not the WebView.
        root.setOnApplyWindowInsetsListener(new WindowInsetsPadder());
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // The suffix lets the page tell that it runs inside this app.
        settings.setUserAgentString(settings.getUserAgentString() + " MemoApp/1");
        // Pages can reach the JsBridge as window.MemoApp.
        web.addJavascriptInterface(new JsBridge(this), "MemoApp");
        web.setWebViewClient(new MemoWebViewClient(this, 0));
        web.setWebChromeClient(new MemoChromeClient(this));
        web.getSettings().setSupportMultipleWindows(true);
        String theme = getSharedPreferences("app", 0).getString("theme", "light");
        applyTheme(theme != null ? theme : "light");
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Intents are parsed before the first load so the requests wait in the pending fields
        // until the page is ready.
        parseShareIntent(getIntent());
        parseEditIntent(getIntent());
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            Intent intent = getIntent();
            Uri uri = intent != null ? intent.getData() : null;
            String url;
            if (uri != null && Objects.equals(uri.getScheme(), "https") && Objects.equals(uri.getHost(), appHost)) {
                url = uri.toString();
            } else {
                url = "https://notes.example/";
            }
            web.loadUrl(url);
        }
    }
    
    @java.lang.Override()
    public final void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent.getData();
        // Links to other hosts or schemes are ignored here, but the intent may still carry a share
        // or edit.
        if (data != null && Objects.equals(data.getScheme(), "https") && Objects.equals(data.getHost(), appHost)) {
            web.loadUrl(data.toString());
        }
        // Each request is parsed and sent at once, so a page that is already loaded gets it
        // immediately.
        parseShareIntent(intent);
        sendPendingShare();
        parseEditIntent(intent);
        sendPendingEdit();
    }
    
    @java.lang.Override()
    public final void onPause() {
        super.onPause();
        // Cookies are flushed so the session survives the process being killed in the background.
        CookieManager.getInstance().flush();
        // Widgets are redrawn from stored data without a network fetch.
        WidgetUpdater.updateAllWidgets(this, false);
        web.evaluateJavascript("window.memoAppPause && window.memoAppPause()", null);
    }
    
    @java.lang.Override()
    public final void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        web.saveState(outState);
    }
    
    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler asks for no throws
        // clause; the declared return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
    
    private void callSuperOnBackPressed() {
        super.onBackPressed();
    }
    
    public MainActivity() {
        super();
    }
}
