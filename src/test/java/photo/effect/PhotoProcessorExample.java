/*
 * Runs `PhotoProcessor.process` once on an app context that Robolectric supplies, taking every
 * argument from JVM system properties: source and destination paths, an optional ratio, a JSON
 * array of filter payloads and a watermark flag.
 */
package photo.effect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs `process` by hand, as an app's native side calls it, with Robolectric as the Android host.
 * The normal test run skips it; see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoProcessorExample {
  @Test
  public void run() throws Exception {
    // An absent ratio stays null instead of reaching Double.valueOf.
    String ratio = System.getProperty("ratio");
    var filters = new ArrayList<Map<String, Object>>();
    // A missing "filters" property parses as an empty array; each object in it becomes one payload
    // map with the same keys.
    JSONArray payloads = new JSONArray(System.getProperty("filters", "[]"));
    for (int i = 0; i < payloads.length(); i++) {
      JSONObject object = payloads.getJSONObject(i);
      var payload = new HashMap<String, Object>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object value = object.get(key);
        // JSON arrays such as a matrix become Lists, so a payload has the same shape as the maps
        // the unit tests build.
        if (value instanceof JSONArray array) {
          List<Object> items = new ArrayList<>();
          for (int j = 0; j < array.length(); j++) items.add(array.get(j));
          value = items;
        }
        payload.put(key, value);
      }
      filters.add(payload);
    }
    // Boolean.getBoolean is true only when the "watermark" property equals "true", ignoring case.
    new PhotoProcessor(RuntimeEnvironment.getApplication()).process(
      System.getProperty("source"),
      System.getProperty("destination"),
      ratio == null ? null : Double.valueOf(ratio),
      filters,
      Boolean.getBoolean("watermark")
    );
  }
}
