package net.obvalor.android;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;

import java.util.Collections;
import java.util.List;

public class MainActivity extends BridgeActivity {
	/**
	 * PiP is active only for a running video call. On Android 12 and later it enters
	 * automatically. An active call offers mute and hang-up actions that fire CallService pending
	 * intents, and an inactive one clears them. An IllegalStateException from applying the params
	 * is ignored.
	 */
	void updateCallPictureInPicture() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return;
		var call = CallService.instance;
		var active = call != null && CallService.running && call.video;
		var params = new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			params.setAutoEnterEnabled(active).setSeamlessResizeEnabled(true);
		}
		if (active) {
			params.setActions(List.of(
				new RemoteAction(
					Icon.createWithResource(this, R.drawable.ic_call_mic), call.muted ? "Unmute" : "Mute",
					"Toggle microphone", call.pending("toggle-mute")),
				new RemoteAction(
					Icon.createWithResource(this, R.drawable.ic_call_end), "Hang up", "Leave call",
					call.pending("leave"))
				));
		} else params.setActions(Collections.emptyList());
		try { setPictureInPictureParams(params.build()); }
		catch (IllegalStateException ignored) {}
	}

	@Override public void onUserLeaveHint() {
		super.onUserLeaveHint();
		var call = CallService.instance;
		// Automatic entry needs Android 12, so older versions enter PiP here when the user leaves
		// during a video call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && call != null && call.video && CallService.running
				&& getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
			updateCallPictureInPicture();
			try {
				enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9)).build());
			} catch (IllegalStateException ignored) {}
		}
	}

	@Override public void onPictureInPictureModeChanged(
		boolean inPictureInPictureMode, Configuration newConfig
	) {
		super.onPictureInPictureModeChanged(inPictureInPictureMode, newConfig);
		if (PlayerAudioPlugin.active != null) {
			var data = new JSObject();
			data.put("active", inPictureInPictureMode);
			PlayerAudioPlugin.active.event("callPictureInPicture", data);
		}
	}

	/** Brings the main activity back to the front. */
	static void returnFromAccountApproval(Activity current) {
		// Does nothing if the given activity is closing. SINGLE_TOP with CLEAR_TOP reuses an
		// existing main activity, delivers the intent through onNewIntent, and closes activities
		// stacked above it.
		if (current.isFinishing() || current.isDestroyed()) return;
		current.startActivity(
			new Intent(current, MainActivity.class).setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
		);
	}

	@Override public void onCreate(Bundle saved) {
		// Must come before super.onCreate, which builds the bridge and its plugins.
		registerPlugin(PlayerAudioPlugin.class);
		super.onCreate(saved);
		getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
			@Override public WebResourceResponse shouldInterceptRequest(
				WebView view, WebResourceRequest request
			) {
				if (VideoStreams.owns(request.getUrl()) && PlayerAudioPlugin.active != null) {
					// Header names are compared without case, and if several match, the last one
					// is used.
					String range = null;
					for (var header : request.getRequestHeaders().entrySet())
						if (header.getKey().equalsIgnoreCase("Range")) range = header.getValue();
					return PlayerAudioPlugin.active.videos.response(
						request.getUrl(), request.getMethod(), range, true
					);
				}
				return super.shouldInterceptRequest(view, request);
			}
		});
		getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
			@Override public void onPermissionRequest(PermissionRequest request) {
				var origin = request.getOrigin().toString().replaceAll("/$", "");
				if (!"https://localhost".equals(origin)) { request.deny(); return; }
				super.onPermissionRequest(request);
			}
		});
	}

	@Override public void onResume() {
		super.onResume();
		PushService.foreground = true;
		updateCallPictureInPicture();
		if (PlayerAudioPlugin.active != null) {
			PlayerAudioPlugin.active.event("callForeground", new JSObject());
		}
	}
	/**
	 * After the pause, the web view is resumed again while a call or projection runs, so its page
	 * keeps working in the background; onStop does the same.
	 */
	@Override public void onPause() { PushService.foreground = false; super.onPause(); if (CallService.running || ProjectionService.running) getBridge().getWebView().onResume(); }
	@Override public void onStop() { super.onStop(); if (CallService.running || ProjectionService.running) getBridge().getWebView().onResume(); }
	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so later getIntent calls see this intent. A push target is forwarded only while a
		// plugin is active.
		setIntent(intent);
		var target = PushService.target(intent);
		if (target != null && PlayerAudioPlugin.active != null)
			PlayerAudioPlugin.active.event("pushNavigation", target);
	}
}
