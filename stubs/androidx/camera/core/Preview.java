package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

/** Stand-in for CameraX's preview use case: it takes the view's surface provider. */
public final class Preview extends UseCase {
  public interface SurfaceProvider {}

  public void setSurfaceProvider(SurfaceProvider surface) {}

  public static final class Builder {
    public Builder setResolutionSelector(ResolutionSelector selector) { return this; }

    public Preview build() { return new Preview(); }
  }
}
