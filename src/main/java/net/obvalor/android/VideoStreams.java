package net.obvalor.android;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Serves videos, read chunk by chunk from the web layer, through a same-origin localhost URL. */
final class VideoStreams {
  static final int CHUNK = 512 * 1024;
  private static final Set<String> TYPES = Set.of("video/mp4", "video/webm", "video/ogg");
  /**
   * Upper size bound of 10 GiB, which keeps chunk indexes (at most 20480) well inside int range.
   */
  private static final long MAX = 10L << 30;
  /**
   * Chunk fetches allowed for one poster source; normal streams are not capped.
   */
  private static final int READ_ATTEMPTS = 32;
  /**
   * Caps outstanding chunk requests across all streams; the source count shares the same cap.
   */
  private static final int MAX_PENDING = 16;
  private static final int MAX_SOURCES = MAX_PENDING;

  private final Consumer<JSObject> emit;
  private final Map<String, Source> sources = new ConcurrentHashMap<>();
  private final Map<String, Pending> pending = new ConcurrentHashMap<>();

  private record Source(long size, String type) {}
  /**
   * expected is the exact byte length a reply must have for the read to succeed.
   */
  private record Pending(String source, int expected, CompletableFuture<byte[]> future) {}

  VideoStreams(Consumer<JSObject> emit) { this.emit = emit; }

  /**
   * Synchronized so the size check and the insert cannot interleave with another open or with the
   * pending-cap check in read.
   */
  synchronized String open(long size, String type) {
    if (sources.size() >= MAX_SOURCES || size <= 0 || size > MAX || !TYPES.contains(type)) throw new IllegalArgumentException("Invalid video");
    var id = UUID.randomUUID().toString();
    sources.put(id, new Source(size, type));
    return id;
  }

  void close(String id) {
    sources.remove(id);
    // Fails every waiting read of this source and tells the web layer to drop each request.
    pending.forEach((requestId, value) -> { if (value.source.equals(id)) cancel(requestId, value); });
  }

  void closeAll() { for (var id : sources.keySet()) close(id); }

