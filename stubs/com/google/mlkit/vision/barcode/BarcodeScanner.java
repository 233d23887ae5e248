package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.Closeable;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's barcode scanner (its decoder is native code that cannot load here): it
 * decodes QR codes from the frame's luminance with ZXing on a background thread and completes a Task.
 * Like ML Kit's auto-zoom, it suggests a zoom ratio through the options' callback when a found code
 * is narrower (the span of ZXing's result points) than {@link #ZOOM_SHARE} of the frame's width: the
 * ratio that brings it to that share, at most the largest ratio given, and only above the last ratio
 * the callback accepted.
 */
public final class BarcodeScanner implements Closeable {
  private static final float ZOOM_SHARE = 1f / 3;
  private final BarcodeScannerOptions options;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private float acceptedZoom = 1f;

  BarcodeScanner(BarcodeScannerOptions options) { this.options = options; }

  public Task<List<Barcode>> process(InputImage image) {
    return Tasks.call(worker, () -> {
      if ((options.formats & Barcode.FORMAT_QR_CODE) == 0) return Collections.<Barcode>emptyList();
      var source = new PlanarYUVLuminanceSource(image.luminance, image.rowStride, image.height,
        0, 0, image.width, image.height, false);
      try {
        Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        suggestZoom(result, image.width);
        return List.of(new Barcode(Barcode.FORMAT_QR_CODE, result.getText()));
      } catch (ReaderException none) {
        return Collections.<Barcode>emptyList();
      }
    });
  }

  private void suggestZoom(Result result, int frameWidth) {
    if (options.zoom == null) return;
    float left = Float.MAX_VALUE, right = 0;
    for (ResultPoint point : result.getResultPoints()) {
      left = Math.min(left, point.getX());
      right = Math.max(right, point.getX());
    }
    float ratio = Math.min(options.zoom.maxSupportedZoomRatio, ZOOM_SHARE * frameWidth / Math.max(1f, right - left));
    if (ratio > acceptedZoom && options.zoom.callback.setZoom(ratio)) acceptedZoom = ratio;
  }

  @Override public void close() { worker.shutdown(); }
}
