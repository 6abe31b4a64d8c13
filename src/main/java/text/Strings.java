/*
 * Reads the page's answers. evaluateJavascript hands a script's result back as JSON, so the
 * string 'y' arrives quoted.
 */
package text;

public final class Strings {
  /** True only for the page's yes, the JSON string "y"; null and every other answer are no. */
  public static boolean isYes(String result) {
    return "\"y\"".equals(result);
  }
}
