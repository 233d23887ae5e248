package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/** Stand-in for CameraX's camera info: a flash unit and zoom from 1x to 8x, reported as LiveData. */
public final class CameraInfo {
  static final float MAX_ZOOM = 8f;
  final MutableLiveData<ZoomState> zoom = new MutableLiveData<>(new ZoomState(1f, MAX_ZOOM, 0f));

  public boolean hasFlashUnit() { return true; }

  public LiveData<ZoomState> getZoomState() { return zoom; }
}
