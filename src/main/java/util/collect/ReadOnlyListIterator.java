/*
 * Two-way iterator over a ReadOnlyList that starts before the element at index; the mutators
 * throw.
 */
package util.collect;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class ReadOnlyListIterator extends ReadOnlyIterator implements ListIterator {
  public ReadOnlyListIterator(ReadOnlyList list, int index) {
    super(list);
    if (index < 0 || index > list.getSize()) throw new IndexOutOfBoundsException("index: " + index + ", size: " + list.getSize());
    this.position = index;
  }
  @Override public boolean hasPrevious() {
    return position > 0;
  }
  @Override public Object previous() {
    if (!hasPrevious()) throw new NoSuchElementException();
    return list.get(--position);
  }
  @Override public int nextIndex() {
    return position;
  }
  @Override public int previousIndex() {
    return position - 1;
  }
  @Override public void set(Object e) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }
  @Override public void add(Object e) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }
}
