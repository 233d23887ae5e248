/*
 * Bridges a Capacitor web layer to native Android features. It runs HTTPS requests and secure
 * WebSockets on one shared OkHttp client, loads and saves an encrypted vault, and writes downloads
 * in chunks to a document the user picks. It also drives screen capture, call foreground services,
 * push registration, account approval polling and local video streams. In-flight work sits in
 * concurrent maps keyed by ids: caller ids for requests and sockets, generated UUIDs for
 * downloads. Results go back to JavaScript as resolved calls or as events through notifyListeners.
 * A default-network callback cancels open sockets when the network changes, and handleOnDestroy
 * tears all of this down.
 */
package net.obvalor.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "PlayerAudio")
public class PlayerAudioPlugin extends Plugin {
  /**
   * Set in load and cleared in handleOnDestroy only while it still points at this instance, so
   * destroying an older instance never clears a newer one.
   */
  static volatile PlayerAudioPlugin active;

  /**
   * Keyed by the caller's id. socketOpen allows at most 64 entries and refuses an id already
   * present. Entries leave on close, on failure or when invalidateSockets runs.
   */
  private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
  /**
   * Maps the caller's id to its OkHttp call so cancelRequest can find it. request refuses new work
   * once 64 are in flight.
   */
  private final Map<String, Call> requests = new ConcurrentHashMap<>();
  /**
   * Keyed by a generated UUID. saveStart refuses to begin once 3 downloads are open.
   */
  private final Map<String, Download> downloads = new ConcurrentHashMap<>();
  /**
   * Redirects are off, so a 3xx response reaches JavaScript with its own status and headers
   * instead of being followed. A ping every 25 seconds keeps sockets alive and lets dead
   * connections fail.
   */
  private final OkHttpClient client = new OkHttpClient.Builder()
    .followRedirects(false).followSslRedirects(false)
    .pingInterval(25, TimeUnit.SECONDS).build();
  private SecureVault vault;
  /**
   * Each of these three flags blocks a second picker of its kind while one is showing. Each is
   * cleared again in the matching activity callback.
   */
  private boolean choosingFile = false;
  private boolean choosingScreen = false;
  private boolean scanningKeys = false;
  /**
   * Anything the video streams report is forwarded to JavaScript as a "video" event.
   */
  final VideoStreams videos =
    new VideoStreams(value -> event("video", value));
  private final VideoPosters posters = new VideoPosters(videos);
  private ConnectivityManager connectivity;
  /**
   * Holds the default network last reported as available; onAvailable compares against it to
   * detect a switch.
   */
  private Network currentNetwork;
  /**
   * Holds the single open account approval. It is read and written only inside synchronized
   * methods, so the flows that start, finish and cancel an approval do not interleave.
   */
  private ApprovalFlight approval;
  private final ConnectivityManager.NetworkCallback networkCallback =
    new ConnectivityManager.NetworkCallback() {
      // The first report after registration finds currentNetwork null and cancels nothing. A later
      // switch, for example from Wi-Fi to mobile data, arrives with a different Network, so every
      // open socket is cancelled and reported as an error before the online event is sent.
      @Override public void onAvailable(Network network) {
        if (currentNetwork != null && !currentNetwork.equals(network)) {
          invalidateSockets();
        }
        currentNetwork = network;
        JSObject state = new JSObject();
        state.put("online", true);
        event("network", state);
      }

      @Override public void onLost(Network network) {
        // Losing a network that is no longer the default, such as the old one after a switch, is
        // ignored so the app is not wrongly marked offline.
        if (!network.equals(currentNetwork)) return;
        currentNetwork = null;
        invalidateSockets();
        JSObject state = new JSObject();
        state.put("online", false);
        event("network", state);
      }
    };

  /**
   * written counts the bytes stored so far and expected is the size declared in saveStart.
   * saveChunk refuses to go past expected, and saveFinish deletes the file unless the two are
   * equal.
   */
  private static final class Download {
    Uri uri; OutputStream output; long expected; long written;
    Download(Uri uri, OutputStream output, long expected) {
      this.uri = uri;
      this.output = output;
      this.expected = expected;
    }
  }

