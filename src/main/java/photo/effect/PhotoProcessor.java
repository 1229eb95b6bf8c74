/*
 * Re-encodes a photo as JPEG. It can crop to an aspect ratio, turn it upright from its EXIF
 * orientation, apply filters in order, stamp a watermark in the corner and carry selected EXIF
 * tags across. `process` checks every filter payload first and then does the image work. It crops
 * while decoding, turns the result upright, then hands one mutable bitmap to `applyFilter` for
 * each filter and to `drawWatermark`. It then encodes the JPEG and copies the metadata last.
 * `applyFilter` walks the bitmap in row tiles through a single reused buffer and sends large tiles
 * to a parallel executor. Both log their step timings through `logTiming`.
 */
package photo.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.math.MathKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

public final class PhotoProcessor {
  /**
   * Logo decoded once and shared by all instances. It is volatile so the lazy check in
   * `drawWatermark` sees a fully assigned reference without locking on every call.
   */
  public static volatile Bitmap watermarkBitmap;

  /**
   * Filter ids accepted from payloads. For LUT rendering the id also names the asset file, so the
   * LUT PNG `<id>.png` must exist for every entry.
   */
  public static final Set<String> supportedFilters = SetsKt.setOf(new String[] {
    "cold_white",
    "soft_pink",
    "cream",
    "warm_sun",
    "cyan_gray",
    "blue_tone",
    "monochrome",
    "basic_adjustments"
  });

  // EXIF tags carried over from the source image to the output JPEG.
  public static final List<String> exifTags = CollectionsKt.listOf(new String[] {
    "DateTime",
    "DateTimeOriginal",
    "Make",
    "Model",
    "FNumber",
    "ExposureTime",
    "PhotographicSensitivity",
    "FocalLength",
    "Flash",
    "WhiteBalance",
    "GPSLatitude",
    "GPSLatitudeRef",
    "GPSLongitude",
    "GPSLongitudeRef",
    "GPSAltitude",
    "GPSAltitudeRef"
  });

  private static final String PERF_TAG = "PhotoEditPerformance";

  /**
   * Used only to open packaged assets: LUT images and the watermark logo.
   */
  public final Context context;

  public PhotoProcessor(Context context) {
    this.context = context;
  }

