package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

/** Stand-in for ML Kit's input image: a copy of a camera frame's luminance plane. */
public final class InputImage {
  public final byte[] luminance;
  public final int width, height, rowStride;

  private InputImage(byte[] luminance, int width, int height, int rowStride) {
    this.luminance = luminance; this.width = width; this.height = height; this.rowStride = rowStride;
  }

  /**
   * The rotation is dropped here; ML Kit keeps it for detection.
   */
  public static InputImage fromMediaImage(Image image, int rotationDegrees) {
    Image.Plane plane = image.getPlanes()[0];
    ByteBuffer buffer = plane.getBuffer();
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    return new InputImage(bytes, image.getWidth(), image.getHeight(), plane.getRowStride());
  }
}
