package photo.effect;

import android.util.Log;

/** Reports a missing or unusable value as an error. The caller then returns early. */
public final class ErrorReporter {
  private ErrorReporter() {}

  public static void report(String message) {
    Log.e("PhotoProcessor", message);
  }
}
