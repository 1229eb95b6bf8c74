package j2;

import android.media.ExifInterface;

import java.io.IOException;

/** Reads and writes the EXIF tags of a JPEG file through the platform's `ExifInterface`. */
public final class ExifEditor {
  private final ExifInterface exif;

  public ExifEditor(String path) throws IOException {
    exif = new ExifInterface(path);
  }

  public int getInt(int defaultValue, String tag) {
    return exif.getAttributeInt(tag, defaultValue);
  }

  // Null when the tag is absent.
  public String getTag(String tag) {
    return exif.getAttribute(tag);
  }

  public void setTag(String tag, String value) {
    exif.setAttribute(tag, value);
  }

  // Writes the tags set so far back into the file.
  public void save() throws IOException {
    exif.saveAttributes();
  }
}
