/*
 * Static helpers that keep widget state in the "widget" shared preferences file: a JSON array of
 * note ids, one JSON object and one account string per id, and a selection and hidden flag per
 * appWidgetId. The colour theme is read from the separate "app" file. saveNote reads the previous
 * note through getNote, writes the account through saveAccount, then writes the note JSON. Checked
 * JSON exceptions pass out unchanged through sneakyThrow rather than being wrapped.
 */
package app.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

import util.collect.CollectionUtilsKt;
import util.collect.EmptyList;
import util.internal.Checks;
import util.text.Regex;

public abstract class WidgetStore {
  /**
   * The pattern matches one to three '#' at the start of a line followed by whitespace; group 1
   * holds the hashes, so its length is the heading level.
   */
  public static final Regex headingPattern = new Regex("^(#{1,3})\\s+");
  /**
   * The pattern matches an indent (group 1), then a "-", "*" or "+" or up to three digits ending
   * in '.' or ')' (group 2), then whitespace and an optional "[ ]", "[x]" or "[X]" box whose inner
   * character is group 4.
   */
  public static final Regex checklistPattern = new Regex("^(\\s*)([-*+]|\\d{1,3}[.)])\\s+(\\[( |x|X)\\]\\s)?");
  public static ThemeColors getTheme(Context c) {
    Checks.checkParameterNotNull(c, "c");
    // Mode 0 is Context.MODE_PRIVATE, and "light" is used when no theme was saved.
    String name = c.getSharedPreferences("app", 0).getString("theme", "light");
    // A switch on a null String throws, so a stored null is turned into "light" first; any name
    // not listed below also falls through to the default palette.
    if (name == null) name = "light";
    switch (name) {
      case "dark": return new ThemeColors(-232775648, -1842207, -6579561, -11563280, -1, 872415231);
      case "paper": return new ThemeColors(-168431648, -12963290, -7701144, -7710165, -1, 570425344);
      case "paperdark": return new ThemeColors(-14409185, -790295, -5725802, -3562390, -14803942, 872415231);
      default: return new ThemeColors(-167772161, -14737633, -8882316, -13799464, -1, 520093696);
    }
  }
  public static ArrayList<String> getIds(Context c) {
    try {
      Checks.checkParameterNotNull(c, "c");
      // A missing key reads as "[]", so an empty list comes back instead of an exception.
      JSONArray arr = new JSONArray(c.getSharedPreferences("widget", 0).getString("ids", "[]"));
      ArrayList<String> ids = new ArrayList<String>(arr.length());
      for (int i = 0; i < arr.length(); i++) ids.add(arr.getString(i));
      return ids;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  public static void saveIds(Context c, ArrayList list) {
    Checks.checkParameterNotNull(c, "c");
    SharedPreferences.Editor e = c.getSharedPreferences("widget", 0).edit();
    // Only the first six ids are stored
    Collection trimmed = EmptyList.INSTANCE;
    // Example: eight ids keep items 0 to 5; one id becomes a singleton list; an empty list stays
    // EmptyList and is stored as "[]".
    if (6 < list.size()) {
      ArrayList taken = new ArrayList(6);
      int count = 0;
      for (Object item : list) {
        taken.add(item);
        if (++count == 6) break;
      }
      int size = taken.size();
      if (size != 0) trimmed = size != 1 ? taken : CollectionUtilsKt.singletonList(taken.get(0));
    } else {
      int size = list.size();
      if (size != 0) trimmed = size != 1 ? new ArrayList(list) : CollectionUtilsKt.singletonList(list.get(0));
    }
    // apply() updates the in-memory preferences at once and writes to disk in the background.
    e.putString("ids", new JSONArray(trimmed).toString()).apply();
  }
  public static Note getNote(Context c, String id) {
    try {
      Checks.checkParameterNotNull(c, "c");
      Checks.checkParameterNotNull(id, "id");
      // Notes live under the key "note_" plus id; when that key is absent the method returns null,
      // not a Note.
      String v = c.getSharedPreferences("widget", 0).getString("note_" + id, null);
      if (v == null) return null;
      JSONObject o = new JSONObject(v);
      // optString yields "" and optBoolean yields false for absent keys, so a note built here
      // never has a null title or body.
      return new Note(id, o.optString("title"), o.optString("body"), o.optBoolean("missing"));
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  public static void saveNote(Context c, JSONObject m) {
    try {
      Checks.checkParameterNotNull(c, "c");
      // optString returns "" when "id" is absent, and the empty check below then returns without
      // writing anything.
      String id = m.optString("id");
      Checks.checkNotNull(id);
      if (id.length() == 0) return;
      Note prev = getNote(c, id);
      // A missing note does not replace a stored one that is present
      if (m.optBoolean("missing") && prev != null && !prev.missing) return;
      // The account is written before the note, and saveAccount skips an empty value, so a message
      // without an account keeps the one saved earlier.
      saveAccount(c, id, m.optString("account"));
      c.getSharedPreferences("widget", 0).edit()
          .putString("note_" + id, new JSONObject().put("title", m.optString("title"))
              .put("body", m.optString("body")).put("missing", m.optBoolean("missing")).toString())
          .apply();
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  public static String getAccount(Context c, String id) {
    Checks.checkParameterNotNull(c, "c");
    Checks.checkParameterNotNull(id, "id");
    String a;
    // Accounts are stored under "acct_" plus id, and "" is returned when none is saved.
    a = c.getSharedPreferences("widget", 0).getString("acct_" + id, "");
    if (a == null) a = "";
    return a;
  }
  public static void saveAccount(Context c, String id, String acct) {
    Checks.checkParameterNotNull(c, "c");
    Checks.checkParameterNotNull(id, "id");
    Checks.checkParameterNotNull(acct, "acct");
    // An empty account never overwrites a stored one.
    if (acct.length() > 0) c.getSharedPreferences("widget", 0).edit().putString("acct_" + id, acct).apply();
  }
  public static int getSelection(Context c, int appWidgetId) {
    Checks.checkParameterNotNull(c, "c");
    // Selections are kept per appWidgetId; 0 is returned when nothing was saved for that widget.
    return c.getSharedPreferences("widget", 0).getInt("sel_" + appWidgetId, 0);
  }
  public static void saveSelection(Context c, int appWidgetId, int sel) {
    Checks.checkParameterNotNull(c, "c");
    c.getSharedPreferences("widget", 0).edit().putInt("sel_" + appWidgetId, sel).apply();
  }
  public static void setHidden(Context c, int appWidgetId, boolean hidden) {
    Checks.checkParameterNotNull(c, "c");
    // commit() writes synchronously, unlike the apply() calls elsewhere, so the flag is on disk
    // when this returns.
    c.getSharedPreferences("widget", 0).edit().putBoolean("hide_" + appWidgetId, hidden).commit();
  }
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
