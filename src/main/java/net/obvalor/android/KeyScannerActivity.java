/*
 * Shows a back-camera preview and scans each frame for a key-transfer QR code, then ends with that
 * key or an error message as its result. It asks for camera permission if needed, then binds a
 * preview and an image-analysis stream to the activity lifecycle. Each analysis frame goes on a
 * single worker thread to the BarcodeScanner from KeyQrDecoder, and the scanner's listeners hand
 * any codes to KeyQrDecoder.keyTransfer. The volatile finished flag is shared by the UI thread,
 * the analyzer and the zoom callback, so that the first result or error ends scanning and later
 * frames are dropped.
 */
package net.obvalor.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Size;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class KeyScannerActivity extends AppCompatActivity {
	/**
	 * Runs the analyzer callback one frame at a time, off the main thread, and is shut down in
	 * onDestroy.
	 */
	private final ExecutorService frames = Executors.newSingleThreadExecutor();

	private PreviewView preview;
	private TextView status;
	private SeekBar zoom;
	private Button torch;
	private Camera camera;
	private ProcessCameraProvider provider;
	private ImageAnalysis analysis;
	private BarcodeScanner decoder;
	private boolean torchOn;
	/**
	 * Volatile because the analyzer thread and the zoom-suggestion callback read it while the main
	 * thread sets it.
	 */
	private volatile boolean finished;
	/**
	 * Counts consecutive decoder failures, because any successful decode resets it to zero.
	 */
	private int failures;

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		// FLAG_SECURE keeps the camera view out of screenshots and screen recordings while the
		// screen stays on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SECURE);
		var root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.rgb(20, 20, 24));
		// Pads the root by the system bar insets so the title and buttons are not drawn under the
		// bars.
		ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
			var bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return insets;
		});
		var title = new TextView(this);
		title.setText("Scan desktop QR");
		title.setTextColor(Color.WHITE);
		title.setTextSize(22);
		title.setPadding(dp(20), dp(16), dp(20), dp(12));
		root.addView(title);
		preview = new PreviewView(this);
		preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
		preview.setScaleType(PreviewView.ScaleType.FIT_CENTER);
		// Zero height with weight 1 gives the preview all the vertical space the other views
		// leave.
		root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		status = new TextView(this);
		status.setTextColor(Color.rgb(183, 202, 239));
		status.setTextSize(15);
		status.setPadding(dp(20), dp(14), dp(20), dp(8));
		status.setText("Keep the whole QR and its white border visible. Tap the code to focus; use zoom if it looks small.");
		root.addView(status);
		var zoomLabel = new TextView(this);
		zoomLabel.setText("Camera zoom");
		zoomLabel.setTextColor(Color.WHITE);
		zoomLabel.setPadding(dp(20), 0, dp(20), 0);
		root.addView(zoomLabel);
		zoom = new SeekBar(this);
		zoom.setContentDescription("Camera zoom");
		zoom.setMax(100);
		// Stays disabled until a camera is bound in startCamera.
		zoom.setEnabled(false);
		zoom.setProgressTintList(ColorStateList.valueOf(Color.rgb(169, 199, 255)));
		zoom.setThumbTintList(ColorStateList.valueOf(Color.rgb(169, 199, 255)));
		root.addView(zoom);
		zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
				// Maps progress 0..100 to linear zoom 0..1, for example 40 becomes 0.4. The
				// fromUser check stops the zoom-state observer's setProgress calls from being
				// applied back to the camera.
				if (fromUser && camera != null) camera.getCameraControl().setLinearZoom(value / 100f);
			}
			@Override public void onStartTrackingTouch(SeekBar bar) {}
			@Override public void onStopTrackingTouch(SeekBar bar) {}
		});
		var actions = new LinearLayout(this);
		actions.setPadding(dp(12), dp(4), dp(12), dp(12));
		var cancel = new Button(this);
		cancel.setText("Cancel");
		cancel.setOnClickListener(v -> finish());
		torch = new Button(this);
		torch.setText("Light on");
		// Enabled after binding only if the bound camera has a flash unit.
		torch.setEnabled(false);
		for (var button : new Button[] { cancel, torch }) {
			button.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(44, 48, 60)));
			button.setTextColor(Color.rgb(225, 232, 250));
		}
		torch.setOnClickListener(v -> {
			if (camera == null) return;
			torchOn = !torchOn;
			camera.getCameraControl().enableTorch(torchOn);
			torch.setText(torchOn ? "Light off" : "Light on");
		});
		actions.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		actions.addView(torch, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(actions);
		// Every touch is consumed, and only a finger lift triggers tap-to-focus at the touch
		// point.
		preview.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.performClick();
				focus(event.getX(), event.getY());
			}
			return true;
		});
		setContentView(root);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
		else permission.launch(Manifest.permission.CAMERA);
	}

	/**
	 * Converts dp to pixels, for example 20 dp at density 2.75 gives 55 px.
	 */
	private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

	private void focus(float x, float y) {
		if (camera == null) return;
		// The metering point is built from view coordinates by the preview, and the focus region
		// is dropped after 5 seconds.
		camera.getCameraControl().startFocusAndMetering(new FocusMeteringAction.Builder(preview.getMeteringPointFactory().createPoint(x, y))
			.setAutoCancelDuration(5, TimeUnit.SECONDS).build());
	}

	/**
	 * Registered as a field initializer so the launcher exists before the activity starts. A
	 * denial ends the activity through fail.
	 */
	private final ActivityResultLauncher<String> permission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
		if (granted) startCamera();
		else fail("Camera permission is needed to scan the desktop QR. Enable it in Android app settings and try again.");
	});

	private void startCamera() {
		var ready = ProcessCameraProvider.getInstance(this);
		// The provider arrives asynchronously, and the listener runs on the main thread, so it
		// returns early if the activity is already closing.
		ready.addListener(() -> {
			if (isFinishing() || isDestroyed()) return;
			try {
				provider = ready.get();
				// Preview and analysis share one selector that prefers 16:9 and targets 1920x1080.
				var sizing = new ResolutionSelector.Builder()
					.setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
					.setResolutionStrategy(new ResolutionStrategy(new Size(1920, 1080), 1))
					.build();
				var view = new Preview.Builder().setResolutionSelector(sizing).build();
				view.setSurfaceProvider(preview.getSurfaceProvider());
				// KEEP_ONLY_LATEST drops older frames while one is still open, so each frame must
				// be closed before the next can arrive.
				analysis = new ImageAnalysis.Builder().setResolutionSelector(sizing).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
				camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, view, analysis);
				torch.setEnabled(camera.getCameraInfo().hasFlashUnit());
				zoom.setEnabled(true);
				// Keeps the slider in step with zoom changes from any source, including the
				// scanner's zoom suggestions.
				camera.getCameraInfo().getZoomState().observe(this, state -> zoom.setProgress(Math.round(state.getLinearZoom() * 100)));
				var maxZoom = camera.getCameraInfo().getZoomState().getValue().getMaxZoomRatio();
				// Lets the scanner ask for a zoom ratio when a code looks small. It returns false
				// to refuse once scanning has ended or no camera is bound.
				decoder = KeyQrDecoder.create(new ZoomSuggestionOptions.Builder(requested -> {
					if (finished || isFinishing() || isDestroyed() || camera == null) return false;
					camera.getCameraControl().setZoomRatio(requested);
					return true;
				}).setMaxSupportedZoomRatio(maxZoom).build());
				analysis.setAnalyzer(frames, frame -> {
					var image = frame.getImage();
					// A frame without an image, or any frame after a result, is closed at once so
					// the camera can deliver the next one.
					if (image == null || finished) { frame.close(); return; }
					try {
						var input = InputImage.fromMediaImage(image, frame.getImageInfo().getRotationDegrees());
						// The frame stays open until processing completes, because the input wraps
						// its media image. The complete listener closes it after both success and
						// failure.
						decoder.process(input)
							.addOnSuccessListener(codes -> {
								// The decoder's listeners run on the main thread, so a result can
								// still arrive after the activity ends; this guard discards it.
								if (isFinishing() || isDestroyed() || finished) return;
								failures = 0;
								var key = KeyQrDecoder.keyTransfer(codes);
								if (key != null) {
									// finished is set before finish so frames already queued are
									// dropped and no second result is set.
									finished = true;
									setResult(RESULT_OK, new Intent().putExtra("keyTransfer", key));
									finish();
								} else if (!codes.isEmpty()) status.setText("That is not a PlayerAudio key-transfer QR. Open Transfer keys by QR in desktop settings.");
							})
							.addOnFailureListener(error -> {
								failures++;
								// Only three failures in a row end the activity, because any
								// success resets the counter.
								if (failures >= 3 && !isFinishing() && !isDestroyed()) fail("The QR reader could not process the camera. Close scanning and try again.");
							})
							.addOnCompleteListener(done -> frame.close());
					} catch (Exception error) {
						// A synchronous throw means no listener will run, so the frame is closed
						// here. The error is reported on the UI thread because this code runs on
						// the frames thread.
						frame.close();
						runOnUiThread(() -> fail("The QR reader could not process the camera. Close scanning and try again."));
					}
				});
				// Posted so the preview has been laid out and has a real width and height before
				// the first focus at its centre.
				preview.post(() -> focus(preview.getWidth() / 2f, preview.getHeight() / 2f));
			} catch (Exception error) {
				fail("The rear camera could not be opened. Close other apps using it and try again.");
			}
		}, ContextCompat.getMainExecutor(this));
	}

	/**
	 * Only the first call ends the activity, since it sets finished. A later call, or a call after
	 * a key result, does nothing. Callers read the message from the "error" extra.
	 */
	private void fail(String message) {
		if (isFinishing() || isDestroyed() || finished) return;
		finished = true;
		setResult(RESULT_FIRST_USER, new Intent().putExtra("error", message));
		finish();
	}

	@Override protected void onDestroy() {
		// Set first so callbacks still in flight return early while the analyzer, camera binding,
		// decoder and executor are torn down.
		finished = true;
		if (analysis != null) analysis.clearAnalyzer();
		if (provider != null) provider.unbindAll();
		if (decoder != null) decoder.close();
		frames.shutdown();
		super.onDestroy();
	}
}
