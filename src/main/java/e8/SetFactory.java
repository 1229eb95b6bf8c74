package e8;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetFactory {
  private SetFactory() {}

  /** A set of the items, in their given order. */
  public static <T> Set<T> setOf(T[] items) {
    return new LinkedHashSet<>(Arrays.asList(items));
  }
}
