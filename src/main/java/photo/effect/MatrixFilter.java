package photo.effect;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A 4x5 colour matrix laid out as android.graphics.ColorMatrix: rows for R, G, B and A, each with
 * four factors and an offset in 0 to 255.
 */
public final class MatrixFilter {
  public static final int workers = Runtime.getRuntime().availableProcessors();
  public static final ExecutorService executor = Executors.newFixedThreadPool(workers);

  private MatrixFilter() {}

  /**
   * Mixes the matrix result, clamped to 0 to 255, into pixels [start, end) of the ARGB buffer by
   * amount (0 to 1).
   */
  public static void applyRange(int[] pixels, List<Double> matrix, double amount, int start, int end) {
    double[] m = new double[20];
    for (int i = 0; i < 20; i++) m[i] = matrix.get(i);
    for (int i = start; i < end; i++) {
      int pixel = pixels[i];
      int[] channels = {(pixel >> 16) & 0xff, (pixel >> 8) & 0xff, pixel & 0xff, pixel >>> 24};
      int result = 0;
      for (int row = 0; row < 4; row++) {
        int o = row * 5;
        double value = m[o] * channels[0] + m[o + 1] * channels[1] + m[o + 2] * channels[2]
          + m[o + 3] * channels[3] + m[o + 4];
        value = Math.max(0, Math.min(255, value));
        int mixed = (int) Math.round(channels[row] + (value - channels[row]) * amount);
        // Rows R, G, B, A go to bits 16, 8, 0 and 24.
        result |= mixed << (row == 3 ? 24 : 16 - row * 8);
      }
      pixels[i] = result;
    }
  }
}
