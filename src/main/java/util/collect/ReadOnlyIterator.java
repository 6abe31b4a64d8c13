/*
 * Forward iterator over a ReadOnlyList that reads each element by index through get, checking
 * bounds against getSize. position counts the elements already returned, and remove always throws.
 */
package util.collect;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ReadOnlyIterator implements Iterator {
  public int position;
  public final ReadOnlyList list;
  public ReadOnlyIterator(ReadOnlyList list) {
    this.list = list;
  }
  @Override public final boolean hasNext() {
    return position < list.getSize();
  }
  @Override public final Object next() {
    if (!hasNext()) throw new NoSuchElementException();
    return list.get(position++);
  }
  @Override public final void remove() {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }
}
