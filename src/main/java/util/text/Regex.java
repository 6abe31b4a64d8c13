/*
 * A pattern compiled once from its text; callers match through the compiled Pattern.
 */
package util.text;

import java.util.regex.Pattern;

public final class Regex {
  public final Pattern pattern;
  public Regex(String regex) {
    this.pattern = Pattern.compile(regex);
  }
}
