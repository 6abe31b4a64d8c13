/*
 * JsBridge's jobs, called as the page calls them on the activity that registered it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ImageView;

import app.widget.JsBridge;
import app.widget.WidgetStore;

import com.example.memo.MainActivity;
import com.example.memo.MemoWidget;
import com.example.memo.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  private MainActivity main;
  private JsBridge bridge;
  private ShadowContentResolver media;

  @Before
  public void open() {
    main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    bridge = (JsBridge) shadowOf(main.web).getJavascriptInterface("MemoApp");
    media = shadowOf(main.getContentResolver());
  }

  private static String base64(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  private ContentValues inserted(int index) {
    return media.getInsertStatements().get(index).getContentValues();
  }

  @Test
  @Config(shadows = {LoadingWebView.class, Printer.class})
  public void printHtmlRendersOffscreenAndPrintsOnA4UnderItsNameOrMemo() {
    bridge.printHtml("<h1>買い物</h1>", " ");
    ShadowLooper.idleMainLooper();
    assertEquals("<h1>買い物</h1>", LoadingWebView.last.getLastLoadDataWithBaseURL().data);
    assertEquals("https://notes.example/", LoadingWebView.last.getLastLoadDataWithBaseURL().baseUrl);
    ShadowLooper.idleMainLooper(799, java.util.concurrent.TimeUnit.MILLISECONDS);
    assertEquals(null, Printer.job);
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS);
    assertEquals("メモ", Printer.job);
    assertEquals(PrintAttributes.MediaSize.ISO_A4, Printer.attributes.getMediaSize());

    bridge.printHtml("<p>x</p>", "旅行");
    ShadowLooper.idleMainLooper(800, java.util.concurrent.TimeUnit.MILLISECONDS);
    assertEquals("旅行", Printer.job);
  }

  @Test
  public void saveImageWritesAPendingPictureThenPublishesIt() throws java.io.IOException {
    assertTrue(bridge.saveImage(base64("png bytes"), "a/b:c*?.png", "image/png"));
    ContentValues values = inserted(0);
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media.getInsertStatements().get(0).getUri());
    assertEquals("a b c  .png", values.getAsString("_display_name"));
    assertEquals("image/png", values.getAsString("mime_type"));
    assertEquals("Pictures/超メモ", values.getAsString("relative_path"));
    assertEquals(Integer.valueOf(1), values.getAsInteger("is_pending"));
    Uri row = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
    assertEquals("png bytes", new String(main.getContentResolver().openInputStream(row).readAllBytes(), StandardCharsets.UTF_8));
    assertEquals(Integer.valueOf(0), media.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));

    assertTrue(bridge.saveImage(base64("x"), " / ", " "));
    assertEquals("memo.jpg", inserted(1).getAsString("_display_name"));
    assertEquals("image/jpeg", inserted(1).getAsString("mime_type"));
    assertFalse(bridge.saveImage("not base64!", "a.png", "image/png"));
  }

  @Test
  public void chunkedSavesGoUnderTheirTypesFolderAndArePublishedOrDeletedOnce() {
    int video = bridge.saveBegin(" : ", "video/mp4");
    int file = bridge.saveBegin("表.csv", "");
    int picture = bridge.saveBegin("p.png", "image/png");
    assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(video, file, picture));
    assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, media.getInsertStatements().get(0).getUri());
    assertEquals("memo", inserted(0).getAsString("_display_name"));
    assertEquals("Movies/超メモ", inserted(0).getAsString("relative_path"));
    assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, media.getInsertStatements().get(1).getUri());
    assertEquals("application/octet-stream", inserted(1).getAsString("mime_type"));
    assertEquals("Download/超メモ", inserted(1).getAsString("relative_path"));
    assertEquals("Pictures/超メモ", inserted(2).getAsString("relative_path"));

    assertTrue(bridge.saveChunk(video, base64("frame")));
    assertFalse(bridge.saveChunk(99, base64("frame")));
    assertFalse(bridge.saveChunk(video, "a"));
    assertTrue(bridge.saveEnd(video, true));
    assertEquals(Integer.valueOf(0), media.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));
    assertFalse(bridge.saveEnd(video, true));
    assertFalse(bridge.saveEnd(file, false));
    assertEquals(1, media.getDeleteStatements().size());
    assertFalse(bridge.saveChunk(file, base64("late")));
  }

  @Test
  public void widgetListIsAddedToUpToSixRemovedFromAndFilledByThePage() throws JSONException {
    AppWidgetManager manager = AppWidgetManager.getInstance(main);
    assertEquals("noplace", bridge.widgetAdd("a"));
    shadowOf(manager).setRequestPinAppWidgetSupported(true);
    assertEquals("pinned", bridge.widgetAdd("b"));
    int widget = shadowOf(manager).createWidget(MemoWidget.class, R.layout.widget_memo);
    for (String id : new String[] {"c", "d", "e", "f"}) assertEquals("added", bridge.widgetAdd(id));
    assertEquals("added", bridge.widgetAdd("a"));
    assertEquals("full", bridge.widgetAdd2("g", "carol@example.com"));
    assertEquals("carol@example.com", WidgetStore.getAccount(main, "g"));
    assertEquals("[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\"]", bridge.widgetIds());

    bridge.widgetData("[{\"id\":\"c\",\"title\":\"買い物\",\"body\":\"牛乳\",\"account\":\"alice@example.com\"}]");
    bridge.widgetRemove("a");
    assertEquals("[\"b\",\"c\",\"d\",\"e\",\"f\"]", bridge.widgetIds());
    ShadowLooper.idleMainLooper();
    assertEquals("買い物", ((android.widget.TextView) shadowOf(manager).getViewFor(widget).findViewById(R.id.tab1)).getText().toString());
    bridge.widgetRemove("c");
    assertEquals(null, WidgetStore.getNote(main, "c"));
    assertEquals("", WidgetStore.getAccount(main, "c"));
    assertEquals("[\"b\",\"d\",\"e\",\"f\"]", bridge.widgetIds());

    bridge.setWidgetAlpha(300);
    assertEquals(255, main.getSharedPreferences("app", 0).getInt("widgetAlpha", -1));
    bridge.setWidgetAlpha(-4);
    assertEquals(0, main.getSharedPreferences("app", 0).getInt("widgetAlpha", -1));
    bridge.setWidgetAlpha(128);
    ShadowLooper.idleMainLooper();
    assertEquals(128, ((ImageView) shadowOf(manager).getViewFor(widget).findViewById(R.id.bg)).getImageAlpha());
  }

  /** The WebView reports each page loaded from data as finished, as a real one does. */
  @Implements(WebView.class)
  public static class LoadingWebView extends ShadowWebView {
    static ShadowWebView last;
    @RealObject WebView real;
    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
      super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
      last = this;
      getWebViewClient().onPageFinished(real, baseUrl);
    }
    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
      return new PrintDocumentAdapter() {
        @Override public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal s, LayoutResultCallback c, android.os.Bundle b) {}
        @Override public void onWrite(android.print.PageRange[] p, android.os.ParcelFileDescriptor d, CancellationSignal s, WriteResultCallback c) {}
      };
    }
  }

  /** The print service, which records the job that it is given. */
  @Implements(PrintManager.class)
  public static class Printer {
    static String job;
    static PrintAttributes attributes;
    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes printAttributes) {
      job = name;
      attributes = printAttributes;
      return null;
    }
  }
}
