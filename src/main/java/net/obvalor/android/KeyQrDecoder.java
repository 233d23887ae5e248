package net.obvalor.android;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.List;

/**
 * Reads key-transfer QR codes. A key-transfer code is a QR code whose text begins with
 * {@link #PREFIX}, which the desktop side puts first; its whole text is handed on.
 */
final class KeyQrDecoder {
  static final String PREFIX = "playeraudio-key-transfer:";

  private KeyQrDecoder() {}

  static BarcodeScanner create(ZoomSuggestionOptions zoom) {
    return BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
      .setBarcodeFormats(Barcode.FORMAT_QR_CODE).setZoomSuggestionOptions(zoom).build());
  }

  /** The text of the first key-transfer QR code among these, else null. */
  static String keyTransfer(List<Barcode> codes) {
    for (Barcode code : codes) {
      String text = code.getRawValue();
      if (code.getFormat() == Barcode.FORMAT_QR_CODE && text != null && text.startsWith(PREFIX)) return text;
    }
    return null;
  }
}
