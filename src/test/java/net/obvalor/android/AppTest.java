package net.obvalor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.app.Notification;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.view.WindowManager;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, private screen, settings, screen sharing, picture-in-picture and WebView permissions (jobs 1, 11-13, 16, 17). */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test public void startBuildsTheBridgeWithThePluginAndTheAppsClients() {
    var activity = new Web().activity;
    var webView = shadowOf(activity.getBridge().getWebView());
    assertSame(activity.getBridge().getPlugin("PlayerAudio").getInstance(), PlayerAudioPlugin.active);
    assertEquals(MainActivity.class, webView.getWebViewClient().getClass().getEnclosingClass());
    assertEquals(MainActivity.class, webView.getWebChromeClient().getClass().getEnclosingClass());
  }

  @Test public void privateScreenTogglesSecureFlagAndSettingsOpensAppDetails() {
    var web = new Web();
    var activity = web.activity;
    assertTrue(web.call("setPrivateScreen", "enabled", true).ok());
    assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    web.call("setPrivateScreen", "enabled", false);
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    assertTrue(web.call("openSettings").ok());
    var settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:net.obvalor.android", settings.getDataString());
  }

  @Test public void videoCallGetsPictureInPictureAndKeepsTheWebViewRunning() {
    var pip = new AtomicReference<PictureInPictureParams>();
    var previous = ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[] { IActivityClientController.class }, (proxy, method, args) -> {
        if (method.getName().equals("setPictureInPictureParams")) pip.set((PictureInPictureParams) args[1]);
        return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
      }));
    try {
      var web = new Web();
      var app = web.app;
      var activity = web.activity;
      shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
      var pipEvents = web.listen("callPictureInPicture");
      var foreground = web.listen("callForeground");
      activity.updateCallPictureInPicture();
      assertFalse(pip.get().isAutoEnterEnabled());
      assertTrue(pip.get().getActions().isEmpty());
      app.pause();
      assertFalse(shadowOf(activity.getBridge().getWebView()).wasOnResumeCalled());

      web.call("setCallState", "sessionId", "s1", "active", true, "video", true, "name", "Ann");
      var call = Web.runService(CallService.class);
      assertTrue(pip.get().isAutoEnterEnabled());
      assertEquals("Mute", pip.get().getActions().get(0).getTitle());
      assertEquals("Hang up", pip.get().getActions().get(1).getTitle());
      activity.onPictureInPictureModeChanged(true, new Configuration());
      Web.waitFor(() -> !pipEvents.isEmpty());
      assertTrue(pipEvents.get(0).data().getBool("active"));
      app.resume();
      Web.waitFor(() -> !foreground.isEmpty());
      assertTrue(PushService.foreground);
      app.pause().stop();
      assertFalse(PushService.foreground);
      assertTrue(shadowOf(activity.getBridge().getWebView()).wasOnResumeCalled());
      call.destroy();
      app.destroy();
    } finally {
      ActivityClient.setActivityClientController(previous);
    }
  }

  @Test public void onlyLocalhostReachesWebViewPermissions() {
    var activity = new Web().activity;
    shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    var chrome = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
    var local = new Request("https://localhost/");
    var other = new Request("https://localhost.example/");
    chrome.onPermissionRequest(local);
    chrome.onPermissionRequest(other);
    Web.waitFor(() -> local.outcome != null);
    assertEquals("granted", local.outcome);
    assertEquals("denied", other.outcome);
  }

  @Test public void grantedShareRunsInTheForegroundUntilStoppedFromTheNotificationOrTheWebLayer() {
    var web = new Web();
    var main = web.activity;
    var events = web.listen("projection");
    var call = web.send("startProjection");
    var dialog = web.startedForResult();
    assertEquals("A screen share is already active", web.call("startProjection").message());
    var grant = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
    shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, grant);
    var id = web.reply(call).data().getString("id");
    var service = Web.runService(ProjectionService.class);
    assertTrue(ProjectionService.running);
    var notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("Sharing your screen", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("A screen share is already active", web.call("startProjection").message());

    service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    web.call("stopProjection");
    assertEquals(ProjectionService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    Web.waitFor(() -> !events.isEmpty());
    assertEquals(id, events.get(0).data().getString("id"));
    assertTrue(events.get(0).data().getBool("ended"));
    assertFalse(ProjectionService.running);
  }

  @Test public void cancelledDialogRejects() {
    var web = new Web();
    var main = web.activity;
    var call = web.send("startProjection");
    shadowOf(main).receiveResult(web.startedForResult(), Activity.RESULT_CANCELED, null);
    assertEquals("Screen sharing was cancelled", web.reply(call).message());
  }

  private static final class Request extends PermissionRequest {
    final String origin;
    String outcome;

    Request(String origin) { this.origin = origin; }

    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
    @Override public void grant(String[] resources) { outcome = "granted"; }
    @Override public void deny() { outcome = "denied"; }
  }
}
