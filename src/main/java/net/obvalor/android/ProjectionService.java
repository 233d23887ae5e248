/*
 * Mirrors the device screen through a MediaProjection into a virtual display that renders to an
 * ImageReader. Each accepted frame is sent to the web app as a base64 JPEG "projection" event
 * through PlayerAudioPlugin.active. Frame and projection callbacks run on a private HandlerThread.
 * running and awaitingFrame are static so other code can see them: awaitingFrame is set after each
 * frame is sent, and this class clears it only on start and on destroy. onDestroy releases
 * everything and sends a final event with ended set to true.
 */
package net.obvalor.android;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;

import androidx.core.app.ServiceCompat;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;

public class ProjectionService extends Service {
	static volatile boolean running, awaitingFrame;
	private MediaProjection projection;
	private VirtualDisplay display;
	private ImageReader reader;
	private HandlerThread thread;
	private Handler handler;
	private String id;
	private long lastFrame;

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or the "stop" action stops the service. A second start while running is
		// ignored.
		if (intent == null || "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
		if (running) return START_NOT_STICKY;
		id = intent.getStringExtra("id");
		try {
			// The service enters the foreground with the media projection type before
			// getMediaProjection is called, which newer Android versions require.
			ServiceCompat.startForeground(
				this, 92,
				CallService.notification(this, "sharing", "Sharing your screen", "Everything on the selected screen may be visible", ProjectionService.class),
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0
			);
			// The code and grant extras carry the user's screen-capture consent result.
			projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(intent.getIntExtra("code", 0), intent.getParcelableExtra("grant"));
			thread = new HandlerThread("PlayerAudio screen"); thread.start();
			handler = new Handler(thread.getLooper());
			projection.registerCallback(new MediaProjection.Callback() {
				@Override public void onStop() { stopSelf(); }
				@Override public void onCapturedContentResize(int width, int height) {
					if (display != null) handler.post(() -> resize(width, height));
				}
			}, handler);
			var metrics = getResources().getDisplayMetrics();
			// Set before the reader exists so its listener accepts the first frames.
			running = true;
			awaitingFrame = false;
			var size = dimensions(metrics.widthPixels, metrics.heightPixels);
			createReader(size[0], size[1]);
			display = projection.createVirtualDisplay("PlayerAudio screen", size[0], size[1], metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
		} catch (Exception failure) { stopSelf(); }
		return START_NOT_STICKY;
	}

	private static int[] dimensions(int width, int height) {
		// Scales the longer side down to at most 1280 and never up, then rounds each side to an
		// even number of at least 2. For example, 2400x1080 uses scale 0.5333 and gives 1280x576.
		float scale = Math.min(1, 1280f / Math.max(width, height));
		return new int[] { Math.max(2, Math.round(width * scale) / 2 * 2), Math.max(2, Math.round(height * scale) / 2 * 2) };
	}

	private void resize(int rawWidth, int rawHeight) {
		if (!running || rawWidth < 1 || rawHeight < 1) return;
		var size = dimensions(rawWidth, rawHeight);
		// Rounding can map a new content size to the current one, and then nothing changes.
		if (reader.getWidth() == size[0] && reader.getHeight() == size[1]) return;
		// The surface is detached before the old reader closes and reattached only after the
		// display is resized to the new reader's size.
		display.setSurface(null);
		reader.close();
		createReader(size[0], size[1]);
		display.resize(size[0], size[1], getResources().getDisplayMetrics().densityDpi);
		display.setSurface(reader.getSurface());
	}

	private void createReader(int width, int height) {
		reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
		reader.setOnImageAvailableListener(source -> {
			// try-with-resources closes every acquired image, including ones the checks below
			// skip.
			try (var image = source.acquireLatestImage()) {
				if (image == null || !running) return;
				// Send at most one frame every 125 ms, and wait up to 3 s while the previous frame is pending.
				long now = SystemClock.elapsedRealtime();
				if (now - lastFrame < 125 || (awaitingFrame && now - lastFrame < 3000)) return;
				var plugin = PlayerAudioPlugin.active;
				if (plugin == null) { stopSelf(); return; }
				var plane = image.getPlanes()[0];
				int pixelStride = plane.getPixelStride(), rowStride = plane.getRowStride();
				// Rows can carry padding, so the bitmap is made rowStride / pixelStride pixels
				// wide to match the buffer and then cropped. For example, a 1080-pixel width with
				// rowStride 4352 and pixelStride 4 gives 1088, cropped to 1080.
				var padded = Bitmap.createBitmap(rowStride / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
				padded.copyPixelsFromBuffer(plane.getBuffer());
				var bitmap = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
				var bytes = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 72, bytes);
				// The crop can return the padded bitmap itself when nothing is cut off, so that
				// bitmap is recycled only once.
				if (bitmap != padded) bitmap.recycle();
				padded.recycle();
				var frame = new JSObject();
				frame.put("id", id);
				frame.put("width", image.getWidth());
				frame.put("height", image.getHeight());
				frame.put("data", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
				lastFrame = now;
				awaitingFrame = true;
				plugin.event("projection", frame);
			} catch (Exception failure) { stopSelf(); }
		}, handler);
	}

	@Override public void onDestroy() {
		// Cleared first so frame callbacks still queued return without sending.
		running = false;
		awaitingFrame = false;
		if (display != null) display.release();
		if (reader != null) reader.close();
		if (projection != null) projection.stop();
		if (thread != null) thread.quitSafely();
		var plugin = PlayerAudioPlugin.active;
		// Tells the web app which projection ended, whether it stopped normally or failed.
		if (plugin != null) { var ended = new JSObject(); ended.put("id", id); ended.put("ended", true); plugin.event("projection", ended); }
		super.onDestroy();
	}

	@Override public IBinder onBind(Intent intent) { return null; }
}
