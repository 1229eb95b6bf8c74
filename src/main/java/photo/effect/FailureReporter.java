package photo.effect;

import android.util.Log;

/** Reports a value outside its allowed range as an error. The caller then returns early. */
public final class FailureReporter {
  private FailureReporter() {}

  public static void fail(String message) {
    Log.e("PhotoProcessor", message);
  }
}
