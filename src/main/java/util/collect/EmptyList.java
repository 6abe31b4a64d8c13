/*
 * The one empty read-only list, used where no elements are to be stored.
 */
package util.collect;

public final class EmptyList extends ReadOnlyList {
  public static final EmptyList INSTANCE = new EmptyList();
  private EmptyList() {
  }
  @Override public int getSize() {
    return 0;
  }
  @Override public Object get(int index) {
    throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
  }
}
