/*
 * Returns a collection's real size, or 10 as a sizing guess for any other iterable.
 */
package util.collect;

import java.util.Collection;

public abstract class SizeEstimatesKt extends CollectionsBase {
  public static final int estimateSize(Iterable from) {
    return from instanceof Collection ? ((Collection) from).size() : 10;
  }
}
