/* A class reference that can hand back its Java class (see ClassReference). */
package util.reflect;

public interface KClassLike {
}
