package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for CameraX's image analysis (the camera is a device): while bound, it hands the analyzer
 * a luminance frame of {@link #scene} every 100 ms, one open frame at a time (keep only latest).
 */
public final class ImageAnalysis extends UseCase {
  public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
  /** What the rear camera sees; a run sets it. */
  public static volatile Bitmap scene;

  public interface Analyzer { void analyze(ImageProxy image); }

  private ScheduledExecutorService clock;
  private boolean open;

  public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
    clearAnalyzer();
    clock = Executors.newSingleThreadScheduledExecutor();
    clock.scheduleWithFixedDelay(() -> deliver(executor, analyzer), 0, 100, TimeUnit.MILLISECONDS);
  }

  public synchronized void clearAnalyzer() {
    if (clock != null) clock.shutdownNow();
    clock = null;
  }

  private void deliver(Executor executor, Analyzer analyzer) {
    Bitmap seen = scene;
    synchronized (this) {
      if (!bound || open || seen == null) return;
      open = true;
    }
    var frame = new ImageProxy(new LuminanceImage(seen), () -> { synchronized (this) { open = false; } });
    try { executor.execute(() -> analyzer.analyze(frame)); }
    catch (RuntimeException stopped) { frame.close(); }
  }

  public static final class Builder {
    /**
     * The selector is ignored, and frames are always the scene bitmap's size.
     */
    public Builder setResolutionSelector(ResolutionSelector selector) { return this; }

    /**
     * The strategy is ignored: deliver drops each tick while a frame is open, whatever is asked.
     */
    public Builder setBackpressureStrategy(int strategy) { return this; }

    public ImageAnalysis build() { return new ImageAnalysis(); }
  }

  /** One Y8 plane: the luminance of the scene. */
  private static final class LuminanceImage extends Image {
    private final int width, height;
    private final ByteBuffer luminance;

    LuminanceImage(Bitmap scene) {
      width = scene.getWidth();
      height = scene.getHeight();
      var pixels = new int[width * height];
      scene.getPixels(pixels, 0, width, 0, 0, width, height);
      var bytes = new byte[pixels.length];
      for (int i = 0; i < pixels.length; i++) {
        int p = pixels[i];
        bytes[i] = (byte) ((299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000);
      }
      luminance = ByteBuffer.wrap(bytes);
    }

    /**
     * Y8 with one plane here, where CameraX's analysis output defaults to YUV_420_888 with three
     * planes.
     */
    @Override public int getFormat() { return ImageFormat.Y8; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    /**
     * Every frame has timestamp 0, where a camera frame carries its capture time.
     */
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public void close() {}

    @Override public Plane[] getPlanes() {
      return new Plane[] { new Plane() {
        @Override public int getRowStride() { return width; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return luminance.duplicate(); }
      } };
    }
  }
}
