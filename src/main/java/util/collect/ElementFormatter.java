/*
 * Holds the list being printed, so joinToString can print "(this Collection)" for an element that
 * is that same list.
 */
package util.collect;

import util.functions.Function1;
import util.internal.LambdaBase;

public final class ElementFormatter extends LambdaBase implements Function1 {
  public final ReadOnlyList collection;
  public ElementFormatter(ReadOnlyList collection) {
    this.collection = collection;
  }
}
