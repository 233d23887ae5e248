/*
 * Tests the key-transfer scanner by feeding ImageAnalysis.scene a bitmap holding a QR made during
 * the run. The plugin call starts KeyScannerActivity for a result, and the test builds the scanner
 * from that intent. It then waits for the scanner to finish and hands its result code and intent
 * back to the main activity, so the pending call resolves or rejects.
 */
package net.obvalor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.camera.core.ImageAnalysis;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Scanning a key-transfer QR with the camera's stand-in showing a QR that the run made (job 10). */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
  private MainActivity main;
  private Web web;
  /**
   * Kept from open so finish can return the scanner's result against the same request intent.
   */
  private android.content.Intent request;

  @Before public void start() {
    web = new Web();
    main = web.activity;
  }

  /**
   * The scene is static, so it is cleared after each test to keep one test's QR out of the next.
   */
  @After public void clear() { ImageAnalysis.scene = null; }

  private static Bitmap qr(String text, int size) throws Exception {
    // The code is always drawn 240 pixels wide in the top-left corner of a white square of the
    // given size; at 960 it spans only a quarter of the frame's width.
    var matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
    var image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    image.eraseColor(Color.WHITE);
    for (int y = 0; y < 240; y++)
      for (int x = 0; x < 240; x++) if (matrix.get(x, y)) image.setPixel(x, y, Color.BLACK);
    return image;
  }

  private KeyScannerActivity open() {
    request = web.startedForResult();
    return Robolectric.buildActivity(KeyScannerActivity.class, request).setup().get();
  }

  /** Hands the scanner's result back as Android would. */
  private Web.Reply finish(KeyScannerActivity scanner, String call) {
    // Runs the main looper until the scanner has called finish, since its result code and intent
    // are only final then.
    Web.waitFor(scanner::isFinishing);
    shadowOf(main).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    return web.reply(call);
  }

  @Test public void keyTransferQrResolvesWithItsText() throws Exception {
    shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    var call = web.send("scanKeyTransfer");
    var scanner = open();
    ImageAnalysis.scene = qr(KeyQrDecoder.PREFIX + "k3y", 240);
    assertEquals(KeyQrDecoder.PREFIX + "k3y", finish(scanner, call).data().getString("value"));
  }

  @Test public void otherQrSaysSoThenCancelResolvesNullAndOneScannerAtATime() throws Exception {
    shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    var call = web.send("scanKeyTransfer");
    var scanner = open();
    assertEquals("The QR scanner is already open", web.call("scanKeyTransfer").message());
    // This text holds the prefix but does not start with it, and the test expects it to be refused
    // as another kind of QR.
    ImageAnalysis.scene = qr("x" + KeyQrDecoder.PREFIX, 240);
    var root = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
    // Views are found by position under the scanner's root: 2 is the status text, 4 the zoom
    // slider, and 5 a row with cancel at 0 and the light button at 1.
    var status = (TextView) root.getChildAt(2);
    Web.waitFor(() -> status.getText().toString().startsWith("That is not a PlayerAudio key-transfer QR"));
    var slider = (SeekBar) root.getChildAt(4);
    assertEquals(0, slider.getProgress());
    ImageAnalysis.scene = qr("x" + KeyQrDecoder.PREFIX, 960);
    // The same code drawn small in a 960-pixel frame should make the scanner move the zoom slider
    // up from 0.
    Web.waitFor(() -> slider.getProgress() > 0);
    var torch = (Button) ((ViewGroup) root.getChildAt(5)).getChildAt(1);
    assertTrue(torch.isEnabled());
    torch.performClick();
    assertEquals("Light off", torch.getText().toString());
    ((ViewGroup) root.getChildAt(5)).getChildAt(0).performClick();
    assertTrue(finish(scanner, call).data().isNull("value"));
  }

  @Test public void deniedCameraRejectsWithTheScannersMessage() {
    var call = web.send("scanKeyTransfer");
    var scanner = open();
    var request = shadowOf(scanner).getLastRequestedPermission();
    // Answers the scanner's own permission request with a denial, as the system dialog would.
    scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
    assertTrue(finish(scanner, call).message().startsWith("Camera permission is needed"));
  }
}
