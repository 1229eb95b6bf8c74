package o9;

import v8.IntProgression;

public final class MathUtils {
  private MathUtils() {}

  public static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  // Into 0 to 1.
  public static double clampUnit(double value) {
    return Math.max(0.0, Math.min(1.0, value));
  }

  // From `start` to `end - 1`; empty when `end <= start`.
  public static IntProgression until(int start, int end) {
    return new IntProgression(start, end - 1);
  }
}
