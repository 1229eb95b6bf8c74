package photo.effect;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Colour lookup through a 512x512 LUT with 64 steps a channel: blue picks one of the 8x8 tiles of
 * 64x64, row by row, and red and green are x and y inside that tile.
 */
public final class LutFilter {
  public static final int workers = Runtime.getRuntime().availableProcessors();
  public static final ExecutorService executor = Executors.newFixedThreadPool(workers);

  private LutFilter() {}

  /**
   * Mixes the LUT colour into pixels [start, end) of the ARGB buffer by amount/255 (0 to 255).
   * Alpha stays.
   */
  public static void applyRange(int amount, int start, int end, int[] pixels, int[] lut) {
    for (int i = start; i < end; i++) {
      int pixel = pixels[i];
      int red = (pixel >> 16) & 0xff;
      int green = (pixel >> 8) & 0xff;
      int blue = pixel & 0xff;
      int tile = blue >> 2;
      int x = (tile % 8) * 64 + (red >> 2);
      int y = (tile / 8) * 64 + (green >> 2);
      int mapped = lut[y * 512 + x];
      pixels[i] = (pixel & 0xff000000)
        | mix(red, (mapped >> 16) & 0xff, amount) << 16
        | mix(green, (mapped >> 8) & 0xff, amount) << 8
        | mix(blue, mapped & 0xff, amount);
    }
  }

  private static int mix(int from, int to, int amount) {
    return from + (to - from) * amount / 255;
  }
}
