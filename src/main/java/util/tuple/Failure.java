/*
 * Wraps a throwable so it can be carried as a value. Two wrappers are equal when their exceptions
 * match under Checks.areEqual, and the hash is the exception's own.
 */
package util.tuple;

import java.io.Serializable;

import util.internal.Checks;

public final class Failure implements Serializable {
  public final Throwable exception;
  public Failure(Throwable exception) {
    this.exception = exception;
  }
  @Override public boolean equals(Object other) {
    if (other instanceof Failure) {
      if (Checks.areEqual(exception, ((Failure) other).exception)) {
        return true;
      }
    }
    return false;
  }
  @Override public int hashCode() {
    return exception.hashCode();
  }
  @Override public String toString() {
    return "Failure(" + exception + ")";
  }
}
