package androidx.camera.core.resolutionselector;

import android.util.Size;

/** Stand-in for CameraX's resolution strategy: a bound size and a fallback rule. */
public final class ResolutionStrategy {
  public ResolutionStrategy(Size bound, int fallbackRule) {}
}
