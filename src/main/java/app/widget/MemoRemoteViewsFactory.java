/*
 * Supplies the rows of one widget's list: one row per line of the note selected in that widget,
 * with Markdown-like markers turned into spans. The system calls onDataSetChanged after the widget
 * reports changed list data. It resolves the selection the way WidgetUpdater does and caches the
 * note id and the split lines, and getCount and getViewAt read only those cached fields. Each row
 * carries a fill-in intent with the note, line index and account, which is merged into the list's
 * template PendingIntent on tap.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.example.memo.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ウィジェットのリスト（選択中メモの行）。
 */
public final class MemoRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
  public final Context context;
  public final int widgetId;
  /**
   * Starts empty so getCount returns 0 until the first load.
   */
  public java.util.List<String> lines = java.util.Collections.emptyList();
  public ThemeColors colors;
  public String currentNote;

  public MemoRemoteViewsFactory(Context c, int widgetId) {
    this.context = c;
    this.widgetId = widgetId;
    this.colors = WidgetStore.getTheme(c);
  }

  @Override public void onCreate() {}
  @Override public void onDataSetChanged() {
    colors = WidgetStore.getTheme(context);
    java.util.ArrayList<String> ids = WidgetStore.getIds(context);
    int sel = WidgetStore.getSelection(context, widgetId);
    // Same clamping as WidgetUpdater, so the list and the bold tab always point at the same note.
    if (sel >= ids.size()) sel = 0;
    String id = (sel >= 0 && sel < ids.size()) ? ids.get(sel) : null;
    currentNote = id;
    Note n = currentNote == null ? null : WidgetStore.getNote(context, currentNote);
    java.util.List<String> next;
    if (currentNote == null) {
      next = java.util.Collections.emptyList();
    } else if (n == null) {
      // まだ読めないときは案内行を出す
      next = java.util.Collections.singletonList("読み込み中…（アプリを一度開くと表示されます）");
    } else if (n.missing) {
      next = java.util.Collections.singletonList("このメモは見られなくなりました（削除・共有の解除など）");
    } else if (n.body.isEmpty()) {
      next = java.util.Collections.emptyList();
    } else {
      // Splits on LF only with limit -1, so a trailing newline gives a final empty row and each
      // row position equals its line index.
      next = java.util.Arrays.asList(n.body.split("\n", -1));
    }
    lines = next;
  }

  @Override public void onDestroy() {}
  @Override public int getCount() { return lines.size(); }
  @Override public RemoteViews getViewAt(int pos) {
    RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_row);
    // An out-of-range position renders an empty row instead of throwing.
    String line = (pos >= 0 && pos < lines.size()) ? lines.get(pos) : "";
    android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
    Matcher cm = WidgetStore.checklistPattern.pattern.matcher(line);
    int lvl;
    boolean checked;
    if (cm.find(0)) {
      // リスト／チェック行：インデント＋記号を前置
      String indentStr = group(cm, 1).replace("\t", "  ");
      // A tab counts as two spaces, and every two spaces make one level of four-space prefix; a
      // tab plus a space becomes three spaces, giving level 1 and bullet "◦ ".
      int level = indentStr.length() / 2;
      StringBuilder prefix = new StringBuilder();
      for (int i = 0; i < level; i++) prefix.append("    ");
      sb.append(prefix.toString());
      boolean isCheck = group(cm, 3).length() > 0;
      // A box holding anything other than a space counts as checked.
      checked = isCheck && !group(cm, 4).equals(" ");
      String mark;
      if (isCheck) {
        mark = checked ? "☑ " : "☐ ";
      } else if (Character.isDigit(group(cm, 2).charAt(0))) {
        mark = group(cm, 2) + " ";
      } else {
        String[] bullets = {"• ", "◦ ", "▪ "};
        mark = bullets[level % 3];
      }
      sb.append(mark);
      line = line.substring(cm.end());
      // List lines are never treated as headings.
      lvl = 0;
    } else {
      Matcher hm = WidgetStore.headingPattern.pattern.matcher(line);
      if (hm.find(0)) {
        lvl = group(hm, 1).length();
        line = line.substring(hm.end());
      } else {
        lvl = 0;
      }
      checked = false;
    }
    // Spans below start here, so indentation and marker stay unstyled except for the muted color
    // of checked items.
    int prefixStart = sb.length();
    // スタイル付きインライン描画（本文のみ）
    java.util.List<int[]> boldRanges = new java.util.ArrayList<>();
    String seg = line
        .replaceAll("!\\[([^\\]|\\n]*)(\\|[^\\]]*)?\\]\\([^)]*\\)", "🖼 $1")
        .replaceAll("\\[([^\\]\\n]*)\\]\\(([^)\\s]*)\\)", "$1")
        .replaceAll("~~([^~\\n]+)~~", "$1")
        .replaceAll("`([^`\\n]+)`", "$1");
    StringBuilder en = new StringBuilder();
    int idx = 0;
    // Bold markers are removed here, not in the chain above, so the bold offsets can be recorded;
    // "a **b** c" becomes "a b c" with range 2 to 3, then shifted by prefixStart.
    Matcher bm = Pattern.compile("\\*\\*([^*\\n]+)\\*\\*").matcher(seg);
    while (bm.find()) {
      en.append(seg, idx, bm.start());
      int s0 = en.length();
      en.append(bm.group(1));
      boldRanges.add(new int[]{ s0, en.length() });
      idx = bm.end();
    }
    String extra = idx < seg.length() ? seg.substring(idx) : "";
    en.append(extra);
    sb.append(en.toString());
    for (int[] rng : boldRanges) {
      sb.setSpan(new StyleSpan(Typeface.BOLD), rng[0] + prefixStart, rng[1] + prefixStart, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    if (lvl > 0) {
      // 見出し：本文のみ太字＋レベルに応じて拡大
      sb.setSpan(new StyleSpan(Typeface.BOLD), prefixStart, sb.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      // Level 1 scales by 1.35, level 2 by 1.2, and any deeper level by 1.08.
      float scale = lvl == 1 ? 1.35f : lvl == 2 ? 1.2f : 1.08f;
      sb.setSpan(new RelativeSizeSpan(scale), prefixStart, sb.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    if (checked) {
      sb.setSpan(new StrikethroughSpan(), prefixStart, sb.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      // The color span starts at 0 so the checkbox mark is muted as well, while the strike covers
      // only the text.
      sb.setSpan(new ForegroundColorSpan(colors.muted), 0, sb.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    row.setTextViewText(R.id.row_text, sb);
    row.setTextColor(R.id.row_text, colors.foreground);
    // 行タップ：テンプレート PendingIntent に fillInIntent(note,line) を渡す
    Intent fill = new Intent();
    // memo_line is the row position, which is the line's index in the note text.
    fill.putExtra("memo_note", currentNote);
    fill.putExtra("memo_line", pos);
    fill.putExtra("memo_account", currentNote != null ? WidgetStore.getAccount(context, currentNote) : "");
    row.setOnClickFillInIntent(R.id.row_text, fill);
    return row;
  }

  @Override public RemoteViews getLoadingView() { return null; }
  @Override public int getViewTypeCount() { return 1; }
  @Override public long getItemId(int pos) { return pos; }
  /**
   * Ids are just positions, so they are declared unstable.
   */
  @Override public boolean hasStableIds() { return false; }

  /** グループの文字列。一致しなかったグループは空文字。 */
  private static String group(Matcher mr, int idx) {
    String s = mr.group(idx);
    return s == null ? "" : s;
  }
}
