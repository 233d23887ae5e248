package androidx.camera.core;

/** Stand-in for CameraX's bound camera (the device is not here): its control and its info. */
public final class Camera {
  private final CameraInfo info = new CameraInfo();
  private final CameraControl control = new CameraControl(info);

  public CameraControl getCameraControl() { return control; }

  public CameraInfo getCameraInfo() { return info; }
}
