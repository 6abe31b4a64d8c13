/*
 * Base class for immutable lists: a subclass supplies getSize and get, and every query here is
 * built from those two through index-based iterators. All mutators are final and throw
 * UnsupportedOperationException. equals and hashCode walk elements in order, as java.util.List
 * requires, so an instance equals any List with the same elements in the same order.
 */
package util.collect;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import util.internal.Checks;

public abstract class ReadOnlyList implements List, Collection {
  @Override public final void add(int n, Object e) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }
  @Override public final boolean add(Object e) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }
  @Override public final boolean addAll(int n, Collection c) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }
  @Override public final boolean addAll(Collection c) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }
  @Override public final void clear() {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }
  @Override public boolean contains(Object element) {
    // An empty list returns at once without creating an iterator; otherwise each element is
    // checked with Checks.areEqual until one matches.
    if (isEmpty()) return false;
    Iterator it = iterator();
    while (it.hasNext()) {
      if (Checks.areEqual(it.next(), element)) {
        return true;
      }
    }
    return false;
  }
  @Override public final boolean containsAll(Collection elements) {
    Checks.checkParameterNotNull(elements, "elements");
    // An empty argument is contained in any list, including an empty one.
    if (elements.isEmpty()) return true;
    Iterator it = elements.iterator();
    while (it.hasNext()) {
      if (!contains(it.next())) {
        return false;
      }
    }
    return true;
  }
  @Override public final boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof List)) return false;
    Collection that = (Collection) other;
    Checks.checkParameterNotNull(that, "other");
    // Sizes are compared first, so the paired walk below never steps past the end of the other
    // list.
    if (size() != that.size()) return false;
    Iterator thatIterator = that.iterator();
    Iterator thisIterator = iterator();
    while (thisIterator.hasNext()) {
      if (!Checks.areEqual(thisIterator.next(), thatIterator.next())) return false;
    }
    return true;
  }
  @Override public final int hashCode() {
    int result = 1;
    Iterator it = iterator();
    while (it.hasNext()) {
      Object element = it.next();
      // Example: ["a", null] hashes to (31 * 1 + 97) * 31 + 0 = 3968.
      result = 31 * result + (element != null ? element.hashCode() : 0);
    }
    return result;
  }
  @Override public int indexOf(Object element) {
    int index = 0;
    Iterator it = iterator();
    while (it.hasNext()) {
      if (Checks.areEqual(it.next(), element)) {
        return index;
      }
      index++;
    }
    return -1;
  }
  @Override public boolean isEmpty() {
    return getSize() == 0;
  }
  @Override public final Iterator iterator() {
    return new ReadOnlyIterator(this);
  }
  @Override public int lastIndexOf(Object element) {
    // The iterator starts after the last element and walks backward; after previous() returns a
    // match, nextIndex() is that element's index, so searching x in [x, y, x] returns 2.
    ListIterator it = listIterator(size());
    while (it.hasPrevious()) {
      if (Checks.areEqual(it.previous(), element)) {
        return it.nextIndex();
      }
    }
    return -1;
  }
  @Override public final boolean remove(Object o) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }
  @Override public final Object remove(int n) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }
  @Override public final boolean removeAll(Collection c) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }
  @Override public final boolean retainAll(Collection c) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }
  @Override public final Object set(int n, Object e) {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }
  @Override public final int size() {
    return getSize();
  }
  @Override public final List subList(int fromIndex, int toIndex) {
    return new ReadOnlySubList(this, fromIndex, toIndex);
  }
  @Override public final Object[] toArray() {
    return Checks.collectionToArray(this);
  }
  @Override public final Object[] toArray(Object[] array) {
    Checks.checkParameterNotNull(array, "array");
    return Checks.copyToArray(this, array);
  }
  @Override public final ListIterator listIterator() {
    return new ReadOnlyListIterator(this, 0);
  }
  @Override public final ListIterator listIterator(int index) {
    return new ReadOnlyListIterator(this, index);
  }
  @Override public final String toString() {
    // Mask 24 sets none of bits 2, 4 or 32, so the "[" and "]" and the formatter given here are
    // all used.
    return CollectionJoinKt.joinToString(this, ", ", "[", "]", new ElementFormatter(this), 24);
  }
  /**
   * Subclasses report their element count here; size, isEmpty, contains and both iterators all
   * rely on it.
   */
  public abstract int getSize();
}
