package androidx.camera.core;

/** Stand-in for CameraX's use case: bound or not to the camera. */
public abstract class UseCase {
  volatile boolean bound;

  /** Marks this use case bound to the camera, or unbound; called by the camera provider. */
  public void bind(boolean bound) { this.bound = bound; }
}
