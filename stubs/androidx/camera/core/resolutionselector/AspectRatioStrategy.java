package androidx.camera.core.resolutionselector;

/** Stand-in for CameraX's aspect ratio strategy. */
public final class AspectRatioStrategy {
  public static final AspectRatioStrategy RATIO_16_9_FALLBACK_AUTO_STRATEGY = new AspectRatioStrategy();

  private AspectRatioStrategy() {}
}
