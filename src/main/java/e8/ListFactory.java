package e8;

import java.util.List;

public final class ListFactory {
  private ListFactory() {}

  /** A read-only list of the items, in their given order. */
  public static <T> List<T> listOf(T[] items) {
    return List.of(items);
  }
}
