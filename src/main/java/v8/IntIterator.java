package v8;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks `first` to `last` without boxing. `hasNext` is a field so loops can read it directly. */
public final class IntIterator implements Iterator<Integer> {
  public boolean hasNext;
  private final int last;
  private int next;

  public IntIterator(int first, int last) {
    this.last = last;
    this.next = first;
    this.hasNext = first <= last;
  }

  @Override
  public boolean hasNext() {
    return hasNext;
  }

  @Override
  public Integer next() {
    return nextInt();
  }

  public int nextInt() {
    if (!hasNext) throw new NoSuchElementException();
    int value = next;
    // Stops at `last` without stepping past it, so `last` may be Integer.MAX_VALUE.
    if (value == last) hasNext = false;
    else next++;
    return value;
  }
}
