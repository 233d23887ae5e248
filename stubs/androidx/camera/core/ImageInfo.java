package androidx.camera.core;

/** Stand-in for CameraX's frame info: frames come upright. */
public final class ImageInfo {
  public int getRotationDegrees() { return 0; }
}
