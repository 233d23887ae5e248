/*
 * Exercises video streaming by asking the activity's WebViewClient to intercept requests for the
 * URL that videoOpen returns, while playing the page's side. Each read event on the video channel
 * asks for one chunk by index and is answered with videoReply carrying Base64 bytes. Posters go
 * through videoPoster, with metadata and frames registered on the shadow MediaMetadataRetriever.
 * SlowDecoder can hold the decoder, so a cancel meets a call that is still waiting.
 */
package net.obvalor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Video streaming to the WebView and posters (jobs 2 and 3). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoTest.SlowDecoder.class)
public class VideoTest {
  /**
   * One full chunk plus 1000 bytes, so a whole read takes two chunks and the second one is short.
   */
  private static final int SIZE = VideoStreams.CHUNK + 1000;
  private final byte[] video = new byte[SIZE];
  private Web web;
  private List<Web.Reply> events;
  private String id, url;

  @Before public void open() {
    for (int i = 0; i < SIZE; i++) video[i] = (byte) (i % 251);
    web = new Web();
    // Every video event lands in this list; read uses its size to tell new events from ones
    // already answered.
    events = web.listen("video");
    var opened = web.call("videoOpen", "size", SIZE, "type", "video/mp4").data();
    id = opened.getString("id");
    url = opened.getString("url");
  }

