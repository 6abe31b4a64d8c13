/* An integer progression from first to last (inclusive) by step; EMPTY holds no values. */
package util.ranges;

public final class IntRange {
  public static final IntRange EMPTY = new IntRange(1, 0, 1);
  public final int first;
  public final int last;
  public final int step;
  public IntRange(int first, int last, int step) {
    this.first = first;
    this.last = last;
    this.step = step;
  }
}
