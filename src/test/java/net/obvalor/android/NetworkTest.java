package net.obvalor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

/** Native HTTPS requests and secure sockets against a TLS server on this machine (jobs 4 and 5). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
  private final MockWebServer server = new MockWebServer();
  private final List<String> heard = new CopyOnWriteArrayList<>();
  private Web web;
  private String base;

  /** A TLS server whose certificate this machine's trust store (the device's, here) trusts. */
  @Before public void serve() throws Exception {
    var certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
    server.start();
    var trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("local", certificate.certificate());
    var file = File.createTempFile("trust", ".p12");
    try (var out = new FileOutputStream(file)) { trust.store(out, "changeit".toCharArray()); }
    System.setProperty("javax.net.ssl.trustStore", file.getPath());
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    web = new Web();
    base = "https://localhost:" + server.getPort();
  }

  @After public void stop() throws Exception { server.shutdown(); }

  @Test public void requestReturnsStatusHeadersAndBodyWithoutForbiddenHeaders() throws Exception {
    server.enqueue(new MockResponse().setBody("hello").addHeader("X-Answer", "42").addHeader("Set-Cookie", "a=b"));
    var headers = new JSObject().put("X-Ask", "1").put("Cookie", "c=d");
    var reply = web.call("request", "id", "r1", "url", base + "/hi", "method", "POST", "headers", headers, "body", "AAE=").data();
    assertEquals(200, reply.getInteger("status").intValue());
    assertEquals("42", reply.getJSObject("headers").getString("x-answer"));
    assertFalse(reply.getJSObject("headers").has("set-cookie"));
    assertEquals("hello", new String(Base64.decode(reply.getString("body"), Base64.DEFAULT)));
    var sent = server.takeRequest();
    assertEquals("1", sent.getHeader("X-Ask"));
    assertNull(sent.getHeader("Cookie"));
    assertEquals(2, sent.getBodySize());
  }

  @Test public void redirectsAnswerAsIsBadRequestsRejectAndCancelRejects() {
    server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/elsewhere"));
    var moved = web.call("request", "id", "r1", "url", base + "/old").data();
    assertEquals(302, moved.getInteger("status").intValue());
    assertEquals("/elsewhere", moved.getJSObject("headers").getString("location"));
    assertEquals("Invalid network request", web.call("request", "id", "r2", "url", "http://localhost:" + server.getPort()).message());
    server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
    var slow = web.send("request", "id", "r3", "url", base + "/slow");
    web.call("cancelRequest", "id", "r3");
    assertEquals("CANCELLED", web.reply(slow).data().getString("code"));
  }

  private void acceptSocket() {
    server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
      @Override public void onOpen(WebSocket socket, Response response) { socket.send("hi"); socket.send(ByteString.of((byte) 1, (byte) 2)); }
      @Override public void onMessage(WebSocket socket, String text) { heard.add(text); }
      @Override public void onClosing(WebSocket socket, int code, String reason) { heard.add(code + " " + reason); socket.close(code, reason); }
    }));
  }

  @Test public void socketCarriesMessagesBothWaysAndCloses() throws Exception {
    acceptSocket();
    var events = web.listen("socket");
    assertTrue(web.call("socketOpen", "id", "s1", "url", "wss://localhost:" + server.getPort() + "/ws").ok());
    Web.waitFor(() -> events.size() >= 3);
    assertEquals("open", events.get(0).data().getString("type"));
    assertEquals("hi", events.get(1).data().getString("data"));
    assertEquals("AQI=", events.get(2).data().getString("data"));
    assertTrue(events.get(2).data().getBool("binary"));
    assertTrue(web.call("socketSend", "id", "s1", "data", "ping").ok());
    assertEquals(new JSArray().put("s1").toString(), web.call("socketStatus").data().getJSONArray("ids").toString());
    web.call("socketClose", "id", "s1", "code", 4000, "reason", "bye");
    Web.waitFor(() -> events.size() >= 4);
    assertEquals(List.of("ping", "4000 bye"), heard);
    assertEquals("close", events.get(3).data().getString("type"));
    assertEquals(4000, events.get(3).data().getInteger("code").intValue());
  }

  @Test public void socketRefusalsAndNetworkChangesFailOpenSockets() {
    var wss = "wss://localhost:" + server.getPort() + "/ws";
    assertFalse(web.call("socketOpen", "id", "s0", "url", wss, "protocols", new JSArray().put("a b")).ok());
    acceptSocket();
    var sockets = web.listen("socket");
    var network = web.listen("network");
    web.call("socketOpen", "id", "s1", "url", wss);
    assertFalse(web.call("socketOpen", "id", "s1", "url", wss).ok());
    Web.waitFor(() -> sockets.size() >= 3);
    var callback = shadowOf(web.activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
    callback.onAvailable(ShadowNetwork.newInstance(1));
    assertEquals(3, sockets.size());
    callback.onAvailable(ShadowNetwork.newInstance(2));
    Web.waitFor(() -> sockets.size() >= 4 && network.size() >= 2);
    assertEquals("error", sockets.get(3).data().getString("type"));
    callback.onLost(ShadowNetwork.newInstance(2));
    Web.waitFor(() -> network.size() >= 3);
    assertFalse(network.get(2).data().getBool("online"));
  }
}
