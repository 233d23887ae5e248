package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;

/** Stand-in for CameraX's preview view: an empty frame with a surface provider and metering points. */
public final class PreviewView extends FrameLayout {
  public enum ImplementationMode { PERFORMANCE, COMPATIBLE }
  public enum ScaleType { FILL_CENTER, FIT_CENTER }

  public PreviewView(Context context) { super(context); }

  /**
   * Ignored, as is the scale type; CameraX's view uses both to render.
   */
  public void setImplementationMode(ImplementationMode mode) {}

  public void setScaleType(ScaleType type) {}

  public Preview.SurfaceProvider getSurfaceProvider() { return new Preview.SurfaceProvider() {}; }

  public MeteringPointFactory getMeteringPointFactory() { return new MeteringPointFactory(getWidth(), getHeight()); }
}
