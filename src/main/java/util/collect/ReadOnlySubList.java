/*
 * A view of the elements fromIndex (inclusive) to toIndex (exclusive) of a ReadOnlyList.
 */
package util.collect;

public final class ReadOnlySubList extends ReadOnlyList {
  public final ReadOnlyList list;
  public final int fromIndex;
  public final int toIndex;
  public ReadOnlySubList(ReadOnlyList list, int fromIndex, int toIndex) {
    if (fromIndex < 0 || toIndex > list.getSize() || fromIndex > toIndex) {
      throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + list.getSize());
    }
    this.list = list;
    this.fromIndex = fromIndex;
    this.toIndex = toIndex;
  }
  @Override public int getSize() {
    return toIndex - fromIndex;
  }
  @Override public Object get(int index) {
    if (index < 0 || index >= getSize()) throw new IndexOutOfBoundsException("index: " + index + ", size: " + getSize());
    return list.get(fromIndex + index);
  }
}
