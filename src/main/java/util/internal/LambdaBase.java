/* Base class of the function objects, such as ElementFormatter. */
package util.internal;

public abstract class LambdaBase {
}
