/*
 * MainActivity's jobs, with the activity built from its intent and the page's side played by
 * answering the scripts it evaluates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.widget.JsBridge;
import app.widget.MemoWebViewClient;
import app.widget.WidgetStore;
import app.widget.WidgetUpdater;

import com.example.memo.MainActivity;
import com.example.memo.MemoWidget;
import com.example.memo.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private final Context app = RuntimeEnvironment.getApplication();

  private static ActivityController<MainActivity> open(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** The page finishes loading, as the WebView reports it. */
  private static ShadowWebView loaded(MainActivity activity) {
    ShadowWebView web = shadowOf(activity.web);
    web.getWebViewClient().onPageFinished(activity.web, "https://notes.example/");
    return web;
  }

  /** The page answers the last script that it was handed. */
  private static void answer(ShadowWebView web, String result) {
    web.getLastEvaluatedJavascriptCallback().onReceiveValue(result);
  }

  private static void after(long millis) {
    ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  @Test
  public void startLoadsTheAppWithItsBridgeAndOpensLinksOnItsHostOnly() {
    MainActivity main = open(new Intent(Intent.ACTION_MAIN)).get();
    assertEquals("https://notes.example/", shadowOf(main.web).getLastLoadedUrl());
    assertTrue(shadowOf(main.web).getJavascriptInterface("MemoApp") instanceof JsBridge);
    assertTrue(main.web.getSettings().getUserAgentString().endsWith(" MemoApp/1"));

    MainActivity other = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/n/1"))).get();
    assertEquals("https://notes.example/", shadowOf(other.web).getLastLoadedUrl());
    MainActivity cleartext = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://notes.example/n/1"))).get();
    assertEquals("https://notes.example/", shadowOf(cleartext.web).getLastLoadedUrl());

    ActivityController<MainActivity> link = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://notes.example/n/1")));
    assertEquals("https://notes.example/n/1", shadowOf(link.get().web).getLastLoadedUrl());
    link.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("javascript://notes.example/%0Adocument.title")));
    assertEquals("https://notes.example/n/1", shadowOf(link.get().web).getLastLoadedUrl());
    link.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://notes.example/n/3")));
    assertEquals("https://notes.example/n/3", shadowOf(link.get().web).getLastLoadedUrl());
    // The user has gone on to another page, which the saved state brings back instead of the link.
    shadowOf(link.get().web).pushEntryToHistory("https://notes.example/n/2");
    link.recreate();
    assertEquals("https://notes.example/n/2", link.get().web.getUrl());
  }

  @Test
  public void shareWaitsForThePageAndIsRetriedUntilItIsTaken() throws Exception {
    MainActivity main = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "he said \"hi\"")).get();
    assertNull(shadowOf(main.web).getLastEvaluatedJavascript());
    ShadowWebView web = loaded(main);
    String script = web.getLastEvaluatedJavascript();
    assertTrue(script, script.startsWith("(window.memoAppShare && window.memoAppShare({"));
    JSONObject share = new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
    assertEquals("he said \"hi\"", share.getString("text"));
    assertEquals("", share.getString("subject"));

    answer(web, "\"n\"");
    after(799);
    assertEquals(1, countScripts(web, script, 799));
    answer(web, "\"y\"");
    assertNull(main.pendingShare);
  }

  /** Runs the clock on and tells whether the same script was handed again in that time (1) or not (0). */
  private static int countScripts(ShadowWebView web, String script, long waited) {
    ValueCallback<String> before = web.getLastEvaluatedJavascriptCallback();
    after(1000 - waited);
    return web.getLastEvaluatedJavascriptCallback() != before && script.equals(web.getLastEvaluatedJavascript()) ? 1 : 0;
  }

  @Test
  public void editFromTheWidgetRaisesTheKeyboardOnceTakenAndIsRetriedUntilThen() {
    WidgetStore.saveAccount(app, "shop", "alice@example.com");
    MainActivity main = open(WidgetUpdater.createEditIntent(app, "shop", 3)).get();
    ShadowWebView web = loaded(main);
    String script = web.getLastEvaluatedJavascript();
    assertEquals("(window.memoAppEdit && window.memoAppEdit(\"shop\", 3, \"alice@example.com\")) ? 'y' : 'n'", script);

    answer(web, "\"n\"");
    after(499);
    assertEquals(1, countScripts(web, script, 499));
    answer(web, "\"y\"");
    assertNull(main.pendingEdit);
    InputMethodManager keyboard = main.getSystemService(InputMethodManager.class);
    after(349);
    assertFalse(shadowOf(keyboard).isSoftInputVisible());
    after(1);
    assertTrue(shadowOf(keyboard).isSoftInputVisible());
  }

  @Test
  public void backIsKeptByThePageOnlyWhenItAnswersYes() {
    MainActivity main = open(new Intent(Intent.ACTION_MAIN)).get();
    main.onBackPressed();
    ShadowWebView web = shadowOf(main.web);
    assertEquals("(window.memoAppBack && window.memoAppBack()) ? 'y' : 'n'", web.getLastEvaluatedJavascript());
    answer(web, "\"y\"");
    assertFalse(main.isFinishing());
    answer(web, "y");
    assertTrue(main.isFinishing());

    MainActivity unanswered = open(new Intent(Intent.ACTION_MAIN)).get();
    unanswered.onBackPressed();
    answer(shadowOf(unanswered.web), null);
    assertTrue(unanswered.isFinishing());
  }

  @Test
  public void fileChooserAsksForImagesAndVideosAndHandsBackWhatWasPicked() {
    MainActivity main = open(new Intent(Intent.ACTION_MAIN)).get();
    WebChromeClient chrome = shadowOf(main.web).getWebChromeClient();
    ArrayList<Uri[]> answers = new ArrayList<>();
    assertTrue(chrome.onShowFileChooser(main.web, answers::add, new Params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
    Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    assertEquals(Arrays.asList("image/*", "video/*"), Arrays.asList(pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
    assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

    Intent picked = new Intent().setData(Uri.parse("content://media/3"));
    picked.setClipData(new ClipData("p", new String[] {"image/*"}, new ClipData.Item(Uri.parse("content://media/1"))));
    picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/2")));
    shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picked);
    assertEquals(Arrays.asList(Uri.parse("content://media/1"), Uri.parse("content://media/2")), Arrays.asList(answers.get(0)));

    chrome.onShowFileChooser(main.web, answers::add, new Params(WebChromeClient.FileChooserParams.MODE_OPEN));
    chrome.onShowFileChooser(main.web, answers::add, new Params(WebChromeClient.FileChooserParams.MODE_OPEN));
    assertNull(answers.get(1));
    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://media/4")));
    assertEquals(Uri.parse("content://media/4"), answers.get(2)[0]);
    chrome.onShowFileChooser(main.web, answers::add, new Params(WebChromeClient.FileChooserParams.MODE_OPEN));
    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(answers.get(3));
    assertNull(main.filePathCallback);
  }

  @Test
  public void popupsOpenInAWindowAndLinksOffTheAppHostOpenOutside() {
    MainActivity main = open(new Intent(Intent.ACTION_MAIN)).get();
    WebView.WebViewTransport transport = main.web.new WebViewTransport();
    Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
    assertTrue(shadowOf(main.web).getWebChromeClient().onCreateWindow(main.web, false, true, message));
    WebView popup = transport.getWebView();
    assertNotNull(popup);

    WebViewClient client = shadowOf(main.web).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(main.web, new Request("https://notes.example/n/2", "GET", true)));
    assertNull(shadowOf(main).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(main.web, new Request("https://elsewhere.example/a", "GET", true)));
    Intent out = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://elsewhere.example/a", out.getDataString());
    assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, new Request("https://notes.example/x", "GET", true)));
    assertEquals("https://notes.example/x", shadowOf(main).getNextStartedActivity().getDataString());

    ((JsBridge) shadowOf(main.web).getJavascriptInterface("MemoApp")).openExternal("http://elsewhere.example/b");
    after(0);
    assertEquals("http://elsewhere.example/b", shadowOf(main).getNextStartedActivity().getDataString());
    ((JsBridge) shadowOf(main.web).getJavascriptInterface("MemoApp")).openExternal("mailto:a@example.com");
    after(0);
    assertNull(shadowOf(main).getNextStartedActivity());
  }

  @Test
  public void afterTheFirstMainFrameErrorTheAppHostIsServedFromAssetsButApi() throws Exception {
    MainActivity main = open(new Intent(Intent.ACTION_MAIN)).get();
    MemoWebViewClient client = (MemoWebViewClient) shadowOf(main.web).getWebViewClient();
    assertNull(client.shouldInterceptRequest(main.web, new Request("https://notes.example/", "GET", true)));
    client.onReceivedError(main.web, new Request("https://notes.example/img.png", "GET", false), new Error());
    assertFalse(main.active);
    client.onReceivedError(main.web, new Request("https://notes.example/n/1", "GET", true), new Error());
    assertTrue(main.active);
    after(0);
    assertEquals("https://notes.example/n/1", shadowOf(main.web).getLastLoadedUrl());

    WebResourceResponse page = client.shouldInterceptRequest(main.web, new Request("https://notes.example/n/1", "GET", true));
    assertEquals("text/html", page.getMimeType());
    assertEquals("utf-8", page.getEncoding());
    byte[] index = new byte[64];
    assertEquals(main.getAssets().open("web/index.html").read(index), page.getData().read(new byte[64]));
    assertEquals("text/html", client.shouldInterceptRequest(main.web, new Request("https://notes.example", "GET", true)).getMimeType());
    assertNull(client.shouldInterceptRequest(main.web, new Request("https://notes.example/api/widget?ids=a", "GET", false)));
    assertNull(client.shouldInterceptRequest(main.web, new Request("https://notes.example/n/1", "POST", true)));
    assertNull(client.shouldInterceptRequest(main.web, new Request("https://elsewhere.example/", "GET", true)));
    assertNull(client.shouldInterceptRequest(main.web, new Request("https://notes.example/missing.css", "GET", false)));
  }

  @Test
  public void pauseRedrawsTheWidgetsAndTellsThePage() throws Exception {
    ActivityController<MainActivity> controller = open(new Intent(Intent.ACTION_MAIN));
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    int widget = shadowOf(manager).createWidget(MemoWidget.class, R.layout.widget_memo);
    WidgetStore.saveIds(app, new ArrayList<>(Arrays.asList("shop")));
    WidgetStore.saveNote(app, new JSONObject().put("id", "shop").put("title", "買い物").put("body", "牛乳"));
    controller.pause();
    assertEquals("window.memoAppPause && window.memoAppPause()", shadowOf(controller.get().web).getLastEvaluatedJavascript());
    assertEquals("買い物", ((TextView) shadowOf(manager).getViewFor(widget).findViewById(R.id.tab0)).getText().toString());
  }

  @Test
  public void theStoredThemeColoursTheBarsAndTheBridgeChangesItForTheWidgetsToo() {
    app.getSharedPreferences("app", 0).edit().putString("theme", "dark").commit();
    MainActivity main = open(new Intent(Intent.ACTION_MAIN)).get();
    assertEquals(0xFF191919, ((ColorDrawable) main.root.getBackground()).getColor());
    assertEquals(0xFF191919, main.getWindow().getStatusBarColor());
    assertEquals(0xFF191919, main.getWindow().getNavigationBarColor());
    assertEquals(0, main.getWindow().getInsetsController().getSystemBarsAppearance() & 24);

    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    int widget = shadowOf(manager).createWidget(MemoWidget.class, R.layout.widget_memo);
    ((JsBridge) shadowOf(main.web).getJavascriptInterface("MemoApp")).setTheme("paper");
    assertEquals("paper", app.getSharedPreferences("app", 0).getString("theme", null));
    after(0);
    assertEquals(0xFFF5EFE0, ((ColorDrawable) main.root.getBackground()).getColor());
    assertEquals(24, main.getWindow().getInsetsController().getSystemBarsAppearance() & 24);
    TextView open = shadowOf(manager).getViewFor(widget).findViewById(R.id.open);
    assertEquals(WidgetStore.getTheme(app).muted, open.getCurrentTextColor());

    main.applyTheme("unknown");
    assertEquals(0xFFFFFFFF, main.getWindow().getStatusBarColor());
  }

  @Test
  public void systemBarKeyboardAndCutoutInsetsPadTheContent() {
    MainActivity main = open(new Intent(Intent.ACTION_MAIN)).get();
    WindowInsets insets = new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 16))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
        .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0)).build();
    assertTrue(main.root.dispatchApplyWindowInsets(insets).isConsumed());
    View root = main.root;
    assertEquals(Arrays.asList(30, 24, 0, 300),
        Arrays.asList(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
  }

  static final class Error extends WebResourceError {
    @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
    @Override public CharSequence getDescription() { return "offline"; }
  }

  static final class Params extends WebChromeClient.FileChooserParams {
    private final int mode;
    Params(int mode) { this.mode = mode; }
    @Override public int getMode() { return mode; }
    @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return null; }
  }

  static final class Request implements WebResourceRequest {
    private final Uri url;
    private final String method;
    private final boolean mainFrame;
    Request(String url, String method, boolean mainFrame) {
      this.url = Uri.parse(url);
      this.method = method;
      this.mainFrame = mainFrame;
    }
    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return method; }
    @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
  }
}
