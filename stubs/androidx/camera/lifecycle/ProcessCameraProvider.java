package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/** Stand-in for CameraX's camera provider (the camera is a device): binds use cases to one camera. */
public final class ProcessCameraProvider {
  private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
  private final List<UseCase> bound = new ArrayList<>();

  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    return new ListenableFuture<>() {
      @Override public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
      @Override public boolean cancel(boolean interrupt) { return false; }
      @Override public boolean isCancelled() { return false; }
      @Override public boolean isDone() { return true; }
      @Override public ProcessCameraProvider get() { return INSTANCE; }
      @Override public ProcessCameraProvider get(long timeout, TimeUnit unit) { return INSTANCE; }
    };
  }

  /**
   * Owner and selector are ignored and the use cases are bound at once, where CameraX makes them
   * active with the owner's lifecycle.
   */
  public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... cases) {
    for (var useCase : cases) { useCase.bind(true); bound.add(useCase); }
    return new Camera();
  }

  public synchronized void unbindAll() {
    for (var useCase : bound) useCase.bind(false);
    bound.clear();
  }
}
