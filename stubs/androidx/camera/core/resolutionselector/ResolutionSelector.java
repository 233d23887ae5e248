package androidx.camera.core.resolutionselector;

/** Stand-in for CameraX's resolution selector. */
public final class ResolutionSelector {
  /**
   * Both strategies are dropped, unlike CameraX, where the selector keeps and applies them.
   */
  public static final class Builder {
    public Builder setAspectRatioStrategy(AspectRatioStrategy strategy) { return this; }

    public Builder setResolutionStrategy(ResolutionStrategy strategy) { return this; }

    public ResolutionSelector build() { return new ResolutionSelector(); }
  }
}
