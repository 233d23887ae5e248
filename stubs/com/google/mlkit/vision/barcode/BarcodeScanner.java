package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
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
 */
public final class BarcodeScanner implements Closeable {
  private final BarcodeScannerOptions options;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  BarcodeScanner(BarcodeScannerOptions options) { this.options = options; }

  public Task<List<Barcode>> process(InputImage image) {
    return Tasks.call(worker, () -> {
      if ((options.formats & Barcode.FORMAT_QR_CODE) == 0) return Collections.<Barcode>emptyList();
      var source = new PlanarYUVLuminanceSource(image.luminance, image.rowStride, image.height,
        0, 0, image.width, image.height, false);
      try {
        Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        return List.of(new Barcode(Barcode.FORMAT_QR_CODE, result.getText()));
      } catch (ReaderException none) {
        return Collections.<Barcode>emptyList();
      }
    });
  }

  @Override public void close() { worker.shutdown(); }
}