  android.media.MediaDataSource posterSource(String id) throws IOException {
    var source = sources.get(id);
    if (source == null) throw new IOException("Video closed");
    // Covers the whole file with no skip allowance.
    var input = new VideoInput(id, source, 0, source.size - 1, 0);
    input.readBudget = READ_ATTEMPTS;
    return new android.media.MediaDataSource() {
      @Override public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (position < 0) throw new IOException("Invalid video offset");
        // Each readAt seeks absolutely, so reads within the last loaded chunk are served without a
        // new fetch; the method is synchronized because the shared input holds offset and chunk
        // state.
        input.offset = position;
        return input.read(buffer, offset, size);
      }

      @Override public long getSize() { return source.size; }

      @Override public void close() { input.close(); }
    };
  }

  /**
   * Unknown or already cancelled request ids are ignored; a missing or wrong-length payload fails
   * the waiting read instead of being served.
   */
  void reply(String requestId, byte[] data) {
    var value = pending.get(requestId);
    if (value == null) return;
    if (data == null || data.length != value.expected) value.future.completeExceptionally(new IOException("Video chunk unavailable"));
    else value.future.complete(data);
  }

  private void cancel(String requestId, Pending value) {
    // The conditional remove lets only one caller win, so each request is completed and announced
    // as cancelled at most once. It also runs after every fetch, answered or not, so the web layer
    // gets a cancel event for each request.
    if (!pending.remove(requestId, value)) return;
    value.future.completeExceptionally(new IOException("Video closed"));
    var event = new JSObject();
    event.put("type", "cancel");
    event.put("id", value.source);
    event.put("requestId", requestId);
    emit.accept(event);
  }

  static boolean owns(Uri uri) {
    // The authority must be exactly localhost, so any host with a port is not handled here.
    return "https".equals(uri.getScheme()) && "localhost".equals(uri.getAuthority()) && uri.getPath() != null && uri.getPath().startsWith("/_playeraudio_video/");
  }

  WebResourceResponse response(Uri uri, String method, String range) { return response(uri, method, range, false); }

  WebResourceResponse response(Uri uri, String method, String range, boolean webView) {
    if (!owns(uri)) return null;
    var id = uri.getLastPathSegment();
    var source = sources.get(id);
    // Unknown ids, queries and extra path segments all get 404.
    if (source == null || uri.getQuery() != null || !uri.getPath().equals("/_playeraudio_video/" + id)) return empty(404, "Not Found", Map.of());
    if (!method.equals("GET") && !method.equals("HEAD")) return empty(405, "Method Not Allowed", Map.of("Allow", "GET, HEAD"));
    long start = 0, end = source.size - 1, allowance = 0;
    if (range != null) {
      try {
        // Only a single range is accepted. For size 1000, "bytes=-200" gives 800-999,
        // "bytes=100-5000" is clamped to 100-999, and "bytes=500-100" or "bytes=-" gives 416.
        if (!range.matches("bytes=[0-9]*-[0-9]*")) throw new IllegalArgumentException();
        var value = range.substring(6).split("-", -1);
        if (value[0].isEmpty()) {
          var suffix = Long.parseLong(value[1]);
          if (suffix <= 0) throw new IllegalArgumentException();
          start = Math.max(0, source.size - suffix);
        } else {
          start = Long.parseLong(value[0]);
          if (!value[1].isEmpty()) end = Math.min(end, Long.parseLong(value[1]));
        }
        if (start > end || start >= source.size) throw new IllegalArgumentException();
      } catch (RuntimeException e) {
        return empty(416, "Range Not Satisfiable", Map.of("Content-Range", "bytes */" + source.size));
      }
    }
    // HEAD gets the same length and range headers as GET, but with an empty body.
    var headers = new HashMap<String, String>(Map.of(
        "Accept-Ranges", "bytes",
        "Content-Length", Long.toString(end - start + 1),
        "Cache-Control", "no-store",
        "X-Content-Type-Options", "nosniff",
        "Cross-Origin-Resource-Policy", "same-origin"));
    if (range != null) headers.put("Content-Range", "bytes " + start + "-" + end + "/" + source.size);
    // The WebView may skip up to the range start on the stream; those skips are acknowledged without reading.
    if (webView && range != null && !range.startsWith("bytes=-")) allowance = start;
    // VideoInput starts at the range start and stops after end, which is inclusive.
    var input = method.equals("HEAD") ? new ByteArrayInputStream(new byte[0]) : new VideoInput(id, source, start, end, allowance);
    return new WebResourceResponse(source.type, null, range == null ? 200 : 206, range == null ? "OK" : "Partial Content", headers, input);
  }

  private static WebResourceResponse empty(int status, String reason, Map<String, String> headers) {
    return new WebResourceResponse("text/plain", "UTF-8", status, reason, headers, new ByteArrayInputStream(new byte[0]));
  }

  private final class VideoInput extends InputStream {
    private final String id;
    private final Source source;
    private final long end;
    private long offset;
    private long seekAllowance;
    private byte[] chunk;
    /**
     * -1 means no chunk is held yet.
     */
    private int loaded = -1;
    private int readBudget = Integer.MAX_VALUE;
    /**
     * closed and request are volatile because close may run on another thread while a read waits.
     */
    private volatile boolean closed;
    private volatile String request;

    VideoInput(String id, Source source, long start, long end, long allowance) {
      this.id = id;
      this.source = source;
      offset = start;
      this.end = end;
      seekAllowance = allowance;
    }

    @Override public int available() {
      // Reports 0 when the sum exceeds int range.
      var value = Math.max(0, end - offset + 1) + seekAllowance;
      return value > Integer.MAX_VALUE ? 0 : (int) value;
    }

    @Override public long skip(long count) throws IOException {
      if (closed || !sources.containsKey(id)) throw new IOException("Video closed");
      if (count <= 0) return 0;
      // Allowance skips leave the offset alone. With start 1,000,000, skip(600000) returns 600000
      // and leaves 400000 of allowance.
      if (seekAllowance > 0) {
        var accepted = Math.min(Integer.MAX_VALUE, Math.min(count, seekAllowance));
        seekAllowance -= accepted;
        return accepted;
      }
      // Ordinary skips move the offset but never past end + 1.
      var advanced = Math.min(count, Math.max(0, end - offset + 1));
      offset += advanced;
      return advanced;
    }

    @Override public int read() throws IOException {
      var value = new byte[1];
      return read(value, 0, 1) == -1 ? -1 : value[0] & 0xff;
    }

    @Override public int read(byte[] buffer, int offsetInBuffer, int requested) throws IOException {
      Objects.checkFromIndexSize(offsetInBuffer, requested, buffer.length);
      if (requested == 0) return 0;
      if (closed || !sources.containsKey(id)) throw new IOException("Video closed");
      if (offset > end) return -1;
      // The first real read drops any unused allowance, so later skips move the offset.
      seekAllowance = 0;
      int index = (int) (offset / CHUNK);
      if (index != loaded) {
        if (readBudget-- <= 0) throw new IOException("Video preview read limit reached");
        // The final chunk may be short: a 1,300,000-byte file gets 1,300,000 − 1,048,576 = 251,424
        // for index 2.
        var expected = (int) Math.min(CHUNK, source.size - (long) index * CHUNK);
        var value = new Pending(id, expected, new CompletableFuture<>());
        var requestId = UUID.randomUUID().toString();
        request = requestId;
        // Locks the outer instance so the pending-count check and insert are atomic against other
        // readers and open.
        synchronized (VideoStreams.this) {
          if (pending.size() >= MAX_PENDING || closed || !sources.containsKey(id)) throw new IOException("Video unavailable");
          pending.put(requestId, value);
        }
        var event = new JSObject();
        event.put("type", "read");
        event.put("id", id);
        event.put("requestId", requestId);
        event.put("index", index);
        emit.accept(event);
        // loaded changes only on success, so a failed or timed-out fetch is retried on the next
        // read.
        try { chunk = value.future.get(30, TimeUnit.SECONDS); loaded = index; }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("Video interrupted", e); }
        catch (Exception e) { throw new IOException("Video chunk unavailable", e); }
        finally { VideoStreams.this.cancel(requestId, value); request = null; }
      }
      // Rechecked after waiting, since close may have run meanwhile and cleared chunk.
      if (closed || !sources.containsKey(id)) throw new IOException("Video closed");
      var content = chunk;
      if (content == null) throw new IOException("Video closed");
      var local = (int) (offset % CHUNK);
      // Limited by the request, the rest of the chunk and the range end. At offset 524000 a
      // request for 8192 copies 288 bytes, and the next read fetches chunk 1.
      var copied = (int) Math.min(Math.min(requested, content.length - local), end - offset + 1);
      System.arraycopy(content, local, buffer, offsetInBuffer, copied);
      offset += copied;
      return copied;
    }

    /**
     * Cancelling the in-flight request completes its future exceptionally, which wakes a read
     * blocked in get.
     */
    @Override public void close() {
      closed = true;
      chunk = null;
      var requestId = request;
      var value = requestId == null ? null : pending.get(requestId);
      if (value != null) VideoStreams.this.cancel(requestId, value);
    }
  }
}
