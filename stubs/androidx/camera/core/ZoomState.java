/*
 * A class lacking getMinZoomRatio, unlike CameraX, whose ZoomState is an interface that has it.
 */
package androidx.camera.core;

/** Stand-in for CameraX's zoom state. */
public final class ZoomState {
  private final float ratio, max, linear;

  ZoomState(float ratio, float max, float linear) { this.ratio = ratio; this.max = max; this.linear = linear; }

  public float getZoomRatio() { return ratio; }

  public float getMaxZoomRatio() { return max; }

  public float getLinearZoom() { return linear; }
}
