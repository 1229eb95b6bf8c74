/*
 * Holds one checked filter payload as four public final fields, which the constructor stores
 * exactly as passed, without copying the matrix list or checking any value.
 */
package photo.effect;

import java.util.ArrayList;

/** One filter payload after `PhotoProcessor.process` has checked it. */
public final class FilterSpec {
  public final String id;
  public final double intensity;
  public final String renderMode;
  public final ArrayList<Double> matrix;

  public FilterSpec(String id, double intensity, String renderMode, ArrayList<Double> matrix) {
    this.id = id;
    this.intensity = intensity;
    this.renderMode = renderMode;
    this.matrix = matrix;
  }
}
