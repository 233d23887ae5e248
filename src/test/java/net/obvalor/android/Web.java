package net.obvalor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Plays the web layer's part: calls the plugin through the bridge as the page does and keeps every answer and event. */
final class Web extends MessageHandler {
  /** One answer: a resolved call's data, or a rejected call's message and code. */
  record Reply(boolean ok, JSObject data) {
    String message() { return data.getString("message"); }
  }

  final ActivityController<MainActivity> app;
  final MainActivity activity;
  private final Bridge bridge;
  private final Map<String, List<Reply>> replies = new ConcurrentHashMap<>();
  private final AtomicInteger ids = new AtomicInteger();

  Web() { this(Start.launch()); }

  private Web(ActivityController<MainActivity> app) {
    super(app.get().getBridge(), app.get().getBridge().getWebView());
    this.app = app;
    activity = app.get();
    bridge = activity.getBridge();
  }

  /** Waits for the activity that the plugin starts for a result, and takes its intent. */
  Intent startedForResult() {
    waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    return shadowOf(activity).getNextStartedActivityForResult().intent;
  }

  /** Plays Android's part for a service that the app started: creates it and hands it the intent. */
  static <T extends Service> ServiceController<T> runService(Class<T> type) {
    var intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    return Robolectric.buildService(type, intent).create().startCommand(0, 1);
  }

  @Override public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
    var reply = error != null ? new Reply(false, parse(error)) : new Reply(true, ok == null ? new JSObject() : parse(ok));
    replies.computeIfAbsent(call.getCallbackId(), id -> new CopyOnWriteArrayList<>()).add(reply);
  }

  private static JSObject parse(PluginResult result) {
    try { return new JSObject(result.toString()); } catch (Exception e) { throw new AssertionError(e); }
  }

  String send(String method, Object... pairs) {
    var data = new JSObject();
    for (int i = 0; i < pairs.length; i += 2) data.put((String) pairs[i], pairs[i + 1]);
    var id = method + "-" + ids.incrementAndGet();
    bridge.callPluginMethod("PlayerAudio", method, new PluginCall(this, "PlayerAudio", id, method, data));
    return id;
  }

  Reply call(String method, Object... pairs) { return reply(send(method, pairs)); }

  Reply reply(String id) {
    waitFor(() -> replies.containsKey(id));
    return replies.get(id).get(0);
  }

  /** The returned list fills as events arrive. */
  List<Reply> listen(String event) {
    var id = send("addListener", "eventName", event);
    waitFor(() -> bridge.getSavedCall(id) != null);
    return replies.computeIfAbsent(id, key -> new CopyOnWriteArrayList<>());
  }

  /** Runs the main looper until the condition holds, for at most 10 s. */
  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
      try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }
}
