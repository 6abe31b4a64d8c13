/*
 * Builds the RemoteViews for every placed instance of the memo widget. Each instance gets one tab
 * per stored note, a header, edit and hidden-body buttons, and a list whose rows come from
 * MemoWidgetService. updateAllWidgets looks up the current ids, renders each one through
 * updateWidget, then reports changed list data so each list's factory reloads;
 * refreshWidgetsInBackground fetches the notes from the server first. updateWidget reads the theme, the note order and the widget's selected tab from
 * WidgetStore and SharedPreferences on every call and keeps no state of its own. Every
 * PendingIntent gets a per-widget request code and its own data URI, so intents for different
 * widgets and buttons stay distinct.
 */
package app.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.example.memo.MainActivity;
import com.example.memo.MemoWidget;
import com.example.memo.MemoWidgetService;
import com.example.memo.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

/**
 * ウィジェットの更新ヘルパ。
 */
public final class WidgetUpdater {

  /**
   * すべてのウィジェットとリストを更新する。
   * @param refreshRemoteFirst true のとき、続けて別スレッドでサーバーから取り直して更新する。
   */
  public static void updateAllWidgets(Context c, boolean refreshRemoteFirst) {
    AppWidgetManager mgr = AppWidgetManager.getInstance(c);
    int[] ids = getWidgetIds(c);
    for (int id : ids) updateWidget(c, mgr, id);
    // Rendering alone does not reload the list rows; this call makes each list's factory rebuild
    // its lines, and it is skipped when no widget is placed.
    if (ids.length > 0) mgr.notifyAppWidgetViewDataChanged(ids, R.id.list);
    // When the flag is true, the notes are then fetched from the server on a new thread, and
    // the widgets are redrawn again once that fetch succeeds.
    if (refreshRemoteFirst) {
      refreshWidgetsInBackground(c);
    }
  }

  /** 別スレッドでサーバーからメモを取り直し、ウィジェットを再更新する。 */
  public static void refreshWidgetsInBackground(Context c) {
    // The application context is captured so the thread does not hold the caller's context; any
    // exception ends the pass silently.
    final Context app = c.getApplicationContext();
    Thread thread = new Thread(() -> {
      try {
        // Any id from 5 up runs WidgetTask's server branch, which posts the redraw when it succeeds.
        new WidgetTask(app, 5).run();
      } catch (Exception ignored) {}
    });
    thread.start();
  }

  /** 予約した更新までの時間。 */
  public static final long REFRESH_DELAY_MS = 30 * 60 * 1000L;

