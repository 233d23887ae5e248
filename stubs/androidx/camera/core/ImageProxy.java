package androidx.camera.core;

import android.media.Image;

/** Stand-in for CameraX's analysis frame; closing it lets the next frame through. */
public final class ImageProxy implements AutoCloseable {
  private final Image image;
  private final Runnable closed;

  ImageProxy(Image image, Runnable closed) { this.image = image; this.closed = closed; }

  public Image getImage() { return image; }

  public ImageInfo getImageInfo() { return new ImageInfo(); }

  @Override public void close() { image.close(); closed.run(); }
}
