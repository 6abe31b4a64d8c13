/*
 * The widget's jobs: drawing, tabs, rows and removal, with a placed widget tapped as the home
 * screen taps it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import app.widget.WidgetStore;
import app.widget.WidgetUpdater;

import com.example.memo.MemoWidget;
import com.example.memo.MemoWidgetService;
import com.example.memo.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
  private int widget;

  @Before
  public void place() {
    MemoWidget.lastTapTimes.clear();
    widget = shadowOf(manager).createWidget(MemoWidget.class, R.layout.widget_memo);
  }

  static void store(Context app, String... notes) throws JSONException {
    ArrayList<String> ids = new ArrayList<>();
    for (String note : notes) {
      JSONObject json = new JSONObject(note);
      ids.add(json.getString("id"));
      if (json.length() > 1) WidgetStore.saveNote(app, json);
    }
    WidgetStore.saveIds(app, ids);
  }

  private <T extends View> T view(int id) {
    return shadowOf(manager).getViewFor(widget).findViewById(id);
  }

  private String text(int id) {
    return this.<TextView>view(id).getText().toString();
  }

  private Intent tap(int id) {
    view(id).performClick();
    ShadowLooper.idleMainLooper();
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  @Test
  public void drawsATabPerNoteWithDerivedTitlesInTheThemeAndOpensTheSelectedNote() throws JSONException {
    app.getSharedPreferences("app", 0).edit().putString("theme", "dark").putInt("widgetAlpha", 100).commit();
    store(app, "{id:a,title:' 買い物 ',body:'x',account:'alice@example.com'}",
        "{id:b,title:'',body:'\\n  **Buy** [milk](x) ~~now~~ and more text beyond thirty'}",
        "{id:c,title:' ',body:''}", "{id:d}");
    WidgetUpdater.updateAllWidgets(app, false);
    assertEquals(Arrays.asList("買い物", "Buy milk now and more text bey", "無題", "…"),
        Arrays.asList(text(R.id.tab0), text(R.id.tab1), text(R.id.tab2), text(R.id.tab3)));
    assertEquals(View.GONE, view(R.id.tab4).getVisibility());
    assertTrue(((Spanned) this.<TextView>view(R.id.tab0).getText()).getSpans(0, 3, StyleSpan.class).length == 1);
    assertEquals(-1842207, this.<TextView>view(R.id.tab0).getCurrentTextColor());
    assertEquals(-6579561, this.<TextView>view(R.id.tab1).getCurrentTextColor());
    assertEquals(100, this.<ImageView>view(R.id.bg).getImageAlpha());
    assertEquals(20, this.<ImageView>view(R.id.head_bg).getImageAlpha());
    assertEquals("空のメモです。タップして書く", text(R.id.empty));
    assertEquals(View.VISIBLE, view(R.id.body).getVisibility());
    assertEquals(View.GONE, view(R.id.hidden).getVisibility());

    Intent edit = tap(R.id.open);
    assertEquals(Intent.ACTION_EDIT, edit.getAction());
    assertEquals("a", edit.getStringExtra("memo_note"));
    assertEquals("alice@example.com", edit.getStringExtra("memo_account"));
    assertEquals(-1, edit.getIntExtra("memo_line", 0));

    store(app);
    WidgetUpdater.updateAllWidgets(app, false);
    assertEquals(View.GONE, view(R.id.tab0).getVisibility());
    edit = tap(R.id.empty);
    assertFalse(edit.hasExtra("memo_note"));
    assertEquals(-1, edit.getIntExtra("memo_line", 0));
  }

  private String firstRow(RemoteViewsService.RemoteViewsFactory rows) {
    return ((TextView) rows.getViewAt(0).apply(app, new FrameLayout(app))).getText().toString();
  }

  @Test
  public void rowsShowTheSelectedNotesLinesAndOpenTheTappedLine() throws JSONException {
    store(app, "{id:a,title:'t',body:'# 見出し\\n- [ ] 牛乳\\n- [x] パン\\n\\t - 全粒粉\\n12) 八百屋\\n**太字** と `コード`\\n',account:'alice@example.com'}",
        "{id:b,missing:true}", "{id:c}");
    RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(MemoWidgetService.class)
        .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
    rows.onDataSetChanged();
    String[] texts = new String[rows.getCount()];
    TextView[] views = new TextView[texts.length];
    for (int i = 0; i < texts.length; i++) {
      // The list applies each row as a collection child, which keeps its fill-in intent on the view.
      android.widget.RemoteViews row = rows.getViewAt(i);
      ReflectionHelpers.callInstanceMethod(row, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
      views[i] = (TextView) row.apply(app, new FrameLayout(app));
      texts[i] = views[i].getText().toString();
    }
    assertEquals(Arrays.asList("見出し", "☐ 牛乳", "☑ パン", "    ◦ 全粒粉", "12) 八百屋", "太字 と コード", ""), Arrays.asList(texts));
    Spanned heading = (Spanned) views[0].getText();
    assertEquals(1.35f, heading.getSpans(0, 3, RelativeSizeSpan.class)[0].getSizeChange(), 0f);
    assertEquals(1, ((Spanned) views[2].getText()).getSpans(2, 4, StrikethroughSpan.class).length);
    assertEquals(0, ((Spanned) views[1].getText()).getSpans(0, 4, StrikethroughSpan.class).length);
    StyleSpan[] bold = ((Spanned) views[5].getText()).getSpans(0, 8, StyleSpan.class);
    assertEquals(Typeface.BOLD, bold[0].getStyle());
    assertEquals(2, ((Spanned) views[5].getText()).getSpanEnd(bold[0]));
    Intent fill = ReflectionHelpers.getField(views[4].getTag(Resources.getSystem().getIdentifier("fillInIntent", "id", "android")), "mFillIntent");
    assertEquals("a", fill.getStringExtra("memo_note"));
    assertEquals(4, fill.getIntExtra("memo_line", -9));
    assertEquals("alice@example.com", fill.getStringExtra("memo_account"));

    WidgetStore.saveSelection(app, widget, 1);
    rows.onDataSetChanged();
    assertEquals("このメモは見られなくなりました（削除・共有の解除など）", firstRow(rows));
    WidgetStore.saveSelection(app, widget, 2);
    rows.onDataSetChanged();
    assertEquals("読み込み中…（アプリを一度開くと表示されます）", firstRow(rows));
    WidgetStore.saveSelection(app, widget, 3);
    rows.onDataSetChanged();
    assertEquals(7, rows.getCount());
  }

  @Test
  @Config(shadows = HomeScreen.class)
  public void tappingATabSwitchesAndTheHeaderOrSameTabTogglesTheBodyOncePer350Ms() throws JSONException {
    store(app, "{id:a,title:'一',body:''}", "{id:b,title:'二',body:'x'}");
    WidgetUpdater.updateAllWidgets(app, false);
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    tap(R.id.tab1);
    assertEquals(1, WidgetStore.getSelection(app, widget));
    assertEquals(-14737633, this.<TextView>view(R.id.tab1).getCurrentTextColor());

    tap(R.id.tab1);
    assertEquals(View.GONE, view(R.id.body).getVisibility());
    assertEquals(View.VISIBLE, view(R.id.hidden).getVisibility());
    ShadowSystemClock.advanceBy(Duration.ofMillis(349));
    tap(R.id.head);
    assertEquals(View.VISIBLE, view(R.id.hidden).getVisibility());
    Intent edit = tap(R.id.hidden);
    assertEquals("b", edit.getStringExtra("memo_note"));
    assertEquals(-2, edit.getIntExtra("memo_line", 0));
    ShadowSystemClock.advanceBy(Duration.ofMillis(1));
    tap(R.id.head);
    assertEquals(View.VISIBLE, view(R.id.body).getVisibility());
    assertEquals(View.GONE, view(R.id.hidden).getVisibility());

    tap(R.id.tab0);
    assertEquals(0, WidgetStore.getSelection(app, widget));
  }

  @Test
  public void aRemovedWidgetsTabAndHiddenStateAreReset() {
    WidgetStore.saveSelection(app, widget, 3);
    WidgetStore.setHidden(app, widget, true);
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, MemoWidget.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
    ShadowLooper.idleMainLooper();
    assertEquals(0, WidgetStore.getSelection(app, widget));
    assertFalse(app.getSharedPreferences("widget", 0).getBoolean("hide_" + widget, true));
  }

  /** The home screen, which also applies partial updates to the widget's views. */
  @Implements(AppWidgetManager.class)
  public static class HomeScreen extends ShadowAppWidgetManager {
    @Implementation
    protected void partiallyUpdateAppWidget(int id, android.widget.RemoteViews views) {
      views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
    }
  }
}
