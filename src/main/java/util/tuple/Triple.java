/*
 * Immutable triple of a String, an Integer and a String. Each field is compared with its own
 * equals, and the three hashes are folded in field order with multiplier 31.
 */
package util.tuple;

import java.io.Serializable;

public final class Triple implements Serializable {
  public final String first;
  public final Integer second;
  public final String third;
  public Triple(String first, Integer second, String third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }
  @Override public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Triple)) {
      return false;
    }
    Triple triple = (Triple) other;
    if (!first.equals(triple.first)) {
      return false;
    }
    if (!second.equals(triple.second)) {
      return false;
    }
    if (!third.equals(triple.third)) {
      return false;
    }
    return true;
  }
  @Override public int hashCode() {
    // Example: Triple("a", 1, "b") gives (97 * 31 + 1) * 31 + 98 = 93346.
    int result = first.hashCode();
    result = 31 * result + second.hashCode();
    result = 31 * result + third.hashCode();
    return result;
  }
  @Override public String toString() {
    return "(" + first + ", " + second + ", " + third + ")";
  }
}
