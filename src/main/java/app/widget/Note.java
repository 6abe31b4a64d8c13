/*
 * Immutable record of one note's id, title, body and missing flag, built from stored JSON by
 * WidgetStore.getNote. The constructor rejects a null id before any field is set. Two notes are
 * equal only when all four fields match, and the hash folds the same four fields in the same order
 * with multiplier 31, so equal notes always hash alike.
 */
package app.widget;

import util.internal.Checks;

public final class Note {
  public final String id;
  public final String title;
  public final String body;
  public final boolean missing;
  public Note(String id, String title, String body, boolean missing) {
    Checks.checkParameterNotNull(id, "id");
    this.id = id;
    this.title = title;
    this.body = body;
    this.missing = missing;
  }
  @Override public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Note)) {
      return false;
    }
    Note note = (Note) other;
    if (!Checks.areEqual(id, note.id)) {
      return false;
    }
    if (!Checks.areEqual(title, note.title)) {
      return false;
    }
    if (!Checks.areEqual(body, note.body)) {
      return false;
    }
    if (missing != note.missing) {
      return false;
    }
    return true;
  }
  @Override public int hashCode() {
    int result = id.hashCode();
    result = 31 * result + title.hashCode();
    result = 31 * result + body.hashCode();
    result = 31 * result + Boolean.hashCode(missing);
    return result;
  }
  @Override public String toString() {
    return "Note(id=" + id + ", title=" + title + ", body=" + body + ", missing=" + missing + ")";
  }
}
