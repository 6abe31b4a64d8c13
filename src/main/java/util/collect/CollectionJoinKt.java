/*
 * Builds one string from a collection: the prefix, then the elements with the separator between
 * them, then the postfix. The mask stands in for default arguments, and each element is written
 * according to its type.
 */
package util.collect;

import java.util.Collection;
import java.util.Iterator;

import util.internal.Checks;

public abstract class CollectionJoinKt extends AbstractCollectionBase {
  // Set bits of mask select the defaults for prefix (2), postfix (4) and transform (32)
  public static String joinToString(Collection collection, String separator, String prefix, String postfix, ElementFormatter transform, int mask) {
    StringBuilder buffer;
    int count;
    try {
      // Example: mask 6 (bits 2 and 4) replaces both prefix and postfix with "", while mask 24
      // keeps every value passed in.
      if ((mask & 2) != 0) prefix = "";
      if ((mask & 4) != 0) postfix = "";
      if ((mask & 32) != 0) transform = null;
      Checks.checkParameterNotNull(collection, "<this>");
      Checks.checkParameterNotNull(prefix, "prefix");
      Checks.checkParameterNotNull(postfix, "postfix");
      buffer = new StringBuilder();
      buffer.append(prefix);
      count = 0;
      Iterator iterator = collection.iterator();
      while (iterator.hasNext()) {
        final Object element;
        element = iterator.next();
        // count becomes 2 on the second element, so the separator goes only between elements and
        // never before the first.
        if (++count > 1) {
          buffer.append(separator);
        }
        // With a formatter, an element that is the formatter's own collection prints as "(this
        // Collection)", so a list that contains itself does not recurse through toString; without
        // one, null and CharSequences are appended directly, Characters as a char, and anything
        // else through String.valueOf.
        if (transform != null) {
          buffer.append(element == transform.collection ? "(this Collection)" : String.valueOf(element));
        } else if (element == null ? true : element instanceof CharSequence) {
          buffer.append((CharSequence) element);
        } else if (element instanceof Character) {
          buffer.append(((Character) element).charValue());
        } else {
          buffer.append(String.valueOf(element));
        }
      }
      buffer.append(postfix);
      String result = buffer.toString();
      Checks.checkExpressionNotNull(result, "toString(...)");
      return result;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
