package photo.effect;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * A 4x5 colour matrix laid out as android.graphics.ColorMatrix: rows for R, G, B and A, each with
 * four factors and an offset in 0 to 255.
 */
public final class MatrixFilter {
  // Filters run one after another, so both kinds share the LUT filter's pool.
  public static final int workers = LutFilter.workers;
  public static final ExecutorService executor = LutFilter.executor;
  // Where the R, G, B and A rows' channels sit in an ARGB pixel.
  private static final int[] SHIFTS = {16, 8, 0, 24};

  private MatrixFilter() {}

  /**
   * Mixes the matrix result, clamped to 0 to 255, into pixels [start, end) of the ARGB buffer by
   * amount (0 to 1).
   */
  public static void applyRange(int[] pixels, List<Double> matrix, double amount, int start, int end) {
    double[] m = new double[20];
    for (int i = 0; i < 20; i++) m[i] = matrix.get(i);
    int[] channels = new int[4];
    for (int i = start; i < end; i++) {
      for (int c = 0; c < 4; c++) channels[c] = (pixels[i] >>> SHIFTS[c]) & 0xff;
      int result = 0;
      for (int row = 0; row < 4; row++) {
        int o = row * 5;
        double value = m[o] * channels[0] + m[o + 1] * channels[1] + m[o + 2] * channels[2]
          + m[o + 3] * channels[3] + m[o + 4];
        value = Math.max(0, Math.min(255, value));
        int mixed = (int) Math.round(channels[row] + (value - channels[row]) * amount);
        result |= mixed << SHIFTS[row];
      }
      pixels[i] = result;
    }
  }
}
