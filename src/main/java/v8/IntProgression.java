package v8;

/** The ints from `first` to `last`, both included, in steps of 1. */
public final class IntProgression implements Iterable<Integer> {
  public final int first;
  public final int last;

  public IntProgression(int first, int last) {
    this.first = first;
    this.last = last;
  }

  @Override
  public IntIterator iterator() {
    return new IntIterator(first, last);
  }
}
