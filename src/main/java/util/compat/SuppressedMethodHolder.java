/*
 * Throwable.addSuppressed looked up once by reflection, or null where the platform lacks it.
 */
package util.compat;

import java.lang.reflect.Method;

public final class SuppressedMethodHolder {
  public static final Method addSuppressedMethod = find();
  private static Method find() {
    try {
      return Throwable.class.getMethod("addSuppressed", Throwable.class);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }
}
