/*
 * Checks `PhotoProcessor.process` end to end under Robolectric. Each test writes small JPEGs with
 * four coloured quadrants into a temporary folder, runs the processor on them and decodes the one
 * shared output path. Two tests instead call `LutFilter.applyRange` and `MatrixFilter.applyRange`
 * directly on int arrays with exact expected pixels. Colours read back from a JPEG are compared
 * with a tolerance, and the failure tests depend on the output file being absent at the start of
 * each test.
 */
package photo.effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhotoProcessorTest {
  // Quadrant colours of the test photo: top-left, top-right, bottom-left, bottom-right.
  private static final int[] QUADRANTS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
  /**
   * Indexes into QUADRANTS, used by the orientation table to name which stored corner should
   * appear at an upright corner.
   */
  private static final int TL = 0, TR = 1, BL = 2, BR = 3;

  /**
   * JUnit gives each test a new folder, so output() never exists until that test's own processor
   * run writes it.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The LUT tests depend on the LUT image that this processor finds through the application
   * context's assets.
   */
  private final PhotoProcessor processor = new PhotoProcessor(RuntimeEnvironment.getApplication());

  /**
   * Fills the quadrants in TL, TR, BL, BR order, saves them as a quality 100 JPEG, then writes the
   * EXIF Orientation tag unless it is 1.
   */
  private File photo(int width, int height, int[] quadrants, int orientation) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    for (int q = 0; q < 4; q++) {
      paint.setColor(quadrants[q]);
      // Integer arithmetic evaluates left to right: for q = 3 on 64x32, left is 3 % 2 * 64 / 2 =
      // 32 and top is 3 / 2 * 32 / 2 = 16.
      int left = q % 2 * width / 2, top = q / 2 * height / 2;
      canvas.drawRect(left, top, left + width / 2f, top + height / 2f, paint);
    }
    File file = folder.newFile();
    try (var output = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
    }
    // Orientation 1 files get no tag at all, so the EXIF rewrite is skipped for them.
    if (orientation != 1) {
      var exif = new ExifInterface(file.getPath());
      exif.setAttribute("Orientation", String.valueOf(orientation));
      exif.saveAttributes();
    }
    return file;
  }

  private File solid(int width, int height, int colour) throws Exception {
    return photo(width, height, new int[] {colour, colour, colour, colour}, 1);
  }

  /**
   * The "out" subfolder does not exist beforehand, so the end-to-end tests pass only if the
   * processor creates it.
   */
  private File output() {
    return new File(folder.getRoot(), "out/photo.jpg");
  }

  /**
   * decodeFile returns null when nothing was written, so a test whose run wrote no output fails at
   * its first getWidth or getPixel.
   */
  private Bitmap process(File source, Double ratio, List<Map<String, Object>> filters, boolean watermark) {
    processor.process(source.getPath(), output().getPath(), ratio, filters, watermark);
    return BitmapFactory.decodeFile(output().getPath());
  }

  /**
   * Fills all five keys whose removal the failure test expects to stop a run; that test then
   * removes or replaces one key at a time.
   */
  private static Map<String, Object> filter(String id, double intensity, String mode, List<Double> matrix) {
    var payload = new HashMap<String, Object>();
    payload.put("id", id);
    payload.put("version", 1);
    payload.put("intensity", intensity);
    payload.put("renderMode", mode);
    payload.put("matrix", matrix);
    return payload;
  }

  private static List<Double> matrix(double... values) {
    var list = new ArrayList<Double>();
    for (double value : values) list.add(value);
    return list;
  }

  // Swaps red and blue.
  private static final List<Double> SWAP = matrix(
    0, 0, 1, 0, 0,
    0, 1, 0, 0, 0,
    1, 0, 0, 0, 0,
    0, 0, 0, 1, 0);

  /**
   * Changes no channel; the orientation test passes it so the photo is really decoded and
   * re-encoded, and the LUT tests pass it to fill the matrix key.
   */
  private static final List<Double> IDENTITY = matrix(
    1, 0, 0, 0, 0,
    0, 1, 0, 0, 0,
    0, 0, 1, 0, 0,
    0, 0, 0, 1, 0);

  // Within JPEG's error of the expected colour.
  private static void assertColour(int expected, int actual) {
    // Red, green and blue may each differ by up to 12, and alpha is not compared. The message
    // prints both colours in hex.
    String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
    assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= 12);
    assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) <= 12);
    assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) <= 12);
  }

  @Test
  public void copiesTheSourceAsItIsWhenNothingIsAsked() throws Exception {
    // With no ratio, no filters and no watermark the output must match the source byte for byte,
    // orientation 6 tag included, which a re-encode would not give.
    File source = photo(64, 32, QUADRANTS, 6);
    processor.process(source.getPath(), output().getPath(), null, List.of(), false);
    assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(output().toPath()));
  }

  @Test
  public void cropsTheLargestCentredRegionBeforeTurningUpright() throws Exception {
    File source = photo(200, 100, QUADRANTS, 1);
    Bitmap square = process(source, 1.0, List.of(), false);
    assertEquals(100, square.getWidth());
    assertEquals(100, square.getHeight());
    // The region is x 50 to 150, so the halves of the top row meet in the middle.
    assertColour(Color.RED, square.getPixel(10, 10));
    assertColour(Color.GREEN, square.getPixel(90, 10));

    // Turned a quarter, the stored 200x100 is upright 100x200; the upright ratio of 1/4 is taken
    // from the stored pixels as 4.
    Bitmap tall = process(photo(200, 100, QUADRANTS, 6), 0.25, List.of(), false);
    // A stored ratio of 4 keeps the stored width 200 and a stored height of 200 / 4 = 50, which
    // reads upright as 50 wide and 200 tall.
    assertEquals(50, tall.getWidth());
    assertEquals(200, tall.getHeight());
  }

  @Test
  public void turnsEveryOrientationUpright() throws Exception {
    // For each EXIF orientation, the stored quadrants that end up top-left and top-right.
    int[][] corners = {{}, {TL, TR}, {TR, TL}, {BR, BL}, {BL, BR}, {TL, BL}, {BL, TL}, {BR, TR}, {TR, BR}};
    // Row 0 of the table is empty so it can be indexed by orientation 1 to 8 directly. For 6, a
    // quarter turn clockwise moves stored bottom-left to top-left and stored top-left to
    // top-right.
    for (int orientation = 1; orientation <= 8; orientation++) {
      Bitmap upright = process(photo(64, 32, QUADRANTS, orientation), null,
        List.of(filter("basic_adjustments", 1, "matrix", IDENTITY)), false);
      // Orientations 5 to 8 swap the axes, so the stored 64x32 comes out 32 wide and 64 tall.
      boolean turned = orientation >= 5;
      assertEquals(turned ? 32 : 64, upright.getWidth());
      assertEquals(turned ? 64 : 32, upright.getHeight());
      // Points 2 pixels in from the edges stay inside one quadrant, away from the borders where
      // JPEG blends neighbouring colours.
      assertColour(QUADRANTS[corners[orientation][0]], upright.getPixel(2, 2));
      assertColour(QUADRANTS[corners[orientation][1]], upright.getPixel(upright.getWidth() - 3, 2));
    }
  }

  @Test
  public void appliesAColourMatrixByIntensityAndLogsEveryStep() throws Exception {
    // Clears earlier logs so the step checks below see only this test's two runs.
    ShadowLog.clear();
    Bitmap swapped = process(solid(32, 32, Color.rgb(200, 40, 0)), null,
      List.of(filter("cream", 1, "matrix", SWAP)), false);
    assertColour(Color.rgb(0, 40, 200), swapped.getPixel(16, 16));

    Bitmap half = process(solid(32, 32, Color.rgb(200, 40, 0)), null,
      List.of(filter("cream", 0.5, "matrix", SWAP)), false);
    // At 0.5 each channel moves half way: red 200 toward 0 gives 100, blue 0 toward 200 gives 100,
    // and green stays 40.
    assertColour(Color.rgb(100, 40, 100), half.getPixel(16, 16));

    // Expects one log entry for the filter step naming id/renderMode, and one total entry, under
    // this tag.
    var steps = ShadowLog.getLogsForTag("PhotoEditPerformance");
    assertTrue(steps.stream().anyMatch(log -> log.msg.contains("滤镜: ") && log.msg.contains("cream/matrix")));
    assertTrue(steps.stream().anyMatch(log -> log.msg.contains("总计: ")));
  }

  @Test
  public void appliesALutByIntensity() throws Exception {
    File source = solid(32, 32, Color.rgb(200, 60, 30));
    // The app's monochrome LUT is expected to map rgb(200, 60, 30) to grey 100.
    int grey = process(source, null, List.of(filter("monochrome", 1, "lut", IDENTITY)), false)
      .getPixel(16, 16);
    assertColour(Color.rgb(100, 100, 100), grey);

    int mixed = process(source, null, List.of(filter("monochrome", 0.5, "lut", IDENTITY)), false)
      .getPixel(16, 16);
    // Half intensity lands half way to that grey: (200 + 100) / 2 = 150, (60 + 100) / 2 = 80, (30
    // + 100) / 2 = 65.
    assertColour(Color.rgb(150, 80, 65), mixed);

    // An app whose LUT image is not 512x512 gets the photo back as it was.
    File apk = folder.newFile("small.apk");
    try (var zip = new ZipOutputStream(new FileOutputStream(apk))) {
      // The entry sits at the assets path under which the processor is expected to look up the
      // "monochrome" LUT, but holds a blank 64x64 PNG.
      zip.putNextEntry(new ZipEntry("assets/flutter_assets/assets/filters/monochrome.png"));
      Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
    }
    var assets = new AssetManager();
    assets.addAssetPath(apk.getPath());
    // Overriding getAssets is all it takes for this processor to read the zip instead of the
    // application's assets.
    var small = new PhotoProcessor(new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override public AssetManager getAssets() { return assets; }
    });
    small.process(source.getPath(), output().getPath(), null, List.of(filter("monochrome", 1, "lut", IDENTITY)), false);
    // The source colour comes back unchanged, so the undersized LUT was not applied.
    assertColour(Color.rgb(200, 60, 30), BitmapFactory.decodeFile(output().getPath()).getPixel(16, 16));
  }

  @Test
  public void stampsTheWatermarkInTheBottomRightCorner() throws Exception {
    // On an all-black 400x300 photo, the green channel must pass 150 somewhere in the bottom-right
    // quarter and stay under 20 in the top-left quarter.
    Bitmap marked = process(solid(400, 300, Color.BLACK), null, List.of(), true);
    assertTrue(brightest(marked, 200, 150, 400, 300) > 150);
    assertTrue(brightest(marked, 0, 0, 200, 150) < 20);
  }

  /**
   * Scans the half-open box [left, right) by [top, bottom) and returns the highest green channel,
   * which stands in for brightness.
   */
  private static int brightest(Bitmap bitmap, int left, int top, int right, int bottom) {
    int max = 0;
    for (int y = top; y < bottom; y++) {
      for (int x = left; x < right; x++) max = Math.max(max, Color.green(bitmap.getPixel(x, y)));
    }
    return max;
  }

  @Test
  public void carriesTheListedExifTagsWithOrientationOne() throws Exception {
    // Adds three tags on top of orientation 6; the test expects Make and DateTimeOriginal copied,
    // Orientation reset to 1 and Software dropped.
    File source = photo(64, 32, QUADRANTS, 6);
    var exif = new ExifInterface(source.getPath());
    exif.setAttribute("Make", "Maker");
    exif.setAttribute("DateTimeOriginal", "2026:01:02 03:04:05");
    exif.setAttribute("Software", "Editor");
    exif.saveAttributes();

    // Ratio 0.5 forces a re-encode, so the tags in the output must have been written afresh.
    process(source, 0.5, List.of(), false);
    var copied = new ExifInterface(output().getPath());
    assertEquals("Maker", copied.getAttribute("Make"));
    assertEquals("2026:01:02 03:04:05", copied.getAttribute("DateTimeOriginal"));
    assertEquals("1", copied.getAttribute("Orientation"));
    assertNull(copied.getAttribute("Software"));
  }

  @Test
  public void writesNothingForABadPayloadAnUnreadableSourceOrARatioOfZero() throws Exception {
    File source = solid(32, 32, Color.RED);
    List<Map<String, Object>> bad = new ArrayList<>();
    // First five payloads, each missing one key.
    for (String key : new String[] {"id", "version", "intensity", "renderMode", "matrix"}) {
      var payload = filter("cream", 1, "matrix", IDENTITY);
      payload.remove(key);
      bad.add(payload);
    }
    // Then seven payloads, each with one bad value: an unknown id, version 2, an intensity above 1
    // or NaN, an unknown renderMode, a matrix holding a string, and a 19-entry matrix.
    Object[][] wrong = {
      {"id", "sepia"}, {"version", 2}, {"intensity", 1.5}, {"intensity", Double.NaN},
      {"renderMode", "shader"}, {"matrix", Arrays.asList(1.0, "2")}, {"matrix", IDENTITY.subList(0, 19)}
    };
    for (Object[] entry : wrong) {
      var payload = filter("cream", 1, "matrix", IDENTITY);
      payload.put((String) entry[0], entry[1]);
      bad.add(payload);
    }
    for (var payload : bad) {
      processor.process(source.getPath(), output().getPath(), null, List.of(payload), false);
      // No bad payload may produce a file; since none does, the same path can be checked again
      // after every run.
      assertFalse(payload.toString(), output().exists());
    }

    File text = folder.newFile();
    Files.writeString(text.toPath(), "not a photo");
    // Text cannot be decoded as a photo, so even a plain crop must write nothing.
    processor.process(text.getPath(), output().getPath(), 1.0, List.of(), false);
    assertFalse(output().exists());

    // Quarter-turned, so the ratio is inverted before it is taken from the stored pixels.
    processor.process(photo(64, 32, QUADRANTS, 6).getPath(), output().getPath(), 0.0, List.of(), false);
    assertFalse(output().exists());
  }

  @Test
  public void looksColoursUpInTheLutLayout() {
    // Each LUT entry holds its own index, so the result tells which entry was read.
    int[] lut = new int[512 * 512];
    // Alpha 0xff is set on each entry, and the index fits in the low 18 bits, so it reads back
    // exactly from the RGB channels.
    for (int i = 0; i < lut.length; i++) lut[i] = 0xff000000 | i;
    int[] pixels = {0x80000000 | 200 << 16 | 60 << 8 | 100, 0xff102030};
    LutFilter.applyRange(255, 0, 1, pixels, lut);
    // Blue 100 is step 25: tile column 1, row 3. Red 200 is step 50, green 60 is step 15.
    int index = (3 * 64 + 15) * 512 + 64 + 50;
    assertEquals(0x80000000 | index, pixels[0]);
    // Only the range [0, 1) is processed, so the second pixel is untouched.
    assertEquals(0xff102030, pixels[1]);

    // Half the amount goes half way.
    int[] grey = new int[512 * 512];
    Arrays.fill(grey, 0xff646464);
    int[] pixel = {0xffc83c00};
    // With amount 128, integer division truncates toward zero: red 200 + (100 - 200) * 128 / 255 =
    // 150 (0x96), green 60 + 40 * 128 / 255 = 80 (0x50), blue 0 + 100 * 128 / 255 = 50 (0x32).
    LutFilter.applyRange(128, 0, 1, pixel, grey);
    assertEquals(0xff965032, pixel[0]);
  }

  @Test
  public void appliesTheMatrixWithOffsetsClampingAndAlpha() {
    List<Double> rows = matrix(
      2, 0, 0, 0, 10,
      0, 1, 0, 0, -100,
      0, 0, 0, 0, 77,
      0, 0, 0, 0.5, 0);
    int[] pixels = {Color.argb(200, 200, 50, 30), Color.argb(200, 200, 50, 30), 0xff102030};
    // Each call covers one pixel, so the third pixel, outside both ranges, must stay as it is.
    MatrixFilter.applyRange(pixels, rows, 1.0, 0, 1);
    MatrixFilter.applyRange(pixels, rows, 0.5, 1, 2);
    // At amount 1, red 2 * 200 + 10 = 410 clamps to 255, green 50 - 100 clamps to 0, blue is the
    // offset 77, and alpha is 0.5 * 200 = 100.
    assertEquals(Color.argb(100, 255, 0, 77), pixels[0]);
    // At amount 0.5, rounding gives red 200 + 55 * 0.5 = 227.5 to 228, green 25, blue 30 + 47 *
    // 0.5 = 53.5 to 54, and alpha 150.
    assertEquals(Color.argb(150, 228, 25, 54), pixels[1]);
    assertEquals(0xff102030, pixels[2]);
  }

  /**
   * Chains both filter kinds on one large photo: SWAP turns pure red into pure blue, then the
   * monochrome LUT greys it.
   */
  @Test
  public void filtersLargeTilesInParallelChunks() throws Exception {
    // 1000x1000 is one tile of 1,000,000 pixels: both filters split it across the workers.
    Bitmap result = process(solid(1000, 1000, Color.RED), null, List.of(
      filter("cream", 1, "matrix", SWAP),
      filter("monochrome", 1, "lut", IDENTITY)), false);
    // Blue alone has a luma of 29; every chunk, the first and the last, is filtered.
    for (int[] at : new int[][] {{0, 0}, {500, 250}, {500, 750}, {999, 999}}) {
      // Samples the first pixel, two interior points and the last pixel, so a chunk left
      // unfiltered would show up as blue.
      assertColour(Color.rgb(29, 29, 29), result.getPixel(at[0], at[1]));
    }
  }
}
