package net.obvalor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.ResultReceiver;
import android.os.Bundle;
import android.telecom.CallEndpoint;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.android.internal.telecom.ITelecomService;

import net.obvalor.standin.TelecomService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowServiceManager;

/** Keeping a call in the background and its telecom side (jobs 14 and 15). */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
  private Web web;
  private List<Web.Reply> actions;
  private ServiceController<CallService> call;

  @Before public void start() {
    TelecomService.present = true;
    TelecomService.callback = null;
    ShadowServiceManager.addBinderService("telecom", ITelecomService.class, TelecomService.SERVICE);
    web = new Web();
    actions = web.listen("callAction");
  }

  private void begin(String session) {
    web.call("setCallState", "sessionId", session, "active", true, "name", "Ann", "camera", true);
    if (call == null) call = Web.runService(CallService.class);
    else call.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
  }

  private void tap(String action) {
    call.withIntent(call.get().intent(action)).startCommand(0, 3);
  }

  private int read;

  private Web.Reply nextAction() {
    Web.waitFor(() -> actions.size() > read);
    return actions.get(read++);
  }

  @Test public void activeCallRunsInTheForegroundWithItsNotificationAndTelecomRoutesAndHoldWaitsForTheWebLayer() throws Exception {
    begin("s1");
    var service = call.get();
    var notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(List.of(notification.actions).stream().anyMatch(a -> "Mute".contentEquals(a.title)));
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, service.getForegroundServiceType());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    Web.waitFor(() -> TelecomService.callback != null);
    var earpiece = new CallEndpoint("Earpiece", CallEndpoint.TYPE_EARPIECE, new ParcelUuid(UUID.randomUUID()));
    var speaker = new CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, new ParcelUuid(UUID.randomUUID()));
    TelecomService.callback.onAvailableCallEndpointsChanged(TelecomService.callId, List.of(earpiece, speaker));
    TelecomService.callback.onCallEndpointChanged(TelecomService.callId, earpiece);
    Web.waitFor(() -> web.call("callRoutes").data().optJSONArray("endpoints").length() == 2);
    var routes = web.call("callRoutes").data();
    // Telecom lists the speaker first.
    var first = routes.getJSONArray("endpoints").getJSONObject(0);
    assertEquals("Speaker", first.getString("name"));
    assertEquals(routes.getJSONArray("endpoints").getJSONObject(1).getString("id"), routes.getString("current"));
    assertEquals("s1", routes.getString("sessionId"));
    var speakerId = first.getString("id");
    assertTrue(web.call("audioRoute", "sessionId", "s1", "id", speakerId).ok());
    Web.waitFor(() -> speakerId.equals(web.call("callRoutes").data().getString("current")));
    assertEquals("Unknown audio route", web.call("audioRoute", "sessionId", "s1", "id", "nope").message());
    assertTrue(web.call("resumeCall", "sessionId", "s1").ok());
    assertEquals("This call has ended", web.call("resumeCall", "sessionId", "s0").message());

    var results = new CopyOnWriteArrayList<Integer>();
    var receiver = new ResultReceiver(null) {
      @Override protected void onReceiveResult(int code, Bundle data) { results.add(code); }
    };
    TelecomService.callback.onSetInactive(TelecomService.callId, receiver);
    var hold = nextAction().data();
    assertEquals("hold", hold.getString("action"));
    assertTrue(hold.getBool("value"));
    web.call("callActionResult", "sessionId", "s1", "requestId", hold.getString("requestId"), "applied", true);
    Web.waitFor(() -> results.size() == 1);
    assertEquals(0, results.get(0).intValue());
    TelecomService.callback.onSetInactive(TelecomService.callId, receiver);
    web.call("callActionResult", "sessionId", "s1", "requestId", nextAction().data().getString("requestId"), "applied", false);
    Web.waitFor(() -> results.size() == 2);
    assertTrue(results.get(1) != 0);
  }

  @Test public void notificationActionsNeedTheWebLayersAnswerAndHangUpEndsTheCall() {
    begin("s1");
    tap("toggle-mute");
    var mute = nextAction().data();
    assertEquals("toggle-mute", mute.getString("action"));
    web.call("callActionResult", "sessionId", "s1", "requestId", mute.getString("requestId"), "applied", false);
    assertEquals("background-unavailable", nextAction().data().getString("action"));
    tap("leave");
    assertEquals("leave", nextAction().data().getString("action"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals("background-unavailable", nextAction().data().getString("action"));
    assertTrue(shadowOf(call.get()).isStoppedBySelf());
  }

  @Test public void withoutTelecomTheCallRunsAndOnlyItsOwnSessionEndsIt() {
    TelecomService.present = false;
    begin("s1");
    assertEquals("telecom-unavailable", nextAction().data().getString("action"));
    assertTrue(CallService.running);
    begin("s2");
    web.call("setCallState", "sessionId", "s1", "active", false);
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    web.call("setCallState", "sessionId", "s2", "active", false);
    call.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 4);
    assertTrue(shadowOf(call.get()).isStoppedBySelf());
    call.destroy();
    assertFalse(CallService.running);
  }
}
