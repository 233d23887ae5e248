package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Firebase's messaging service (Google's push service is not here). It turns the
 * intents that Play services would deliver into calls: NEW_TOKEN with a "token" extra goes to
 * onNewToken, a message (MESSAGING_EVENT) has its extras as data for onMessageReceived.
 */
public class FirebaseMessagingService extends Service {
  public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
  public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";

  public void onNewToken(String token) {}

  public void onMessageReceived(RemoteMessage message) {}

  @Override public final int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) onNewToken(intent.getStringExtra("token"));
    else if (intent != null && ACTION_MESSAGE.equals(intent.getAction()))
      onMessageReceived(new RemoteMessage(intent.getExtras() == null ? new Bundle() : intent.getExtras()));
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
