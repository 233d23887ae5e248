/*
 * Handles Firebase Cloud Messaging callbacks for push messages. A new token is passed to the
 * active plugin as a "pushToken" event. An incoming "message" data payload becomes a notification
 * on the "messages" channel that shows no message content. The static helpers share the "push"
 * preferences, which hold the "enabled" flag and the expected accountId. They also check
 * notification permission, clear those settings and the message notifications, and rebuild routing
 * IDs from a tapped notification's intent. The payload and the intent extras pass the same account
 * and UUID checks, so target accepts exactly the extras that onMessageReceived puts into the
 * notification intent.
 */
package net.obvalor.android;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class PushService extends FirebaseMessagingService {
    /**
     * Read on the messaging service thread; while it is true, every incoming message is dropped
     * without a notification.
     */
    static volatile boolean foreground;

    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    static boolean allowed(Context context) {
        // Below Android 13, posting needs no runtime permission, so only the app-level
        // notification switch decides; on 13 and later both must hold.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static void clear(Context context) {
        // commit writes synchronously, so once this returns "enabled" reads false and later token
        // or message callbacks stop at their enabled checks.
        settings(context).edit().clear().commit();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            if ("messages".equals(item.getNotification().getChannelId())) {
                // Cancels by both tag and id because onMessageReceived posts with messageId as the
                // tag and 0 as the id; notifications on other channels are left alone.
                manager.cancel(item.getTag(), item.getId());
            }
        }
    }

    static JSObject target(Intent intent) {
        // A null result means the intent is not a message tap, or one of its extras failed
        // validation.
        if (intent == null || !"playeraudio.message".equals(intent.getAction())) return null;
        // Intent extras are untrusted; validate every routing parameter before use.
        String accountId = intent.getStringExtra("accountId");
        String roomId = intent.getStringExtra("roomId");
        String peerId = intent.getStringExtra("peerId");
        String messageId = intent.getStringExtra("messageId");
        if (!validAccount(accountId) || !validAccount(peerId) || !validUuid(roomId)
                || !validUuid(messageId)) return null;
        JSObject target = new JSObject();
        target.put("accountId", accountId);
        target.put("roomId", roomId);
        target.put("peerId", peerId);
        target.put("messageId", messageId);
        return target;
    }

    private static boolean validAccount(String value) {
        // matches needs the whole string to fit: "pa_" and then exactly 64 lowercase hex digits,
        // so uppercase or trailing characters fail.
        return value != null && value.matches("pa_[a-f0-9]{64}");
    }

    private static boolean validUuid(String value) {
        return value != null && value.matches(
                "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");
    }

    @Override public void onNewToken(String token) {
        // Forward the new token to the plugin only while push is enabled.
        PlayerAudioPlugin plugin = PlayerAudioPlugin.active;
        // With no active plugin, or with push disabled, the token is dropped and not stored.
        if (plugin == null || !settings(this).getBoolean("enabled", false)) return;
        JSObject data = new JSObject();
        data.put("token", token);
        plugin.event("pushToken", data);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Payload fields are untrusted; validate them before building the notification.
        String accountId = data.get("accountId");
        String roomId = data.get("roomId");
        String peerId = data.get("peerId");
        String messageId = data.get("messageId");
        // validAccount runs before accountId.equals, so equals never sees null. The stored default
        // "" can never match a valid account, so nothing is posted until an account has been
        // saved.
        if (foreground || !allowed(this) || !"message".equals(data.get("kind"))
                || !settings(this).getBoolean("enabled", false)
                || !validAccount(accountId) || !accountId.equals(settings(this).getString("accountId", ""))
                || !validAccount(peerId) || !validUuid(roomId)
                || !validUuid(messageId)) return;

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "messages", "Messages", NotificationManager.IMPORTANCE_HIGH));
        // The notification carries no message content; tapping it opens MainActivity with the validated IDs.
        Intent open = new Intent(this, MainActivity.class).setAction("playeraudio.message")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("accountId", accountId).putExtra("roomId", roomId)
                .putExtra("peerId", peerId).putExtra("messageId", messageId);
        // The per-message request code keeps PendingIntents for different messages apart, because
        // their intents differ only in extras. When two codes are equal, FLAG_UPDATE_CURRENT
        // replaces the extras of the earlier one.
        PendingIntent pending = PendingIntent.getActivity(
                this, messageId.hashCode(), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Tagging with messageId gives each message its own notification, and a repeated messageId
        // replaces the earlier one.
        manager.notify(messageId, 0, new NotificationCompat.Builder(this, "messages")
                .setSmallIcon(R.drawable.ic_stat_playeraudio).setContentTitle("PlayerAudio")
                .setContentText("You have a new encrypted message.").setContentIntent(pending)
                .setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE).build());
    }
}
