/*
 * Small stateless helpers: a checked singleton list, capacity sizing, building and clamping
 * integer ranges, mapping primitive classes to their wrapper classes, and closing a resource while
 * attaching any close failure to an earlier exception.
 */
package util.collect;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import util.compat.SuppressedMethodHolder;
import util.internal.Checks;
import util.internal.ClassReference;
import util.platform.BuildVersion;
import util.ranges.IntRange;
import util.reflect.KClassLike;

public abstract class CollectionUtilsKt {
  public static final List singletonList(Object element) {
    List singletonList = Collections.singletonList(element);
    Checks.checkExpressionNotNull(singletonList, "singletonList(...)");
    return singletonList;
  }
  public static final int expandCapacity(int size) {
    if (size < 0) return size;
    // Sizes 0 to 2 get one extra slot; larger sizes are divided by 0.75 and one is added, so 12
    // gives 17; from 2^30 up the result is capped at Integer.MAX_VALUE.
    if (size < 3) return size + 1;
    if (size < 1073741824) return (int) ((size / 0.75F) + 1.0F);
    return Integer.MAX_VALUE;
  }
  public static IntRange rangeUntil(int from, int until) {
    // until - 1 would overflow at Integer.MIN_VALUE, so that case returns the empty range; (0, 5)
    // gives 0 to 4 with step 1.
    if (until <= Integer.MIN_VALUE) return IntRange.EMPTY;
    return new IntRange(from, until - 1, 1);
  }
  public static final int coerceInRange(int value, int maximum) {
    // Clamps the value into [0, maximum]: coerceInRange(7, 5) is 5 and coerceInRange(-3, 5) is 0. A
    // negative upper bound leaves no range, so it throws.
    if (maximum < 0) throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum 0.");
    if (value < 0) return 0;
    if (value > maximum) return maximum;
    return value;
  }
  public static final Class javaClass(KClassLike from) {
    Class c;
    Checks.checkParameterNotNull(from, "<this>");
    c = ((ClassReference) from).getJavaClass();
    // Non-primitive classes come back unchanged; a primitive class is mapped by name to its boxing
    // class, so int becomes Integer.
    if (!c.isPrimitive()) return c;
    switch (c.getName()) {
      case "boolean": return Boolean.class;
      case "char": return Character.class;
      case "byte": return Byte.class;
      case "short": return Short.class;
      case "int": return Integer.class;
      case "float": return Float.class;
      case "long": return Long.class;
      case "double": return Double.class;
      case "void": return Void.class;
      default: return c;
    }
  }
  public static final void closeSuppressed(Closeable closeable, Throwable cause) {
    try {
      // With no earlier cause, a failure from close propagates unchanged.
      if (cause == null) closeable.close();
      else try {
        closeable.close();
      } catch (Throwable suppressed) {
        // A failure identical to the cause is not attached, because a throwable cannot suppress
        // itself and addSuppressed throws IllegalArgumentException in that case.
        if (cause != suppressed) {
          Integer version = BuildVersion.sdkVersion;
          // Below version 19 the suppressed exception is added through the reflected method
          if (version != null && version.intValue() < 19) {
            Method method = SuppressedMethodHolder.addSuppressedMethod;
            // When the reflected method is absent, the close failure is dropped and only the cause
            // remains.
            if (method != null) method.invoke(cause, suppressed);
          } else {
            cause.addSuppressed(suppressed);
          }
        }
      }
    } catch (Throwable th) {
      throw sneakyThrow(th);
    }
  }
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
