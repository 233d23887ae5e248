package androidx.camera.core;

/**
 * Stand-in for CameraX's camera control: it takes zoom, torch and focus requests, keeps them where a
 * run can read them, and reports zoom changes through the camera info's LiveData.
 */
public final class CameraControl {
  private final CameraInfo info;
  public volatile boolean torch;
  public volatile FocusMeteringAction focus;

  CameraControl(CameraInfo info) { this.info = info; }

  public void setLinearZoom(float linear) {
    linear = Math.max(0f, Math.min(1f, linear));
    info.zoom.postValue(new ZoomState(1f + linear * (CameraInfo.MAX_ZOOM - 1f), CameraInfo.MAX_ZOOM, linear));
  }

  public void setZoomRatio(float ratio) {
    ratio = Math.max(1f, Math.min(CameraInfo.MAX_ZOOM, ratio));
    info.zoom.postValue(new ZoomState(ratio, CameraInfo.MAX_ZOOM, (ratio - 1f) / (CameraInfo.MAX_ZOOM - 1f)));
  }

  public void enableTorch(boolean on) { torch = on; }

  public void startFocusAndMetering(FocusMeteringAction action) { focus = action; }
}
