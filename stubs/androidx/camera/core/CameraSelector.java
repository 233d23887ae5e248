package androidx.camera.core;

/** Stand-in for CameraX's camera selector: the rear camera. */
public final class CameraSelector {
  public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

  private CameraSelector() {}
}