  /**
   * Pairs the pending JavaScript call with its poller. finishApproval compares object identity, so
   * a late result from a cancelled or replaced flight is dropped.
   */
  private static final class ApprovalFlight {
    final String id;
    final PluginCall call;
    final AccountApproval poller;
    ApprovalFlight(String id, PluginCall call, AccountApproval poller) {
      this.id = id;
      this.call = call;
      this.poller = poller;
    }
  }

  /**
   * The size must be a finite whole number. 1048576 passes, while 1.5 fails the double-versus-long
   * comparison, and a string, NaN or Infinity is refused too; every refusal lands in the generic
   * reject. The returned URL ends in the stream id.
   */
  @PluginMethod
  public void videoOpen(PluginCall call) {
    try {
      Object rawSize = call.getData().opt("size");
      if (!(rawSize instanceof Number) || !Double.isFinite(((Number)rawSize).doubleValue()) ||
        ((Number)rawSize).doubleValue() != ((Number)rawSize).longValue())
        throw new IllegalArgumentException();
      String id = videos.open(((Number)rawSize).longValue(), call.getString("type", ""));
      JSObject result = new JSObject();
      result.put("id", id);
      result.put("url", "https://localhost/_playeraudio_video/" + id);
      call.resolve(result);
    } catch (Exception e) {
      call.reject("Video could not open");
    }
  }

  /**
   * The poster is cancelled before its stream closes. An unknown id still resolves.
   */
  @PluginMethod
  public void videoClose(PluginCall call) {
    String id = call.getString("id", "");
    posters.cancel(id);
    videos.close(id);
    call.resolve();
  }

  /**
   * The poster result is passed straight to resolve; the failure callback turns into a rejection.
   */
  @PluginMethod
  public void videoPoster(PluginCall call) {
    posters.create(call.getString("id", ""), call::resolve,
      () -> call.reject("Video preview unavailable"));
  }

  @PluginMethod
  public void videoPosterCancel(PluginCall call) {
    posters.cancel(call.getString("id", ""));
    call.resolve();
  }

  /**
   * 700000 Base64 characters decode to at most 525000 bytes. A null chunk is passed on as null,
   * and malformed Base64 makes decode throw, which becomes a rejection.
   */
  @PluginMethod
  public void videoReply(PluginCall call) {
    String encoded = call.getString("data");
    try {
      if (encoded != null && encoded.length() > 700000)
        throw new IllegalArgumentException();
      videos.reply(call.getString("requestId", ""),
        encoded == null ? null : Base64.decode(encoded, Base64.NO_WRAP));
      call.resolve();
    } catch (Exception e) { call.reject("Invalid video chunk"); }
  }

  /**
   * remove(key, value) succeeds only while the entry still maps to that socket. A socket that its
   * own onFailure already removed, or that a reopen replaced, is therefore neither cancelled nor
   * reported twice.
   */
  private void invalidateSockets() {
    for (Map.Entry<String, WebSocket> entry : sockets.entrySet()) {
      if (!sockets.remove(entry.getKey(), entry.getValue())) continue;
      entry.getValue().cancel();
      JSObject state = new JSObject();
      state.put("id", entry.getKey());
      state.put("type", "error");
      event("socket", state);
    }
  }

  @Override
  public void load() {
    // The vault and the account service setting must be ready before any plugin method uses them.
    // Registering the default-network callback typically delivers the current network through
    // onAvailable right away.
    vault = new SecureVault(getContext());
    AccountApproval.service = getConfig().getString("accountService");
    active = this;
    connectivity = getContext().getSystemService(ConnectivityManager.class);
    connectivity.registerDefaultNetworkCallback(networkCallback);
  }

  @PluginMethod
  public void socketStatus(PluginCall call) {
    JSArray ids = new JSArray();
    for (String id : sockets.keySet()) ids.put(id);
    JSObject result = new JSObject(); result.put("ids", ids);
    call.resolve(result);
  }

