package androidx.camera.core;

/** Stand-in for CameraX's metering point factory: maps a point in a view of the given size. */
public final class MeteringPointFactory {
  private final float width, height;

  public MeteringPointFactory(float width, float height) { this.width = width; this.height = height; }

  public MeteringPoint createPoint(float x, float y) {
    return new MeteringPoint(width > 0 ? x / width : 0.5f, height > 0 ? y / height : 0.5f);
  }
}
