package androidx.camera.core;

/** Stand-in for CameraX's metering point, in coordinates from 0 to 1 across the preview. */
public final class MeteringPoint {
  public final float x, y;

  public MeteringPoint(float x, float y) { this.x = x; this.y = y; }
}
