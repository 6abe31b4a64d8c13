/*
 * Holds six color ints for a widget theme as an immutable value. equals and hashCode compare all
 * six fields, so instances built from the same colors are interchangeable, for example as map
 * keys.
 */
package app.widget;

public final class ThemeColors {
  public final int background;
  public final int foreground;
  public final int muted;
  public final int tabOn;
  public final int tabOnText;
  public final int border;

  public ThemeColors(int background, int foreground, int muted, int tabOn, int tabOnText, int border) {
    this.background = background;
    this.foreground = foreground;
    this.muted = muted;
    this.tabOn = tabOn;
    this.tabOnText = tabOnText;
    this.border = border;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ThemeColors)) return false;
    ThemeColors other = (ThemeColors) o;
    if (background != other.background) return false;
    if (foreground != other.foreground) return false;
    if (muted != other.muted) return false;
    if (tabOn != other.tabOn) return false;
    if (tabOnText != other.tabOnText) return false;
    return border == other.border;
  }

  @Override
  public int hashCode() {
    // Folds the fields with multiplier 31 in declaration order, covering exactly the fields equals
    // compares.
    int result = Integer.hashCode(background);
    result = result * 31 + Integer.hashCode(foreground);
    result = result * 31 + Integer.hashCode(muted);
    result = result * 31 + Integer.hashCode(tabOn);
    result = result * 31 + Integer.hashCode(tabOnText);
    return result * 31 + Integer.hashCode(border);
  }

  @Override
  public String toString() {
    // The border field is printed under the label "line".
    return "Colors(bg=" + background + ", fg=" + foreground + ", muted=" + muted + ", tabOn=" + tabOn
        + ", tabOnText=" + tabOnText + ", line=" + border + ")";
  }
}
