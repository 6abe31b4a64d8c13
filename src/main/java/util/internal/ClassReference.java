/* Wraps a Java class as a KClassLike. */
package util.internal;

import util.reflect.KClassLike;

public final class ClassReference implements KClassLike {
  private final Class javaClass;
  public ClassReference(Class javaClass) {
    this.javaClass = javaClass;
  }
  public Class getJavaClass() {
    return javaClass;
  }
}
