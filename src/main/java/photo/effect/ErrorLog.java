package photo.effect;

import android.util.Log;

/** Reports input that `PhotoProcessor` rejects, as a warning. The caller then returns early. */
public final class ErrorLog {
  private ErrorLog() {}

  public static void warn(String message) {
    Log.w("PhotoProcessor", message);
  }
}