  /** サーバーから取り直す WIDGET_REFRESH を一度だけ予約する。前の予約は置き換わる。 */
  public static void scheduleRefresh(Context c) {
    Intent i = new Intent(c, MemoWidget.class);
    i.setAction("com.example.memo.WIDGET_REFRESH");
    i.putExtra("fetch", true);
    // The same request code and intent give the same PendingIntent, so set replaces the earlier alarm.
    PendingIntent pi = PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager am = c.getSystemService(AlarmManager.class);
    if (am != null) am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + REFRESH_DELAY_MS, pi);
  }

  /**
   * Only instances of the MemoWidget provider are returned, so updates never touch other providers
   * in the package.
   */
  public static int[] getWidgetIds(Context c) {
    return AppWidgetManager.getInstance(c)
        .getAppWidgetIds(new ComponentName(c, MemoWidget.class));
  }

  /** 選択行で編集画面を開く Intent。line=-1 編集ボタン、-2 非表示ボタン、>=0 行。 */
  public static Intent createEditIntent(Context c, String note, int line) {
    Intent i = new Intent(c, MainActivity.class);
    i.setAction(Intent.ACTION_EDIT);
    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // With a null note only memo_line is set, so the editor gets no note or account extras.
    if (note != null) {
      i.putExtra("memo_note", note);
      i.putExtra("memo_account", WidgetStore.getAccount(c, note));
    }
    i.putExtra("memo_line", line);
    return i;
  }

  public static void updateWidget(Context c, AppWidgetManager mgr, int appWidgetId) {
    RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_memo);
    ThemeColors t = WidgetStore.getTheme(c);
    SharedPreferences prefs = c.getSharedPreferences("app", Context.MODE_PRIVATE);
    String theme = prefs.getString("theme", "light");
    if (theme == null) theme = "light";
    int bg = t.background;
    int fg = t.foreground;
    int muted = t.muted;
    int headColor = 0xFF000000;
    // The background's alpha byte is forced to FF so transparency comes only from widgetAlpha,
    // whose default of 255 leaves the image opaque.
    v.setInt(R.id.bg, "setColorFilter", 0xFF000000 | bg);
    v.setInt(R.id.bg, "setImageAlpha", c.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("widgetAlpha", 255));
    boolean dark = theme.equals("dark") || theme.equals("paperdark");
    if (dark) {
      headColor = 0xFFFFFFFF;
    } else if (theme.equals("paper")) {
      headColor = 0xFF5A4626;
    }
    v.setInt(R.id.head_bg, "setColorFilter", headColor);
    v.setInt(R.id.head_bg, "setImageAlpha", dark ? 20 : 16);
    ArrayList<String> ids = WidgetStore.getIds(c);
    int sel = WidgetStore.getSelection(c, appWidgetId);
    // A stored selection at or past the note count falls back to tab 0, which also happens when
    // there are no notes; a negative value passes through and later gives curId null.
    if (sel >= ids.size()) sel = 0;

    // メモのないタブは隠す
    for (int i = 0; i < MemoWidget.tabIds.length; i++) {
      int btn = MemoWidget.tabIds[i];
      // Tabs past the number of notes are hidden, and notes past tabIds.length get no tab.
      if (i >= ids.size()) {
        v.setViewVisibility(btn, View.GONE);
      } else {
        v.setViewVisibility(btn, View.VISIBLE);
        boolean on = (i == sel);
        Note n = WidgetStore.getNote(c, ids.get(i));
        // A note that cannot be read yet shows an ellipsis in place of a title.
        CharSequence label =
            n == null ? "…" : deriveTitle(n.title, n.body);
        if (on) {
          SpannableString s = new SpannableString(label);
          s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
          label = s;
        }
        v.setTextViewText(btn, label);
        v.setInt(btn, "setBackgroundResource", 0); // タブ背景なし
        v.setTextColor(btn, on ? fg : muted);
        Intent ti = new Intent(c, MemoWidget.class);
        ti.setAction("com.example.memo.WIDGET_TAB");
        ti.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        ti.putExtra("index", i);
        ti.setData(Uri.parse("memo-widget://tab/" + appWidgetId + "/" + i));
        // Request codes are widgetId*16 plus an offset; widget 5, tab 2 gives 82, while offsets 10
        // to 14 of the same block go to the open, empty, row, header and hidden intents below.
        PendingIntent pi = PendingIntent.getBroadcast(c,
            appWidgetId * 16 + i, ti, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(btn, pi);
      }
    }

    final int rc = appWidgetId * 16;
    // ヘッダタップ（index=-1）
    Intent hi = new Intent(c, MemoWidget.class);
    hi.setAction("com.example.memo.WIDGET_TAB");
    hi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    hi.putExtra("index", -1);
    // The header reuses the tab action with index -1 and its own URI, so it never replaces a tab's
    // PendingIntent.
    hi.setData(Uri.parse("memo-widget://head/" + appWidgetId));
    PendingIntent hpi = PendingIntent.getBroadcast(c, rc + 13,
        hi, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    v.setOnClickPendingIntent(R.id.head, hpi);

    v.setTextColor(R.id.open, muted);
    v.setTextColor(R.id.hidden, muted);
    v.setTextColor(R.id.empty, muted);

    String curId = (sel >= 0 && sel < ids.size()) ? ids.get(sel) : null;

    // 編集ボタン
    Intent open = createEditIntent(c, curId, -1);
    // The URI ends with the note id, or nothing when there is none, so a new selection yields a
    // different PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
    PendingIntent opi = PendingIntent.getActivity(c, rc + 10, open.setData(Uri.parse("memo-widget://open/" + appWidgetId + "/" + (curId == null ? "" : curId))),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    v.setOnClickPendingIntent(R.id.open, opi);

    // 空メモセルタップ → 編集
    Intent emptyOpen = createEditIntent(c, curId, -1);
    PendingIntent epi = PendingIntent.getActivity(c, rc + 11,
        emptyOpen.setData(Uri.parse("memo-widget://empty/" + appWidgetId + "/" + (curId == null ? "" : curId))),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    v.setOnClickPendingIntent(R.id.empty, epi);

    // ウィジェットの本文非表示
    boolean hidden = curId != null
        && c.getSharedPreferences("widget", Context.MODE_PRIVATE).getBoolean("hide_" + appWidgetId, false);
    v.setViewVisibility(R.id.body, hidden ? View.GONE : View.VISIBLE);
    v.setViewVisibility(R.id.hidden, hidden ? View.VISIBLE : View.GONE);
    Intent hiddenIntent = createEditIntent(c, curId, -2);
    PendingIntent hiddenPi = PendingIntent.getActivity(c, rc + 14,
        hiddenIntent.setData(Uri.parse("memo-widget://hidden/" + appWidgetId + "/" + (curId == null ? "" : curId))),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    v.setOnClickPendingIntent(R.id.hidden, hiddenPi);

    // リスト（選択中メモの行）
    Intent service = new Intent(c, MemoWidgetService.class);
    service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // Selection and note id are part of the adapter intent's URI, so switching tabs gives a
    // different adapter intent instead of reusing the previous note's.
    service.setData(Uri.parse("memo-widget://list/" + appWidgetId + "/" + sel + "/" + (curId != null ? curId : "")));
    v.setRemoteAdapter(R.id.list, service);
    v.setEmptyView(R.id.list, R.id.empty);
    // 選択中のメモがあるときだけ空メモの案内文を出す
    if (curId != null) v.setTextViewText(R.id.empty, "空のメモです。タップして書く");

    // 行タップテンプレートは各行が fillInIntent でメモ＋行を渡す。
    Intent ti = new Intent(c, MainActivity.class);
    ti.setAction(Intent.ACTION_EDIT);
    ti.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    ti.setData(Uri.parse("memo-widget://row/" + appWidgetId));
    // The template must be mutable so each row's fill-in intent (note, line, account) can be
    // merged into it; all other PendingIntents here stay immutable.
    PendingIntent tpi = PendingIntent.getActivity(c, rc + 12, ti,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    v.setPendingIntentTemplate(R.id.list, tpi);

    // All settings above go out in one update, and the list rows arrive later from the factory.
    mgr.updateAppWidget(appWidgetId, v);
  }

  /** タブの表示名。題名が空なら本文の最初の空でない行（記法を外して30文字まで）。 */
  private static CharSequence deriveTitle(String title, String text) {
    // When this check fails, the title is returned through the same conversion used on body lines;
    // otherwise the first non-empty cleaned body line is used.
    if (!StringsKt.isBlank(title)) {
      return StringsKt.trim((CharSequence) title).toString();
    }
    List<String> cleaned = new ArrayList<>();
    // Splits on CRLF, LF or CR; limit -1 keeps trailing empty lines, which the scan below skips.
    for (String s : text.split("\r\n|\n|\r", -1)) {
      // Images become a picture marker plus their alt text, with anything after a pipe dropped;
      // links keep their label; bold, strike and code markers are removed. For example, "**Buy**
      // [milk](x)" becomes "Buy milk".
      String plain = s
          .replaceAll("!\\[([^\\]|\\n]*)(\\|[^\\]]*)?\\]\\([^)]*\\)", "🖼 $1")
          .replaceAll("\\[([^\\]\\n]*)\\]\\(([^)\\s]*)\\)", "$1")
          .replaceAll("\\*\\*([^*\\n]+)\\*\\*", "$1")
          .replaceAll("~~([^~\\n]+)~~", "$1")
          .replaceAll("`([^`\\n]+)`", "$1");
      cleaned.add(StringsKt.trim((CharSequence) plain).toString());
    }
    // Every line is cleaned before the scan, but only the first non-empty one is used, cut to 30
    // UTF-16 units.
    for (String s : cleaned) {
      if (s.length() > 0) {
        return s.substring(0, Math.min(s.length(), 30));
      }
    }
    // Returned when every line is empty after cleaning, including when the text itself is empty,
    // since splitting it yields one empty line.
    return "無題";
  }
}
