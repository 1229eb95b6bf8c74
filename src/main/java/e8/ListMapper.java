package e8;

import java.util.Collection;

public final class ListMapper {
  private ListMapper() {}

  /** The size of a collection, used to size the list mapped from it; `defaultSize` otherwise. */
  public static int collectionSizeOrDefault(Iterable<?> items, int defaultSize) {
    return items instanceof Collection<?> collection ? collection.size() : defaultSize;
  }
}
