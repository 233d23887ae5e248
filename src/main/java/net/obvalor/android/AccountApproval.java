package net.obvalor.android;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Polls the account service until this device's sign-in is approved or refused. Each poll POSTs
 * {"deviceCode", "signature"} to the service address: 202 means still pending, 200 carries the
 * approval JSON, any other status is a refusal.
 */
final class AccountApproval {
  interface Listener {
    void approved(JSONObject approval);
    void failed(String message);
  }

  /** The account service's address: the PlayerAudio plugin's "accountService" setting. */
  static volatile String service;
  private static final long INTERVAL_MS = 1000;
  private final OkHttpClient client;
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
  private boolean done;
  private Call current;

  AccountApproval(OkHttpClient client) { this.client = client; }

  void start(String deviceCode, String signature, int timeoutMs, Listener listener) {
    JSONObject body = new JSONObject();
    try { body.put("deviceCode", deviceCode).put("signature", signature); }
    catch (Exception impossible) { throw new IllegalStateException(impossible); }
    Request request = new Request.Builder().url(service)
      .post(RequestBody.create(body.toString(), MediaType.parse("application/json"))).build();
    timer.schedule(() -> { if (finish()) listener.failed("Sign-in timed out"); },
      timeoutMs, TimeUnit.MILLISECONDS);
    poll(request, listener);
  }

  private synchronized void poll(Request request, Listener listener) {
    if (done) return;
    current = client.newCall(request);
    current.enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) { again(request, listener); }

      @Override public void onResponse(Call call, Response response) {
        try (Response answer = response) {
          if (answer.code() == 202) { again(request, listener); return; }
          if (answer.code() != 200) { if (finish()) listener.failed("Sign-in was refused"); return; }
          JSONObject approval;
          try { approval = new JSONObject(answer.body().string()); }
          catch (Exception unreadable) {
            if (finish()) listener.failed("Sign-in response could not be read");
            return;
          }
          if (finish()) listener.approved(approval);
        }
      }
    });
  }

  private synchronized void again(Request request, Listener listener) {
    if (!done) timer.schedule(() -> poll(request, listener), INTERVAL_MS, TimeUnit.MILLISECONDS);
  }

  /** True for the one caller that ends the poll. */
  private synchronized boolean finish() {
    if (done) return false;
    done = true;
    timer.shutdownNow();
    return true;
  }

  /** After this no request is sent and the listener hears nothing. */
  synchronized void cancel() {
    finish();
    if (current != null) current.cancel();
  }
}
