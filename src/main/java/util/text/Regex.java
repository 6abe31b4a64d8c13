/*
 * A pattern compiled once from its text; callers match through the compiled Pattern in a.
 */
package util.text;

import java.util.regex.Pattern;

public final class Regex {
  public final Pattern a;
  public Regex(String pattern) {
    this.a = Pattern.compile(pattern);
  }
}
