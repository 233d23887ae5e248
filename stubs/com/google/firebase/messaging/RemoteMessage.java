package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Firebase's push message: the string data that the message intent carries. */
public final class RemoteMessage {
  private final Map<String, String> data = new HashMap<>();

  public RemoteMessage(Bundle extras) {
    for (String key : extras.keySet())
      if (extras.get(key) instanceof String value) data.put(key, value);
  }

  public Map<String, String> getData() { return data; }
}
