/*
 * Drives push handling through the Web helper: plugin calls register or unregister an account, and
 * each message or new token reaches PushService as an intent that Robolectric creates, starts and
 * destroys. The tests then read the shadow NotificationManager and tap a posted notification by
 * replaying its saved intent into the activity. They also check the events and results the web
 * layer gets back.
 */
package net.obvalor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Push registration, notifications, their taps and new tokens (job 9). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  /**
   * ACCOUNT and PEER are "pa_" followed by 64 hex characters, a form registration accepts, while
   * "pa_XYZ" in the rules test is refused.
   */
  private static final String ACCOUNT = "pa_" + "a1".repeat(32);
  private static final String PEER = "pa_" + "b2".repeat(32);
  private static final String ROOM = "11111111-2222-3333-4444-555555555555";
  private static final String MESSAGE = "66666666-7777-8888-9999-000000000000";
  private ActivityController<MainActivity> app;
  private Web web;
  private NotificationManager notifications;

  @Before public void start() {
    web = new Web();
    app = web.app;
    notifications = app.get().getSystemService(NotificationManager.class);
  }

  private static void deliver(Intent intent) {
    // One whole service life per intent (create, start command with start id 1, destroy), so each
    // delivery meets a fresh PushService.
    Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1).destroy();
  }

  private static void push(String account, String message) {
    deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("kind", "message").putExtra("accountId", account)
      .putExtra("roomId", ROOM).putExtra("peerId", PEER).putExtra("messageId", message));
  }

  @Test public void onlyBackgroundMessagesForTheRegisteredAccountNotifyAndTheTapRoutesTheWebLayer() {
    shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    var token = web.call("pushRegister", "accountId", ACCOUNT, "enabled", true).data().getString("token");
    assertTrue(token.length() > 20);
    // This message arrives while the activity is still resumed; like the peer's message after the
    // pause, it must post nothing.
    push(ACCOUNT, MESSAGE);
    app.pause();
    push(PEER, MESSAGE);
    assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    push(ACCOUNT, MESSAGE);
    var posted = shadowOf(notifications).getAllNotifications();
    assertEquals(1, posted.size());
    assertEquals("messages", posted.get(0).getChannelId());
    // The notification text must not expose the message id carried in the push data.
    assertFalse(posted.get(0).extras.getString(Notification.EXTRA_TEXT).contains(MESSAGE));

    var navigation = web.listen("pushNavigation");
    // A tap is played by handing the intent saved in the notification's content intent to the
    // activity as a new intent.
    app.newIntent(shadowOf(posted.get(0).contentIntent).getSavedIntent());
    Web.waitFor(() -> !navigation.isEmpty());
    assertEquals(ROOM, navigation.get(0).data().getString("roomId"));
    assertEquals(MESSAGE, web.call("notificationTarget").data().getJSObject("target").getString("messageId"));
    // The target is handed out once: the first call returns the message id, the second returns
    // null.
    assertTrue(web.call("notificationTarget").data().isNull("target"));

    web.call("pushUnregister");
    // Unregistering must also clear posted notifications and drop the stored account id.
    assertTrue(shadowOf(notifications).getActiveNotifications().length == 0);
    assertFalse(PushService.settings(app.get()).contains("accountId"));
  }

  @Test public void registrationRulesAndTokens() {
    assertEquals("Invalid notification account", web.call("pushRegister", "accountId", "pa_XYZ", "enabled", true).message());
    // Without notification permission, registration still resolves, but with a null token.
    assertTrue(web.call("pushRegister", "accountId", ACCOUNT, "enabled", true).data().isNull("token"));
    var tokens = web.listen("pushToken");
    deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t1"));
    shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    web.call("pushRegister", "accountId", ACCOUNT, "enabled", true);
    // Only the token delivered after a permitted registration reaches the page: exactly one
    // pushToken event, holding t2, with nothing for t1.
    deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t2"));
    Web.waitFor(() -> !tokens.isEmpty());
    assertEquals(1, tokens.size());
    assertEquals("t2", tokens.get(0).data().getString("token"));
  }
}
