/* Base class of the collection helper holders, such as CollectionJoinKt. */
package util.collect;

public abstract class AbstractCollectionBase {
}