  /**
   * Every event this plugin emits passes through here.
   */
  void event(String name, JSObject value) { notifyListeners(name, value); }

  /**
   * The id must have the 36-character shape of hex and dashes, and the device code must be 64 hex
   * characters. The signature must be 86 Base64 characters plus "==", 88 in all, which encodes 64
   * bytes. The timeout must be 1 to 600000 ms, ten minutes, and only one approval may be open.
   * Both listener outcomes hop to the UI thread and end in finishApproval.
   */
  @PluginMethod
  public synchronized void awaitAccountApproval(PluginCall call) {
    String id = call.getString("id", "");
    String deviceCode = call.getString("deviceCode", "");
    String signature = call.getString("signature", "");
    int timeoutMs = call.getInt("timeoutMs", 0);
    if (!id.matches("[a-f0-9-]{36}") || !deviceCode.matches("[a-f0-9]{64}") ||
      !signature.matches("[A-Za-z0-9+/]{86}=="))
      { call.reject("Invalid sign-in request"); return; }
    if (timeoutMs <= 0 || timeoutMs > 600000)
      { call.reject("Invalid sign-in timeout"); return; }
    if (approval != null)
      { call.reject("A sign-in request is already open"); return; }
    AccountApproval poller = new AccountApproval(client);
    ApprovalFlight flight = new ApprovalFlight(id, call, poller);
    approval = flight;
    poller.start(deviceCode, signature, timeoutMs,
      new AccountApproval.Listener() {
        @Override public void approved(JSONObject approval) {
          getActivity().runOnUiThread(() -> finishApproval(flight, approval, null));
        }

        @Override public void failed(String message) {
          getActivity().runOnUiThread(() -> finishApproval(flight, null, message));
        }
      });
  }

  /**
   * The identity check drops outcomes for a flight that was already cancelled or destroyed. The
   * approval JSON is re-parsed into a JSObject, and if that parse fails the call is rejected.
   */
  private synchronized void finishApproval(ApprovalFlight flight,
    JSONObject approval, String error) {
    if (this.approval != flight) return;
    this.approval = null;
    MainActivity.returnFromAccountApproval(getActivity());
    if (error != null) { flight.call.reject(error); return; }
    try { flight.call.resolve(new JSObject(approval.toString())); }
    catch (Exception rejected) { flight.call.reject("Invalid sign-in response"); }
  }

  /**
   * Only a matching id rejects the pending call, with code CANCELLED; the cancel call itself
   * resolves either way.
   */
  @PluginMethod
  public synchronized void cancelAccountApproval(PluginCall call) {
    if (approval != null && approval.id.equals(call.getString("id", ""))) {
      ApprovalFlight flight = approval;
      approval = null;
      flight.poller.cancel();
      flight.call.reject("Sign-in cancelled", "CANCELLED");
    }
    call.resolve();
  }

