/*
 * Null checks, equality and array copies for the util and widget classes, handed on to
 * kotlin-stdlib's own helpers.
 */
package util.internal;

import java.util.Collection;

import kotlin.jvm.internal.CollectionToArray;
import kotlin.jvm.internal.Intrinsics;

public final class Checks {
  public static void checkParameterNotNull(Object value, String name) {
    Intrinsics.checkNotNullParameter(value, name);
  }
  public static void checkNotNull(Object value) {
    Intrinsics.checkNotNull(value);
  }
  public static void checkExpressionNotNull(Object value, String expression) {
    Intrinsics.checkNotNullExpressionValue(value, expression);
  }
  public static boolean areEqual(Object first, Object second) {
    return Intrinsics.areEqual(first, second);
  }
  public static Object[] collectionToArray(Collection collection) {
    return CollectionToArray.toArray(collection);
  }
  public static Object[] copyToArray(Collection collection, Object[] array) {
    return CollectionToArray.toArray(collection, array);
  }
}
