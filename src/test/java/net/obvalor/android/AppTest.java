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
import android.graphics.BitmapFactory;
import android.media.ImageReader;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.view.WindowManager;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

/** Start, private screen, settings, screen sharing, picture-in-picture and WebView permissions (jobs 1, 11-13, 16, 17). */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test public void startBuildsTheBridgeWithThePluginAndTheAppsClientsAndOnlyLocalhostReachesWebViewPermissions() {
    var activity = new Web().activity;
    var webView = shadowOf(activity.getBridge().getWebView());
    assertSame(activity.getBridge().getPlugin("PlayerAudio").getInstance(), PlayerAudioPlugin.active);
    assertEquals(MainActivity.class, webView.getWebViewClient().getClass().getEnclosingClass());
    var chrome = webView.getWebChromeClient();
    assertEquals(MainActivity.class, chrome.getClass().getEnclosingClass());
    shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    var local = new Request("https://localhost/");
    var other = new Request("https://localhost.example/");
    chrome.onPermissionRequest(local);
    chrome.onPermissionRequest(other);
    Web.waitFor(() -> local.outcome != null);
    assertEquals("granted", local.outcome);
    assertEquals("denied", other.outcome);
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
      app.pause();
      assertFalse(shadowOf(activity.getBridge().getWebView()).wasOnResumeCalled());

      web.call("setCallState", "sessionId", "s1", "active", true, "video", true, "name", "Ann");
      var call = Web.runService(CallService.class);
      assertTrue(pip.get().isAutoEnterEnabled());
      assertEquals("Hang up", pip.get().getActions().get(1).getTitle());
      activity.onPictureInPictureModeChanged(true, new Configuration());
      Web.waitFor(() -> !pipEvents.isEmpty());
      assertTrue(pipEvents.get(0).data().getBool("active"));
      app.resume();
      Web.waitFor(() -> !foreground.isEmpty());
      app.pause().stop();
      assertTrue(shadowOf(activity.getBridge().getWebView()).wasOnResumeCalled());
      call.destroy();
      app.destroy();
    } finally {
      ActivityClient.setActivityClientController(previous);
    }
  }

  @Test @Config(shadows = { ShadowImageReader.class, Compositor.class })
  public void cancelledDialogRejectsThenGrantedShareSendsPacedFramesInTheForegroundUntilStoppedFromTheNotificationOrTheWebLayer() {
    var web = new Web();
    var main = web.activity;
    var events = web.listen("projection");
    var cancelled = web.send("startProjection");
    shadowOf(main).receiveResult(web.startedForResult(), Activity.RESULT_CANCELED, null);
    assertEquals("Screen sharing was cancelled", web.reply(cancelled).message());
    var call = web.send("startProjection");
    var dialog = web.startedForResult();
    assertEquals("A screen share is already active", web.call("startProjection").message());
    var grant = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
    shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, grant);
    var id = web.reply(call).data().getString("id");
    var service = Web.runService(ProjectionService.class);
    var notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("Sharing your screen", notification.extras.getString(Notification.EXTRA_TITLE));

    // Grey, so byte order cannot swap its channels; rows padded by 8 black pixels.
    ImageReader reader = ReflectionHelpers.getField(service.get(), "reader");
    int width = reader.getWidth(), height = reader.getHeight(), stride = (width + 8) * 4;
    Compositor.screen = new byte[stride * height];
    for (int i = 0; i < Compositor.screen.length; i++) if (i % stride < width * 4) Compositor.screen[i] = (byte) (i % 4 < 3 ? 96 : -1);
    Runnable draw = () -> {
      reader.getSurface().unlockCanvasAndPost(reader.getSurface().lockCanvas(null));
      shadowOf(ReflectionHelpers.<HandlerThread>getField(service.get(), "thread").getLooper()).idle();
    };
    SystemClock.sleep(125);
    draw.run();
    var frame = events.get(0).data();
    var jpeg = Base64.decode(frame.getString("data"), Base64.DEFAULT);
    var shown = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    assertEquals(List.of(id, width, height, width, height),
      List.of(frame.getString("id"), frame.getInteger("width"), frame.getInteger("height"), shown.getWidth(), shown.getHeight()));
    for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) for (int s = 0; s < 32; s += 8)
      assertEquals(0xff606060 >> s & 255, shown.getPixel(x, y) >> s & 255, 12);
    SystemClock.sleep(125);
    draw.run();
    assertEquals(1, events.size());
    web.call("projectionAck");
    draw.run();
    web.call("projectionAck");
    draw.run();
    assertEquals(2, events.size());

    service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    web.call("stopProjection");
    assertEquals(ProjectionService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertEquals(id, events.get(2).data().getString("id"));
    assertTrue(events.get(2).data().getBool("ended"));
    assertFalse(ProjectionService.running);
  }

  /** The system compositor's part: each captured image holds the screen that a run sets. */
  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class Compositor extends ShadowImageReader.ShadowSurfaceImage {
    static byte[] screen;
    @RealObject Object image;

    @Implementation protected Object nativeCreatePlanes(int count, int format, long usage) throws Exception {
      var plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane").getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
      plane.setAccessible(true);
      var planes = (Object[]) Array.newInstance(plane.getDeclaringClass(), 1);
      planes[0] = plane.newInstance(image, screen.length / getHeight(), 4, ByteBuffer.wrap(screen));
      return planes;
    }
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
