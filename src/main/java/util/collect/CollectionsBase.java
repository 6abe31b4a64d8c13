/* Base class of the collection helper holders, such as SizeEstimatesKt. */
package util.collect;

public abstract class CollectionsBase extends AbstractCollectionBase {
}
