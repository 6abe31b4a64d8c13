/*
 * The start: runs the memo app and its widget under Robolectric, which stands in for Android as
 * the host, and prints what a user would see. It does the host's part only.
 *
 *   mvn -q test -Dtest=Start -Dmemo.server=http://localhost:8787
 *
 * Settings (system properties): memo.intent (none, view, send or edit), memo.url (view),
 * memo.text (send), memo.note, memo.account and memo.line (edit), memo.ids (the notes put on the
 * widget, comma-separated), memo.server (where the app host's https requests go) and memo.cookie
 * (the sign-in cookie).
 */
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import app.widget.JsBridge;
import app.widget.WidgetStore;
import app.widget.WidgetUpdater;

import com.example.memo.MainActivity;
import com.example.memo.MemoWidget;
import com.example.memo.MemoWidgetService;
import com.example.memo.R;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    signIn(System.getProperty("memo.server"), System.getProperty("memo.cookie", "session=signed-in"));
    int threads = Thread.activeCount();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent(app)).setup();
    MainActivity activity = controller.get();
    ShadowWebView web = shadowOf(activity.web);
    System.out.println("loaded: " + web.getLastLoadedUrl());
    System.out.println("bridge: MemoApp = " + web.getJavascriptInterface("MemoApp").getClass().getName());
    // The page has loaded: the activity hands it what the intent brought.
    web.getWebViewClient().onPageFinished(activity.web, web.getLastLoadedUrl());
    System.out.println("script: " + web.getLastEvaluatedJavascript());
    controller.pause();
    System.out.println("script: " + web.getLastEvaluatedJavascript());

    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    int widget = shadowOf(manager).createWidget(MemoWidget.class, R.layout.widget_memo);
    JsBridge bridge = (JsBridge) web.getJavascriptInterface("MemoApp");
    for (String id : System.getProperty("memo.ids", "shop,work,trip").split(",")) {
      System.out.println("widgetAdd " + id + ": " + bridge.widgetAdd(id));
    }
    app.sendBroadcast(new Intent(app, MemoWidget.class).setAction("com.example.memo.WIDGET_REFRESH").putExtra("fetch", true));
    settle(threads);
    View view = shadowOf(manager).getViewFor(widget);
    System.out.println("header: " + ((TextView) view.findViewById(R.id.head)).getText());
    for (int tab : MemoWidget.tabIds) {
      TextView text = view.findViewById(tab);
      if (text.getVisibility() == View.VISIBLE) System.out.println("tab: " + text.getText());
    }
    RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(MemoWidgetService.class)
        .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
    rows.onDataSetChanged();
    for (int i = 0; i < rows.getCount(); i++) {
      System.out.println("row: " + ((TextView) rows.getViewAt(i).apply(app, new FrameLayout(app))).getText());
    }
  }

  /** The intent that the settings choose, as a launcher, a link, a share or the widget sends it. */
  static Intent intent(Context app) {
    switch (System.getProperty("memo.intent", "none")) {
      case "view":
        return new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("memo.url", "https://notes.example/n/shop")));
      case "send":
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, System.getProperty("memo.text", "共有するテキスト"));
      case "edit":
        String note = System.getProperty("memo.note", "shop");
        WidgetStore.saveAccount(app, note, System.getProperty("memo.account", ""));
        return WidgetUpdater.createEditIntent(app, note, Integer.parseInt(System.getProperty("memo.line", "-1")));
      default:
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
  }

  /** Sends the app host's https requests to the server, when one is named, and signs in as the page would. */
  public static void signIn(String server, String cookie) {
    if (server != null) {
      System.setProperty("memo.server", server);
      try {
        URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new AppHostHandler() : null);
      } catch (Error alreadySet) {
        // Set by an earlier run in this process; it reads memo.server on each request.
      }
    }
    if (cookie != null) CookieManager.getInstance().setCookie("https://" + MainActivity.appHost + "/", cookie);
  }

  /** Waits until the app's background refreshes have ended, then runs what they posted to the main thread. */
  public static void settle(int threads) throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    for (int i = 0; i < 150 && Thread.activeCount() > threads; i++) Thread.sleep(100);
    shadowOf(Looper.getMainLooper()).idle();
  }

  static final class AppHostHandler extends URLStreamHandler {
    @Override protected URLConnection openConnection(URL url) throws IOException {
      if (!url.getHost().equals(MainActivity.appHost)) throw new IOException("only " + MainActivity.appHost + " is served here");
      return new URL(System.getProperty("memo.server") + url.getFile()).openConnection();
    }
  }
}