  private WebResourceResponse fetch(String address, String method, String range) {
    var view = web.activity.getBridge().getWebView();
    // Calls the client's interceptor directly with a bare request; the range header goes under a
    // lower-case key.
    return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(address); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return range == null ? Map.of() : Map.of("range", range); }
    });
  }

  /** Reads the body on the WebView's side while answering each read event as the page does. */
  private byte[] read(WebResourceResponse response, int shortBy) throws Exception {
    var body = new CompletableFuture<byte[]>();
    int answered = events.size();
    // The body is read on its own thread because getData blocks until replies arrive, and those
    // replies are sent from this thread.
    new Thread(() -> {
      try { body.complete(response.getData().readAllBytes()); } catch (Exception e) { body.completeExceptionally(e); }
    }).start();
    while (!body.isDone()) {
      int seen = answered;
      Web.waitFor(() -> events.size() > seen || body.isDone());
      for (; answered < events.size(); answered++) {
        var event = events.get(answered).data();
        if (!"read".equals(event.getString("type"))) continue;
        // Example: index 1 starts at CHUNK and ends at SIZE, giving the last 1000 bytes; shortBy
        // cuts each reply that many bytes below the expected length.
        int start = event.getInt("index") * VideoStreams.CHUNK;
        var chunk = Arrays.copyOfRange(video, start, Math.min(SIZE, start + VideoStreams.CHUNK) - shortBy);
        web.call("videoReply", "requestId", event.getString("requestId"), "data", Base64.encodeToString(chunk, Base64.NO_WRAP));
      }
    }
    // A failed read surfaces here as an ExecutionException whose cause is the reader's exception.
    return body.get();
  }

  @Test public void streamsTheWholeVideoChunkByChunkThenCloses() throws Exception {
    var response = fetch(url, "GET", null);
    assertEquals(200, response.getStatusCode());
    assertEquals(Integer.toString(SIZE), response.getResponseHeaders().get("Content-Length"));
    assertArrayEquals(video, read(response, 0));
    assertTrue(web.call("videoClose", "id", id).ok());
    assertEquals(404, fetch(url, "GET", null).getStatusCode());
  }

  @Test public void rangesHeadAndRefusals() throws Exception {
    var middle = fetch(url, "GET", "bytes=10-19");
    assertEquals(206, middle.getStatusCode());
    // The range end is inclusive, so 10-19 covers ten bytes, and the total size follows the slash.
    assertEquals("bytes 10-19/" + SIZE, middle.getResponseHeaders().get("Content-Range"));
    assertArrayEquals(Arrays.copyOfRange(video, 10, 20), read(middle, 0));
    // An open end runs from CHUNK to the last byte, the 1000-byte tail; bytes=-5 on the next line
    // is a suffix range, the last five bytes.
    assertArrayEquals(Arrays.copyOfRange(video, VideoStreams.CHUNK, SIZE), read(fetch(url, "GET", "bytes=" + VideoStreams.CHUNK + "-"), 0));
    assertArrayEquals(Arrays.copyOfRange(video, SIZE - 5, SIZE), read(fetch(url, "GET", "bytes=-5"), 0));
    var head = fetch(url, "HEAD", null);
    assertEquals(200, head.getStatusCode());
    assertEquals(0, head.getData().readAllBytes().length);
    assertEquals(405, fetch(url, "POST", null).getStatusCode());
    // A start after the end, as in 9-2, must get 416.
    assertEquals(416, fetch(url, "GET", "bytes=9-2").getStatusCode());
  }

  @Test public void aWrongLengthReplyOrACloseFailsTheRead() throws Exception {
    // With shortBy 1, the reply for chunk 0 is one byte short, which must fail the read with an
    // IOException.
    var error = assertThrows(Exception.class, () -> read(fetch(url, "GET", "bytes=0-9"), 1));
    assertTrue(error.getCause() instanceof IOException);
    var pending = fetch(url, "GET", null).getData();
    int before = events.size();
    // This single read blocks on a reply that never comes, until videoClose ends the stream.
    var reading = CompletableFuture.runAsync(() -> { try { pending.read(); } catch (IOException e) { throw new RuntimeException(e); } });
    Web.waitFor(() -> events.size() > before);
    web.call("videoClose", "id", id);
    Web.waitFor(reading::isDone);
    assertTrue(reading.isCompletedExceptionally());
    // The event at before is the read request; the next one must be its cancel.
    assertEquals("cancel", events.get(before + 1).data().getString("type"));
  }

  @Test public void posterIsAJpegWithin640x360() {
    var source = DataSource.toDataSource((MediaDataSource) null);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
    // A 1280x720 frame is registered at 400 000 µs, a tenth of the 4000 ms duration, as the answer
    // to a request scaled to 640x360.
    ShadowMediaMetadataRetriever.addScaledFrame(source, 400_000, 640, 360, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
    var poster = web.call("videoPoster", "id", id).data();
    assertEquals(640, poster.getInteger("width").intValue());
    assertEquals(360, poster.getInteger("height").intValue());
    // Stripping the JPEG data-URL prefix leaves Base64 that must decode to an image 640 pixels
    // wide.
    var jpeg = Base64.decode(poster.getString("url").substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
    assertEquals(640, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
  }

  @Test public void unreadableVideoRejectsAndCancelRejectsTheWaitingCall() {
    // No metadata or frame is registered in this test, so the first poster request is rejected.
    assertEquals("Video preview unavailable", web.call("videoPoster", "id", id).message());
    // A latch of one makes setDataSource block, keeping the next poster call waiting while it is
    // cancelled.
    SlowDecoder.release = new CountDownLatch(1);
    var waiting = web.send("videoPoster", "id", id);
    web.call("videoPosterCancel", "id", id);
    assertEquals("Video preview unavailable", web.reply(waiting).message());
    // Releases the blocked decoder so its thread does not stay stuck after the test.
    SlowDecoder.release.countDown();
  }

  /** The device's decoder, slow to open a source while a run holds it. */
  @Implements(MediaMetadataRetriever.class)
  public static class SlowDecoder extends ShadowMediaMetadataRetriever {
    /**
     * It starts at count 0, so await returns at once and the other tests are not delayed; volatile
     * lets the decoder's thread see a latch the test swaps in.
     */
    static volatile CountDownLatch release = new CountDownLatch(0);

    @Implementation @Override protected void setDataSource(MediaDataSource source) {
      // On interrupt, the flag is restored and the source is set anyway.
      try { release.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      super.setDataSource(source);
    }
  }
}
