package com.google.firebase.messaging;

import android.app.AppGlobals;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase Messaging (Google's push service is not here): getToken gives this
 * device's token, made on first use and kept in the app's private settings.
 */
public final class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

  public static FirebaseMessaging getInstance() { return INSTANCE; }

  public synchronized Task<String> getToken() {
    SharedPreferences store = AppGlobals.getInitialApplication()
      .getSharedPreferences("firebase-messaging", android.content.Context.MODE_PRIVATE);
    String token = store.getString("token", null);
    if (token == null) {
      byte[] random = new byte[32];
      new SecureRandom().nextBytes(random);
      token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
      store.edit().putString("token", token).commit();
    }
    return Tasks.forResult(token);
  }
}