  /**
   * Checked exceptions and runtime errors from any step reach the caller unwrapped through
   * `rethrow`. Invalid input is reported and the method returns early, so a caller can't tell that
   * case from success by return value alone.
   */
  public final void process(
    String sourcePath,
    String destinationPath,
    Double aspectRatio,
    List<Map<String, Object>> filters,
    boolean addWatermark
  ) {
    try {
      // The whole filter list is validated before any decoding. One bad entry aborts the call, and
      // nothing is written to `destinationPath`.
      ArrayList<FilterSpec> specs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(filters, 10));
      for (var payload : filters) {
        String id = payload.get("id") instanceof String value ? value : null;
        if (id == null) {
          ErrorReporter.report("Missing filter id");
          return;
        }
        if (!supportedFilters.contains(id)) {
          ErrorLog.warn("Unsupported filter: " + id);
          return;
        }
        Number version = payload.get("version") instanceof Number value ? value : null;
        if (version == null) {
          ErrorReporter.report("Missing filter version");
          return;
        }
        int filterVersion = version.intValue();
        if (filterVersion != 1) {
          ErrorLog.warn(
            "Unsupported filter version: " + filterVersion
          );
          return;
        }
        Number intensity = payload.get("intensity") instanceof Number value ? value : null;
        if (intensity == null) {
          ErrorReporter.report("Missing filter intensity");
          return;
        }
        double strength = intensity.doubleValue();
        // The negated form also rejects NaN, because every comparison with NaN is false.
        if (!(strength >= 0 && strength <= 1)) {
          FailureReporter.fail(
            "Filter intensity must be between 0 and 1"
          );
          return;
        }
        String mode = payload.get("renderMode") instanceof String value ? value : null;
        if (mode == null) {
          ErrorReporter.report("Missing filter render mode");
          return;
        }
        if (!mode.equals("lut") && !mode.equals("matrix")) {
          ErrorLog.warn("Unsupported filter render mode: " + mode);
          return;
        }
        var matrixPayload = payload.get("matrix") instanceof List<?> value ? value : null;
        if (matrixPayload == null) {
          ErrorReporter.report("Missing filter matrix");
          return;
        }
        var matrix = new ArrayList<Double>(CollectionsKt.collectionSizeOrDefault(matrixPayload, 10));
        for (var element : matrixPayload) {
          Number value = element instanceof Number number ? number : null;
          if (value == null) {
            ErrorReporter.report("Invalid filter matrix");
            return;
          }
          matrix.add(value.doubleValue());
        }
        // A 4x5 colour matrix plus offsets gives 20 values. Both render modes require it, even
        // though the LUT path never reads it.
        if (matrix.size() != 20) {
          FailureReporter.fail(
            "Filter matrix must contain 20 values"
          );
          return;
        }
        specs.add(new FilterSpec(id, strength, mode, matrix));
      }

      // With no crop, no filter and no watermark, the source bytes are copied as-is. The file is
      // not re-encoded and its EXIF is kept whole.
      if (aspectRatio == null && specs.isEmpty() && !addWatermark) {
        FilesKt.copyTo(
          new File(sourcePath), new File(destinationPath), true, ConstantsKt.DEFAULT_BUFFER_SIZE
        );
        return;
      }

      long total = SystemClock.elapsedRealtime();
      // Decoding only the bounds reads the header without allocating pixels. A width or height of
      // zero or less means the file isn't a decodable image.
      var bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(sourcePath, bounds);
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
        FailureReporter.fail("Unable to read source image bounds");
        return;
      }

      var exif = new ExifInterface(sourcePath);
      // Standard EXIF orientation values 1 to 8. Values 5 to 8 include a quarter turn, so the
      // stored pixels are transposed relative to the upright photo.
      int orientationTag = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
      // Orientations 5-8 swap width and height.
      boolean rotate90 =
        orientationTag == ExifInterface.ORIENTATION_ROTATE_90 ||
          orientationTag == ExifInterface.ORIENTATION_ROTATE_270 ||
          orientationTag == ExifInterface.ORIENTATION_TRANSPOSE ||
          orientationTag == ExifInterface.ORIENTATION_TRANSVERSE;

      Rect sourceRegion;
      if (aspectRatio == null) {
        sourceRegion = new Rect(0, 0, bounds.outWidth, bounds.outHeight);
      } else {
        // The crop is taken in stored-pixel coordinates before rotation. For a quarter-turned
        // photo, the ratio is therefore inverted so it comes out right once upright.
        double targetRatio = rotate90 ? 1 / aspectRatio : aspectRatio;
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (!(aspectRatio > 0.0)) {
          FailureReporter.fail("Crop aspect ratio must be positive");
          return;
        }
        // Largest centred region with the requested aspect ratio.
        if ((double) width / height > targetRatio) {
          // The source is wider than the target, so full height is kept and the sides are trimmed.
          // For example, 4000x3000 with ratio 1.0 gives cropWidth 3000 and left 500, so the region
          // is (500,0)-(3500,3000).
          int cropWidth = Math.min((int) (height * targetRatio), width);
          int left = (width - cropWidth) / 2;
          sourceRegion = new Rect(left, 0, cropWidth + left, height);
        } else {
          // The source is taller than the target, so full width is kept and the top and bottom are
          // trimmed. For example, 4000x3000 with ratio 16/9 gives cropHeight 2250 and top 375, so
          // the region is (0,375)-(4000,2625).
          int cropHeight = Math.min((int) ((double) width / targetRatio), height);
          int top = (height - cropHeight) / 2;
          sourceRegion = new Rect(0, top, width, cropHeight + top);
        }
      }

