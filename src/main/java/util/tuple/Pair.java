/*
 * Immutable pair of two nullable values. equals compares each field with Checks.areEqual, hashCode
 * counts a null field as 0, and toString prints "(first, second)".
 */
package util.tuple;

import java.io.Serializable;

import util.internal.Checks;

public final class Pair implements Serializable {
  public final Object first;
  public final Object second;
  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }
  @Override public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Pair)) {
      return false;
    }
    Pair pair = (Pair) other;
    if (!Checks.areEqual(first, pair.first)) {
      return false;
    }
    if (!Checks.areEqual(second, pair.second)) {
      return false;
    }
    return true;
  }
  @Override public int hashCode() {
    // Example: Pair("a", null) hashes to 31 * 97 + 0 = 3007, because "a".hashCode() is 97.
    int result = first == null ? 0 : first.hashCode();
    result = 31 * result + (second == null ? 0 : second.hashCode());
    return result;
  }
  @Override public String toString() {
    return "(" + first + ", " + second + ")";
  }
}
