package n;

public final class RoundingUtils {
  private RoundingUtils() {}

  // Halves round up, so 127.5 gives 128.
  public static int roundToInt(double value) {
    return (int) Math.round(value);
  }
}
