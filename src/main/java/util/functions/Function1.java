/* Marks a function object of one argument, such as ElementFormatter. */
package util.functions;

public interface Function1 {
}