  /**
   * The account id must be "pa_" followed by 64 hex characters. When notifications are off or not
   * allowed, the stored settings are cleared and a null token is returned. commit writes the
   * settings synchronously before the token is requested, and the account is checked again once
   * the token arrives. If a later register or unregister changed it meanwhile, the token is
   * withheld as null.
   */
  @PluginMethod
  public void pushRegister(PluginCall call) {
    String accountId = call.getString("accountId", "");
    if (!accountId.matches("pa_[a-f0-9]{64}"))
      { call.reject("Invalid notification account"); return; }
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false)) &&
      PushService.allowed(getContext());
    if (!enabled) {
      PushService.clear(getContext());
      JSObject result = new JSObject(); result.put("token", JSONObject.NULL);
      call.resolve(result); return;
    }
    PushService.settings(getContext()).edit().putString("accountId", accountId)
      .putBoolean("enabled", true).commit();
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      if (!task.isSuccessful())
        { call.reject("Google Play services could not register notifications"); return; }
      JSObject result = new JSObject();
      result.put("token", accountId.equals(PushService.settings(getContext())
        .getString("accountId", "")) ? task.getResult() : JSONObject.NULL);
      call.resolve(result);
    });
  }

  @PluginMethod
  public void pushUnregister(PluginCall call) {
    PushService.clear(getContext()); call.resolve();
  }

  @PluginMethod
  public void notificationTarget(PluginCall call) {
    // The target is read before the launch intent's action is overwritten with ACTION_MAIN, so it
    // reflects the intent as it arrived.
    JSObject target = PushService.target(getActivity().getIntent());
    JSObject result = new JSObject();
    getActivity().getIntent().setAction(Intent.ACTION_MAIN);
    result.put("target", target == null ? JSONObject.NULL : target);
    call.resolve(result);
  }

  /**
   * A request is refused unless it has an id, fewer than 64 are in flight, and the URL is https
   * with a host and no user info. The method must be one of the listed ones, and a body may be up
   * to 24000000 Base64 characters, about 18000000 bytes. Cookie, Host and Origin headers are
   * dropped. Content-Type is kept both as a header and as the body's media type, and defaults to
   * octet-stream.
   */
  @PluginMethod
  public void request(PluginCall call) {
    String id = call.getString("id");
    String url = call.getString("url");
    String method = call.getString("method", "GET");
    try {
      Uri uri = Uri.parse(url);
      if (id == null || requests.size() >= 64 || !"https".equals(uri.getScheme()) ||
        uri.getUserInfo() != null || uri.getHost() == null ||
        !method.matches("GET|POST|PUT|DELETE|PATCH|HEAD|OPTIONS"))
        throw new Exception();
      Request.Builder builder = new Request.Builder().url(url);
      JSObject headers = call.getObject("headers", new JSObject());
      String contentType = "application/octet-stream";
      for (Iterator<String> keys = headers.keys(); keys.hasNext();) {
        String name = keys.next();
        if (name.equalsIgnoreCase("Content-Type")) contentType = headers.getString(name);
        if (!name.equalsIgnoreCase("Cookie") && !name.equalsIgnoreCase("Host") &&
          !name.equalsIgnoreCase("Origin"))
          builder.header(name, headers.getString(name));
      }
      String encoded = call.getString("body");
      if (encoded != null && encoded.length() > 24000000) throw new Exception();
      byte[] body = encoded == null ? new byte[0] :
        Base64.decode(encoded, Base64.NO_WRAP);
      // GET and HEAD get no body at all, because OkHttp refuses a request body for those methods.
      RequestBody requestBody = method.equals("GET") || method.equals("HEAD") ? null :
        RequestBody.create(body, MediaType.parse(contentType));
      Call requestCall = client.newCall(builder.method(method, requestBody).build());
      // Caps the whole call, connect through reading the body, at 60 seconds.
      requestCall.timeout().timeout(60, TimeUnit.SECONDS);
      requests.put(id, requestCall);
      requestCall.enqueue(new Callback() {
        // isCanceled separates a cancelRequest, code CANCELLED, from a real network failure, code
        // NETWORK_ERROR.
        @Override public void onFailure(Call requestCall, IOException e) {
          requests.remove(id);
          call.reject(requestCall.isCanceled() ? "Request cancelled" :
            "Network request failed", requestCall.isCanceled() ? "CANCELLED" :
            "NETWORK_ERROR");
        }

        @Override public void onResponse(Call requestCall, Response response) {
          // The response is read in 16 KB chunks and closed by try-with-resources. Passing
          // 24000000 bytes throws, and the call is rejected with NETWORK_ERROR.
          try (Response current = response) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (current.body() != null) {
              InputStream input = current.body().byteStream();
              byte[] chunk = new byte[16384]; int read;
              while ((read = input.read(chunk)) != -1) {
                if (data.size() + read > 24000000) throw new IOException("Response too large");
                data.write(chunk, 0, read);
              }
            }
            JSObject result = new JSObject(), outputHeaders = new JSObject();
            // Set-Cookie is withheld from JavaScript. header(name) returns only the last value of
            // a repeated header, so repeats collapse to one entry.
            for (String name : current.headers().names())
              if (!name.equalsIgnoreCase("Set-Cookie"))
                outputHeaders.put(name, current.header(name));
            result.put("status", current.code());
            result.put("headers", outputHeaders);
            result.put("body", Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP));
            call.resolve(result);
          } catch (IOException e) {
            call.reject("Network response could not be read", "NETWORK_ERROR");
          } catch (Exception e) {
            call.reject("Network response could not be read");
          } finally { requests.remove(id); }
        }
      });
    } catch (Exception e) { call.reject("Invalid network request"); }
  }

  @PluginMethod
  public void cancelRequest(PluginCall call) {
    // Removing the entry before cancelling means the call's onFailure reports "Request cancelled".
    // An unknown id still resolves.
    Call inProgress = requests.remove(call.getString("id", ""));
    if (inProgress != null) inProgress.cancel();
    call.resolve();
  }

  @PluginMethod
  public void loadVault(PluginCall call) {
    try { JSObject result = new JSObject(); result.put("value", vault.load()); call.resolve(result); }
    catch (Exception e) { call.reject("Your encrypted storage could not be opened. Do not clear app data unless you have recovery keys."); }
  }

  @PluginMethod
  public void saveVault(PluginCall call) {
    // Anything over 100000000 characters, or no value at all, is refused before the vault is
    // touched.
    String value = call.getString("value");
    if (value == null || value.length() > 100_000_000)
      { call.reject("Invalid vault size"); return; }
    try { vault.save(value); call.resolve(); }
    catch (Exception e) { call.reject("Could not save encrypted storage"); }
  }

  @PluginMethod
  public void scanKeyTransfer(PluginCall call) {
    // The flag is set before launch and cleared again if the scanner activity cannot start.
    if (scanningKeys) { call.reject("The QR scanner is already open"); return; }
    scanningKeys = true;
    try { startActivityForResult(call, new Intent(getContext(),
      KeyScannerActivity.class), "keyScanResult"); }
    catch (Exception e) {
      scanningKeys = false;
      call.reject("The QR scanner could not open. Try again.");
    }
  }

  @ActivityCallback
  private void keyScanResult(PluginCall call, ActivityResult result) {
    // The flag is cleared before the null check, because Capacitor passes a null call when the
    // saved call is gone.
    scanningKeys = false;
    if (call == null) return;
    Intent data = result.getData();
    // RESULT_FIRST_USER means the scanner failed.
    if (result.getResultCode() == Activity.RESULT_FIRST_USER) {
      call.reject(data == null ? "The QR scanner could not read the camera." :
        data.getStringExtra("error"));
      return;
    }
    // Any other outcome, such as the user backing out, resolves with a null value instead of
    // rejecting.
    String value = result.getResultCode() == Activity.RESULT_OK && data != null ?
      data.getStringExtra("keyTransfer") : null;
    JSObject response = new JSObject();
    response.put("value", value == null ? JSONObject.NULL : value);
    call.resolve(response);
  }

  @PluginMethod
  public void setPrivateScreen(PluginCall call) {
    // Window flags are changed on the UI thread. A missing or false "enabled" clears FLAG_SECURE.
    getActivity().runOnUiThread(() -> {
      if (Boolean.TRUE.equals(call.getBoolean("enabled")))
        getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
      else getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
      call.resolve();
    });
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    // Opens this app's own details page in system settings.
    getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.parse("package:" + getContext().getPackageName())));
    call.resolve();
  }

  @PluginMethod
  public void socketOpen(PluginCall call) {
    String id = call.getString("id"), url = call.getString("url");
    try {
      Uri uri = Uri.parse(url);
      // A socket is refused unless it has an id, fewer than 64 sockets are open and the id is
      // unused. The URL must be wss with a host, no user info and no fragment. Each subprotocol
      // must consist only of HTTP token characters and is joined as "a, b" into one header.
      if (id == null || sockets.size() >= 64 || sockets.containsKey(id) ||
        !"wss".equals(uri.getScheme()) || uri.getHost() == null ||
        uri.getUserInfo() != null || uri.getFragment() != null)
        throw new Exception();
      JSONArray protocols = call.getArray("protocols", new JSArray());
      StringBuilder protocolHeader = new StringBuilder();
      for (int i = 0; i < protocols.length(); i++) {
        String protocol = protocols.getString(i);
        if (!protocol.matches("[!#$%&'*+\\-.^_`|~0-9a-zA-Z]+"))
          throw new Exception();
        if (i > 0) protocolHeader.append(", ");
        protocolHeader.append(protocol);
      }
      Request.Builder request = new Request.Builder().url(url);
      if (protocolHeader.length() > 0)
        request.header("Sec-WebSocket-Protocol", protocolHeader.toString());
      // The socket is stored under the same lock that its failure callback takes, so a failure that
      // comes before the put still finds it and removes it.
      synchronized (sockets) {
      WebSocket socket = client.newWebSocket(request.build(), new WebSocketListener() {
        private JSObject packet(String type) { JSObject p=new JSObject(); p.put("id",id); p.put("type",type); return p; }
        @Override public void onOpen(WebSocket webSocket, Response response) {
          // A server-chosen protocol must be empty or one the caller requested; otherwise the
          // socket is cancelled and no open event is sent.
          String selected = response.header("Sec-WebSocket-Protocol", "");
          boolean allowed = selected.isEmpty();
          for (int i = 0; i < protocols.length(); i++)
            if (selected.equals(protocols.optString(i))) allowed = true;
          if (!allowed) { webSocket.cancel(); return; }
          JSObject p = packet("open"); p.put("protocol", selected); event("socket",p);
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
          // 1009 is the WebSocket close code for a message too big to process.
          if (text.length() > 24000000) { webSocket.close(1009, "Frame too large"); return; }
          JSObject p=packet("message"); p.put("data",text); event("socket",p);
        }

        @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
          if (bytes.size() > 24000000) { webSocket.close(1009, "Frame too large"); return; }
          // Binary frames travel as Base64, with binary set so the web side can tell them from
          // text.
          JSObject p=packet("message"); p.put("data",bytes.base64()); p.put("binary",true); event("socket",p);
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
          // Send the mandatory close reply. 1005 stands for a close frame without a code, and may not
          // be sent, so that reply carries 1000.
          webSocket.close(code == 1005 ? 1000 : code, reason);
        }

        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
          // Reports the final close code and reason once the closing handshake completes.
          sockets.remove(id); JSObject p = packet("close"); p.put("code",code); p.put("reason",reason); event("socket",p);
        }

        @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
          // Only this socket's own entry is removed. A socket that invalidateSockets already removed
          // and reported, or that a new socket replaced under the same id, reports nothing here.
          synchronized (sockets) { if (!sockets.remove(id, webSocket)) return; }
          event("socket",packet("error"));
        }
      });
      // The put happens inside the lock described above.
      sockets.put(id, socket); }
      call.resolve();
    } catch (Exception e) { call.reject("Could not open secure socket"); }
  }

  @PluginMethod public void socketSend(PluginCall call) {
    // Sends text frames only. send returns false once OkHttp will not queue the frame, for example
    // after closing has begun.
    WebSocket socket=sockets.get(call.getString("id","")); String data=call.getString("data");
    if(socket==null||data==null||data.length()>24000000||!socket.send(data)) call.reject("Socket send failed");
    else call.resolve();
  }

  @PluginMethod public void socketClose(PluginCall call) {
    // The code defaults to 1000. OkHttp throws on an invalid close code, which becomes a
    // rejection. The entry stays in the map until onClosed.
    WebSocket socket=sockets.get(call.getString("id","")); int code=call.getInt("code",1000); String reason=call.getString("reason","");
    try{if(socket!=null)socket.close(code,reason); call.resolve();}catch(Exception e){call.reject("Could not close socket");}
  }

  @PluginMethod public void saveStart(PluginCall call) {
    // Picking the destination is limited to one at a time, and at most 3 downloads may be open.
    if(choosingFile||downloads.size()>=3)
    { call.reject("Finish the current file first"); return; }
    // Slashes, backslashes and control characters become underscores, so "a/b.txt" is offered as
    // "a_b.txt". The size must be 0 to 2000000000 bytes.
    String name=call.getString("name","download").replaceAll("[/\\\\\\x00-\\x1f]","_");
    long expected=call.getLong("size",-1L); if(expected<0||expected>2_000_000_000L) { call.reject("Invalid download size"); return; }
    choosingFile=true;
    Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
      .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE,name);
    startActivityForResult(call,intent,"fileChosen");
  }

  /**
   * Backing out of the picker resolves with a null id rather than rejecting. Mode "wt" truncates
   * an existing file. The expected size is read again from the same call that saveStart received.
   */
  @ActivityCallback private void fileChosen(PluginCall call,ActivityResult result) {
    choosingFile=false;
    if(call==null)return;
    if(result.getResultCode()!=Activity.RESULT_OK||result.getData()==null
      ||result.getData().getData()==null)
    { JSObject r=new JSObject(); r.put("id",JSONObject.NULL); call.resolve(r); return; }
    try {
      Uri uri=result.getData().getData();
      OutputStream output=getContext().getContentResolver().openOutputStream(uri,"wt");
      if(output==null)throw new Exception();
      String id=UUID.randomUUID().toString();
      downloads.put(id,new Download(uri,output,call.getLong("size",0L)));
      JSObject response=new JSObject(); response.put("id",id); call.resolve(response);
    } catch(Exception e){call.reject("Could not open destination file");}
  }

  /**
   * 2000000 Base64 characters decode to about 1500000 bytes per chunk. With expected 10 and
   * written 8, a 3-byte chunk is refused and nothing is written. After a failed chunk the download
   * stays registered until saveFinish.
   */
  @PluginMethod public void saveChunk(PluginCall call) {
    Download download=downloads.get(call.getString("id","")); String encoded=call.getString("data","");
    try {
      if(download==null||encoded.length()>2_000_000)throw new Exception();
      byte[] bytes=Base64.decode(encoded,Base64.NO_WRAP);
      if(download.written+bytes.length>download.expected)throw new Exception();
      download.output.write(bytes); download.written+=bytes.length; call.resolve();
    } catch(Exception e){call.reject("File write failed");}
  }

  @PluginMethod public void saveFinish(PluginCall call) {
    // The entry is removed first, so a second finish for the same id simply resolves.
    Download download=downloads.remove(call.getString("id","")); if(download==null){call.resolve();return;}
    boolean save=Boolean.TRUE.equals(call.getBoolean("commit"));
    try {
      download.output.close();
      // Without commit the partial file is deleted and the call resolves. With commit but a short
      // write, for example 90 of 100 bytes, the file is deleted and the call rejects.
      if(!save||download.written!=download.expected)
      { DocumentsContract.deleteDocument(getContext().getContentResolver(),download.uri); if(save)throw new Exception(); }
      call.resolve();
    } catch(Exception e){call.reject("Download could not be completed");}
  }

  @PluginMethod public void startProjection(PluginCall call) {
    // Only one share may run; the service's static running flag covers a share that outlived the
    // picker.
    if(choosingScreen||ProjectionService.running)
    { call.reject("A screen share is already active"); return; }
    choosingScreen=true;
    MediaProjectionManager manager=(MediaProjectionManager)getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    startActivityForResult(call,manager.createScreenCaptureIntent(),"screenChosen");
  }

  @ActivityCallback private void screenChosen(PluginCall call,ActivityResult result) {
    choosingScreen=false;
    if(call==null)return;
    if(result.getResultCode()!=Activity.RESULT_OK||result.getData()==null)
    { call.reject("Screen sharing was cancelled"); return; }
    // The grant intent and result code go to the foreground service together with a new id that is
    // returned to JavaScript.
    String id=UUID.randomUUID().toString();
    Intent intent=new Intent(getContext(),ProjectionService.class)
      .putExtra("code",result.getResultCode()).putExtra("grant",result.getData()).putExtra("id",id);
    try{
      ContextCompat.startForegroundService(getContext(),intent);
      JSObject response=new JSObject(); response.put("id",id); call.resolve(response);
    } catch(Exception e){call.reject("Android could not start screen sharing");}
  }

  @PluginMethod public void stopProjection(PluginCall call) {
    getContext().stopService(new Intent(getContext(),ProjectionService.class));
    call.resolve();
  }

  @PluginMethod public void projectionAck(PluginCall call) {
    // Only resets the static ProjectionService.awaitingFrame flag; the call always resolves.
    ProjectionService.awaitingFrame=false;
    call.resolve();
  }

  @PluginMethod
  public void setCallState(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      String sessionId = call.getString("sessionId", "");
      Intent intent = new Intent(getContext(), CallService.class)
        .putExtra("sessionId", sessionId).putExtra("name", call.getString("name", "Call"))
        .putExtra("camera", call.getBoolean("camera", false))
        .putExtra("video", call.getBoolean("video", false))
        .putExtra("muted", call.getBoolean("muted", false))
        .putExtra("held", call.getBoolean("held", false));
      try {
        // An active call with a session id starts or updates the foreground service. Otherwise
        // "finish" is sent only when the running service holds that same session, so an inactive
        // update for an old session cannot end a newer call.
        if (Boolean.TRUE.equals(call.getBoolean("active")) && !sessionId.isEmpty())
          ContextCompat.startForegroundService(getContext(), intent);
        else if (CallService.instance != null &&
          sessionId.equals(CallService.instance.sessionId))
          getContext().startService(intent.setAction("finish"));
        call.resolve();
      } catch (Exception e) {
        call.reject("Android could not keep this call active");
      }
    });
  }

  @PluginMethod
  public void callActionResult(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // The acknowledgement is dropped if no call service is running, but the call still resolves.
      if (CallService.instance != null) CallService.instance.acknowledge(
        call.getString("sessionId", ""), call.getString("requestId", ""),
        call.getBoolean("applied", false));
      call.resolve();
    });
  }

  @PluginMethod
  public void callRoutes(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      CallService service = CallService.instance;
      // Without a running service and telecom link, this returns an empty result of the same shape
      // instead of rejecting.
      if (service == null || service.telecom == null) {
        JSObject empty = new JSObject();
        empty.put("sessionId", ""); empty.put("current", "");
        empty.put("endpoints", new JSArray());
        call.resolve(empty);
      } else call.resolve(service.telecom.routes());
    });
  }

  @PluginMethod
  public void audioRoute(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      CallService service = CallService.instance;
      // A missing or different session id counts as an ended call. Otherwise the call is handed to
      // telecom, which resolves or rejects it.
      if (service == null || service.telecom == null ||
        !service.sessionId.equals(call.getString("sessionId")))
        call.reject("This call has ended");
      else service.telecom.route(call.getString("id", ""), call);
    });
  }

  @PluginMethod
  public void resumeCall(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      CallService service = CallService.instance;
      // This uses the same session check as audioRoute, and telecom settles the call.
      if (service == null || service.telecom == null ||
        !service.sessionId.equals(call.getString("sessionId")))
        call.reject("This call has ended");
      else service.telecom.resume(call);
    });
  }

  @Override
  protected synchronized void handleOnDestroy() {
    posters.close();
    videos.closeAll();
    if (connectivity != null)
      connectivity.unregisterNetworkCallback(networkCallback);
    if (approval != null) { approval.poller.cancel(); approval = null; }
    if (active == this) active = null; for (Call request : requests.values()) request.cancel();
    requests.clear(); for (WebSocket socket : sockets.values()) socket.cancel();
    sockets.clear(); for (Download download : downloads.values())
    { try { download.output.close(); DocumentsContract.deleteDocument
      (getContext().getContentResolver(), download.uri); }catch(Exception ignored){} }
    downloads.clear();
    getContext().stopService(new Intent(getContext(), ProjectionService.class));
    getContext().stopService(new Intent(getContext(), CallService.class));
    client.dispatcher().executorService().shutdown();
  }
}
