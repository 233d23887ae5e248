package net.obvalor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Waiting for an account approval against the account service's stand-in (job 8). */
@RunWith(RobolectricTestRunner.class)
public class ApprovalTest {
  private static final String ID = "0123abcd-0123-abcd-0123-0123456789ab";
  private static final String CODE = "ab".repeat(32);
  private static final String SIGNATURE = "A".repeat(86) + "==";
  /** The account service's stand-in, at the address that capacitor.config.json names. */
  private final MockWebServer service = new MockWebServer();
  private Web web;

  @Before public void start() throws Exception {
    var pending = new QueueDispatcher();
    pending.setFailFast(new MockResponse().setResponseCode(202));
    service.setDispatcher(pending);
    service.start(18231);
    web = new Web();
  }

  @After public void stop() throws Exception { service.shutdown(); }

  private String await(int timeoutMs) {
    return web.send("awaitAccountApproval", "id", ID, "deviceCode", CODE, "signature", SIGNATURE, "timeoutMs", timeoutMs);
  }

  @Test public void approvalAfterPendingResolvesAndReturnsToTheApp() throws Exception {
    service.enqueue(new MockResponse().setResponseCode(202));
    service.enqueue(new MockResponse().setBody("{\"accountId\":\"pa_1\"}"));
    var reply = web.reply(await(10_000));
    assertEquals("pa_1", reply.data().getString("accountId"));
    assertEquals(2, service.getRequestCount());
    var sent = new JSONObject(service.takeRequest().getBody().readUtf8());
    assertEquals(CODE, sent.getString("deviceCode"));
    assertEquals(SIGNATURE, sent.getString("signature"));
    var front = shadowOf(web.activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
    assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
  }

  @Test public void refusalTimeoutCancelAndInputChecks() throws Exception {
    service.enqueue(new MockResponse().setResponseCode(403));
    assertEquals("Sign-in was refused", web.reply(await(10_000)).message());
    assertEquals("Sign-in timed out", web.reply(await(1500)).message());

    var waiting = await(10_000);
    assertEquals("A sign-in request is already open", web.reply(await(10_000)).message());
    web.call("cancelAccountApproval", "id", ID);
    assertEquals("CANCELLED", web.reply(waiting).data().getString("code"));
    int count = service.getRequestCount();
    Thread.sleep(1500);
    assertEquals(count, service.getRequestCount());

    assertEquals("Invalid sign-in request", web.call("awaitAccountApproval", "id", ID, "deviceCode", "xyz",
      "signature", SIGNATURE, "timeoutMs", 1000).message());
    assertEquals("Invalid sign-in timeout", web.reply(await(600_001)).message());
  }
}