      // Region decoding allocates only the cropped pixels, not the full image.
      BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(sourcePath, false);
      if (decoder == null) {
        ErrorReporter.report("Unable to create JPEG region decoder");
        return;
      }
      long decodeTime = SystemClock.elapsedRealtime();
      Bitmap.Config config;
      Bitmap cropped;
      try {
        var decodeOptions = new BitmapFactory.Options();
        config = decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inMutable = true;
        // The region is decoded mutable so filters and the canvas can usually write into it
        // without a copy.
        cropped = decoder.decodeRegion(sourceRegion, decodeOptions);
        if (cropped == null) throw new IllegalStateException("Unable to decode crop region");
      } finally {
        // Runs on success and on failure, so the decoder's native resources are always released
        // once the crop exists.
        decoder.recycle();
      }
      logTiming("解码", decodeTime, cropped.getWidth() + "x" + cropped.getHeight());

      long rotateTime = SystemClock.elapsedRealtime();
      var matrix = new Matrix();
      // The switch maps the EXIF values to rotations and mirrors. 5 and 7 are transposes, built as
      // a rotation followed by a horizontal flip. Values 1, 0 or unknown leave the matrix null and
      // skip the transform.
      switch (orientationTag) {
        case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
        case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
        case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270);
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
        case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
        case ExifInterface.ORIENTATION_TRANSPOSE -> {
          matrix.setRotate(90);
          matrix.postScale(-1, 1);
        }
        case ExifInterface.ORIENTATION_TRANSVERSE -> {
          matrix.setRotate(270);
          matrix.postScale(-1, 1);
        }
        default -> matrix = null;
      }
      Bitmap orientedBitmap = matrix == null
        ? cropped
        : Bitmap.createBitmap(
        cropped,
        0,
        0,
        cropped.getWidth(),
        cropped.getHeight(),
        matrix,
        true
      );
      // `createBitmap` can return the source itself. The crop is recycled only when a separate
      // bitmap was made.
      if (orientedBitmap != cropped) cropped.recycle();
      logTiming("方向校正", rotateTime, null);
      // `setPixels` and `Canvas` need a mutable bitmap, so an immutable oriented bitmap is copied.
      // The copy is skipped when nothing will draw into it. Each branch recycles whichever bitmap
      // would otherwise be leaked if the next step throws.
      if (!orientedBitmap.isMutable() && !(specs.isEmpty() && !addWatermark)) {
        Bitmap mutableBitmap;
        try {
          mutableBitmap = orientedBitmap.copy(config, true);
          if (mutableBitmap == null)
            throw new IllegalStateException("Unable to create mutable bitmap for photo effects");
        } catch (Throwable error) {
          orientedBitmap.recycle();
          throw error;
        }
        try {
          orientedBitmap.recycle();
          logTiming("可写位图转换", rotateTime, null);
        } catch (Throwable error) {
          mutableBitmap.recycle();
          throw error;
        }
        orientedBitmap = mutableBitmap;
      }
      try {
        for (var spec : specs) {
          long filterTime = SystemClock.elapsedRealtime();
          Bitmap filtered;
          try {
            // Errors are rewrapped with the filter id and mode, and the original is kept as the
            // cause. With several filters, this shows which one failed.
            filtered = applyFilter(orientedBitmap, spec);
          } catch (Throwable error) {
            String message = error.getMessage();
            if (message == null) message = error.getClass().getSimpleName();
            throw new IllegalStateException(
              "Filter " + spec.id + "/" + spec.renderMode + " failed: " + message,
              error
            );
          }
          // `applyFilter` usually returns the same bitmap it was given. The old one is recycled
          // only when a different object comes back, so the live bitmap is never freed.
          if (filtered != orientedBitmap) orientedBitmap.recycle();
          String detail =
            spec.id +
              "/" +
              spec.renderMode +
              (spec.renderMode.equals("lut")
                ? "/" + LutFilter.workers + " workers"
                : "");
          logTiming("滤镜", filterTime, detail);
          orientedBitmap = filtered;
        }
        if (addWatermark) {
          var watermarkTime = SystemClock.elapsedRealtime();
          drawWatermark(orientedBitmap);
          logTiming("水印", watermarkTime, null);
        }
        File outputFile = new File(destinationPath);
        File outputDirectory = outputFile.getParentFile();
        // Missing parent directories are created before the stream is opened. The result of
        // `mkdirs` isn't checked, so a failure shows up as an exception from `FileOutputStream`.
        if (outputDirectory != null) outputDirectory.mkdirs();
        long encodeTime = SystemClock.elapsedRealtime();
        // Quality is fixed at 95. `compress` returning false becomes an exception, and
        // try-with-resources closes the stream in both cases.
        try (var output = new FileOutputStream(destinationPath)) {
          if (!orientedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)) {
            throw new IllegalStateException("Unable to encode output JPEG");
          }
        }
        logTiming("JPEG 编码", encodeTime, null);
      } catch (Throwable error) {
        orientedBitmap.recycle();
        throw error;
      }
      orientedBitmap.recycle();

      long exifTime = SystemClock.elapsedRealtime();
      // The tags are written after the JPEG exists, because `compress` writes pixels only. Values
      // come from the editor opened on the source before decoding.
      var outputExif = new ExifInterface(destinationPath);
      for (var tag : exifTags) {
        var value = exif.getAttribute(tag);
        if (value != null) outputExif.setAttribute(tag, value);
      }
      // The pixels are already upright, so orientation is reset to normal. Otherwise viewers would
      // rotate the image a second time.
      outputExif.setAttribute("Orientation", "1");
      outputExif.saveAttributes();
      logTiming("EXIF", exifTime, null);
      logTiming("总计", total, null);
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  /**
   * Filters the bitmap in place and returns it. An intensity of zero or less, or a LUT image that
   * is not 512x512, returns it untouched.
   * The LUT is loaded once per call, and each tile is read into `tileBuffer`, changed and written
   * back.
   */
  public final Bitmap applyFilter(Bitmap sourceBitmap, FilterSpec spec) {
    try {
      double strength = spec.intensity;
      if (strength <= 0) return sourceBitmap;
      int[] lutPixels = null;
      if (spec.renderMode.equals("lut")) {
        // The asset path is built from the filter id, so a LUT filter's id must match its asset
        // file name.
        String assetPath = "flutter_assets/assets/filters/" + spec.id + ".png";
        Bitmap lutBitmap;
        try (var input = context.getAssets().open(assetPath)) {
          var options = new BitmapFactory.Options();
          options.inPreferredConfig = Bitmap.Config.ARGB_8888;
          options.inMutable = true;
          // `inScaled` false stops density scaling, so the LUT decodes at its stored 512x512 size,
          // which is required just below.
          options.inScaled = false;
          lutBitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (lutBitmap == null) throw new IllegalStateException("Unable to decode LUT: " + spec.id);
        if (lutBitmap.getWidth() != 512 || lutBitmap.getHeight() != 512) {
          ErrorLog.warn("Invalid LUT dimensions: " + spec.id);
          lutBitmap.recycle();
          return sourceBitmap;
        }
        try {
          // The LUT is copied into an int array so the bitmap can be recycled at once. From here
          // the filter reads only the plain array.
          lutPixels = new int[lutBitmap.getWidth() * lutBitmap.getHeight()];
          lutBitmap.getPixels(
            lutPixels,
            0,
            lutBitmap.getWidth(),
            0,
            0,
            lutBitmap.getWidth(),
            lutBitmap.getHeight()
          );
        } finally {
          lutBitmap.recycle();
        }
      }

      // Each tile holds about 2,097,152 pixels, and at least one row. For width 4000 that is 524
      // rows and a buffer of 2,096,000 ints. For a 3000-pixel-tall image, that means five 524-row
      // tiles and a last tile of 380 rows.
      int maxTileRows = RangesKt.coerceIn((2 * 1024 * 1024) / sourceBitmap.getWidth(), 1, sourceBitmap.getHeight());
      int bufferSize = sourceBitmap.getWidth() * maxTileRows;
      int[] tileBuffer = new int[bufferSize];
      for (int top = 0; top < sourceBitmap.getHeight(); ) {
        // Only the last tile can be shorter than the others. The buffer keeps its full size, and
        // only the first `pixelCount` entries are used.
        int tileRows = Math.min(maxTileRows, sourceBitmap.getHeight() - top);
        int pixelCount = sourceBitmap.getWidth() * tileRows;
        sourceBitmap.getPixels(
          tileBuffer,
          0,
          sourceBitmap.getWidth(),
          0,
          top,
          sourceBitmap.getWidth(),
          tileRows
        );
        if (lutPixels != null) {
          int workers = LutFilter.workers;
          // 512 × 512 = 262144 entries. This check runs inside the tile loop, before the LUT array
          // is passed to the workers.
          if (lutPixels.length != 262144) {
            FailureReporter.fail("LUT must be 512x512");
            return null;
          }
          if (pixelCount < 0 || pixelCount > bufferSize) {
            FailureReporter.fail("Pixel count must fit the buffer");
            return null;
          }
          // The intensity is turned into a 0 to 255 blend amount. For example, 0.5 gives 127.5
          // before rounding.
          int amount = MathKt.roundToInt(RangesKt.coerceIn(strength, 0.0, 1.0) * 255);
          if (amount != 0 && pixelCount != 0) {
            int threads = RangesKt.coerceIn(workers, 1, 4);
            // Large tiles are split into chunks processed in parallel.
            if (threads != 1 && pixelCount >= 1000000) {
              // The chunk size is rounded up so every pixel is covered. For example, 2,096,000
              // pixels over 4 threads gives chunks of 524,000, so the ranges are [0,524000),
              // [524000,1048000) and so on.
              int chunk = (pixelCount + threads - 1) / threads;
              IntProgression range = RangesKt.until(0, threads);
              ArrayList<Future<?>> futures = new ArrayList<>();
              IntIterator indices = range.iterator();
              while (indices.hasNext()) {
                int start = indices.nextInt() * chunk;
                // A chunk starting past the end would have nothing to do, so no task is submitted
                // for it.
                if (start < pixelCount) {
                  int end = Math.min(start + chunk, pixelCount);
                  int[] lut = lutPixels;
                  Runnable task = () -> LutFilter.applyRange(amount, start, end, tileBuffer, lut);
                  futures.add(LutFilter.executor.submit(task));
                }
              }
              try {
                // Waits for every chunk before the buffer is written back. Writing back earlier
                // would copy half-filtered pixels into the bitmap.
                for (Future<?> pending : futures) pending.get();
              } catch (ExecutionException error) {
                Throwable cause = error.getCause();
                // The worker's own exception is rethrown instead of the `ExecutionException`
                // wrapper, so the message added by `process` names the real failure.
                throw cause != null ? cause : error;
              } catch (InterruptedException error) {
                // The interrupt flag is restored before rethrowing, so code further up the thread
                // can still see the interruption.
                Thread.currentThread().interrupt();
                throw error;
              }
            } else {
              // Small tiles, or a single worker, run on the calling thread and avoid the cost of
              // handing off work.
              LutFilter.applyRange(amount, 0, pixelCount, tileBuffer, lutPixels);
            }
          }
        } else {
          int workers = MatrixFilter.workers;
          ArrayList<Double> values = spec.matrix;
          if (values.size() != 20) {
            FailureReporter.fail("Color matrix must contain 20 values");
            return null;
          }
          if (pixelCount < 0 || pixelCount > bufferSize) {
            FailureReporter.fail("Pixel count must fit the buffer");
            return null;
          }
          // Unlike the LUT path, the matrix path keeps the intensity as a fraction from 0 to 1 and
          // doesn't turn it into an integer.
          double amount = RangesKt.coerceIn(strength, 0.0, 1.0);
          if (!(amount <= 0.0) && pixelCount != 0) {
            int threads = RangesKt.coerceIn(workers, 1, 4);
            // Large tiles are split into chunks processed in parallel.
            if (threads != 1 && pixelCount >= 1000000) {
              int chunk = (pixelCount + threads - 1) / threads;
              IntProgression range = RangesKt.until(0, threads);
              ArrayList<Future<?>> futures = new ArrayList<>();
              IntIterator indices = range.iterator();
              while (indices.hasNext()) {
                int start = indices.nextInt() * chunk;
                if (start < pixelCount) {
                  int end = Math.min(start + chunk, pixelCount);
                  futures.add(MatrixFilter.executor.submit(() -> {
                    MatrixFilter.applyRange(tileBuffer, values, amount, start, end);
                  }));
                }
              }
              try {
                for (Future<?> pending : futures) pending.get();
              } catch (ExecutionException error) {
                Throwable cause = error.getCause();
                throw cause != null ? cause : error;
              } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw error;
              }
            } else {
              MatrixFilter.applyRange(tileBuffer, values, amount, 0, pixelCount);
            }
          }
        }
        // The same region is written back. Tiles don't overlap, so each pixel is filtered exactly
        // once.
        sourceBitmap.setPixels(
          tileBuffer,
          0,
          sourceBitmap.getWidth(),
          0,
          top,
          sourceBitmap.getWidth(),
          tileRows
        );
        top += tileRows;
      }
      return sourceBitmap;
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  /**
   * Draws, in the bottom-right corner, a logo, a thin divider and two lines of text. Every size
   * scales with the shorter side of the image. For a 3000-pixel short side, the margin is 96, the
   * mark height 264, the logo 190.08 and the gap 42.24.
   */
  public final void drawWatermark(Bitmap bitmap) throws IOException {
    Canvas canvas = new Canvas(bitmap);
    float shortSide = Math.min(
      bitmap.getWidth(),
      bitmap.getHeight()
    );
    float margin = shortSide * 0.032f;
    float markSize = shortSide * 0.088f;
    float logoSize = markSize * 0.72f;
    float gap = markSize * 0.16f;
    // The divider is at least 1 pixel wide, so it stays visible on small images.
    float dividerWidth = Math.max(1, markSize * 0.012f);
    var zh =
      new Paint(Paint.ANTI_ALIAS_FLAG);
    zh.setColor(Color.argb(242, 255, 255, 255));
    zh.setTextSize(markSize * 0.30f);
    zh.setTypeface(
      Typeface.create(
        Typeface.DEFAULT,
        Typeface.BOLD
      )
    );
    zh.setShadowLayer(
      markSize * 0.045f,
      0,
      markSize * 0.018f,
      Color.argb(150, 0, 0, 0)
    );
    var en =
      new Paint(Paint.ANTI_ALIAS_FLAG);
    en.setColor(Color.argb(205, 255, 255, 255));
    en.setTextSize(markSize * 0.135f);
    en.setTypeface(
      Typeface.create(
        "sans-serif-medium",
        Typeface.NORMAL
      )
    );
    en.setShadowLayer(
      markSize * 0.04f,
      0,
      markSize * 0.014f,
      Color.argb(140, 0, 0, 0)
    );
    // The text column is as wide as the wider of the two lines, so both lines share one left edge.
    float textWidth = Math.max(
      zh.measureText("卡洛相机"),
      en.measureText("KALOS CAMERA")
    );
    // The group is, from left to right: logo, gap, divider, gap, text. It is placed so its right
    // edge sits one margin from the image's right edge.
    float groupWidth =
      gap * 2 + logoSize + dividerWidth + textWidth;
    float left =
      bitmap.getWidth() - margin - groupWidth;
    float top =
      bitmap.getHeight() - margin - markSize;
    Bitmap logo = watermarkBitmap;
    if (logo == null) {
      // Double-checked loading: the second read inside the lock stops a thread that waited from
      // decoding the asset again.
      synchronized (this) {
        logo = watermarkBitmap;
        if (logo == null) {
          String assetPath =
            "flutter_assets/assets/watermark/kalos_mark.png";
          try (
            InputStream input = context
              .getAssets()
              .open(assetPath)
          ) {
            logo =
              BitmapFactory.decodeStream(
                input
              );
          }
          watermarkBitmap = logo;
        }
      }
    }
    float logoTop =
      top + (markSize - logoSize) / 2;
    RectF logoRect =
      new RectF(
        left,
        logoTop,
        left + logoSize,
        logoTop + logoSize
      );
    var logoPaint =
      new Paint(
        Paint.ANTI_ALIAS_FLAG |
          Paint.FILTER_BITMAP_FLAG
      );
    // The first pass paints the logo's shape in translucent black, shifted slightly down, as a
    // drop shadow. `SRC_IN` keeps the logo's alpha and replaces its colours.
    logoPaint.setAlpha(145);
    logoPaint.setColorFilter(
      new PorterDuffColorFilter(
        Color.BLACK,
        PorterDuff.Mode.SRC_IN
      )
    );
    canvas.drawBitmap(
      logo,
      null,
      new RectF(
        logoRect.left,
        logoRect.top +
          markSize *
            0.022f,
        logoRect.right,
        logoRect.bottom +
          markSize *
            0.022f
      ),
      logoPaint
    );
    var logoFillPaint =
      new Paint(
        Paint.ANTI_ALIAS_FLAG |
          Paint.FILTER_BITMAP_FLAG
      );
    // The second pass draws the logo in near-white at its true position, on top of the shadow.
    logoFillPaint.setColorFilter(
      new PorterDuffColorFilter(
        Color.argb(235, 255, 255, 255),
        PorterDuff.Mode.SRC_IN
      )
    );
    canvas.drawBitmap(
      logo,
      null,
      logoRect,
      logoFillPaint
    );
    float dividerLeft =
      logoRect.right + gap;
    RectF divider =
      new RectF(
        dividerLeft,
        top + markSize * 0.18f,
        dividerLeft + dividerWidth,
        top + markSize * 0.82f
      );
    var dividerPaint =
      new Paint(
        Paint.ANTI_ALIAS_FLAG
      );
    dividerPaint.setColor(
      Color.argb(155, 255, 255, 255)
    );
    canvas.drawRoundRect(
      divider,
      dividerWidth / 2,
      dividerWidth / 2,
      dividerPaint
    );
    float textLeft =
      divider.right + gap;
    // `ascent` is negative, so subtracting the average of ascent and descent centres each text
    // line on its target height, at 47% and 73% of the mark height.
    float zhBaseline =
      top +
        markSize *
          0.47f -
        (zh.ascent() + zh.descent()) /
          2;
    float enBaseline =
      top +
        markSize *
          0.73f -
        (en.ascent() + en.descent()) /
          2;
    canvas.drawText(
      "卡洛相机",
      textLeft,
      zhBaseline,
      zh
    );
    canvas.drawText(
      "KALOS CAMERA",
      textLeft,
      enBaseline,
      en
    );
  }

  /**
   * Logs the milliseconds elapsed since `startTime` on the same monotonic clock. `detail` is added
   * after a bar separator only when it is not null.
   */
  public static void logTiming(
    String step,
    long startTime,
    String detail
  ) {
    String suffix =
      detail == null
        ? ""
        : " | " + detail;
    Log.i(
      PERF_TAG,
      "[拍照性能][原生] " +
        step +
        ": " +
        (SystemClock.elapsedRealtime() -
          startTime) +
        "ms" +
        suffix
    );
  }

  // Rethrows any throwable without declaring checked exceptions.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Generics are erased, so the cast does nothing at run time and the original throwable
    // propagates. The return type lets callers write `throw rethrow(e)`, so the compiler treats
    // that path as ending.
    throw (T) thrown;
  }
}
