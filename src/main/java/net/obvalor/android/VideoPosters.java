/*
 * create asks VideoStreams for a MediaDataSource and registers a Job under the ID. It then arms a
 * 12-second timeout on the single clock thread and submits the job to the two-thread pool.
 * Success, decode error, timeout, cancel, rejection by the pool and close all end in Job.finish.
 * Its AtomicBoolean lets only the first call act, so each request gets one callback and its source
 * is closed once. The jobs map blocks duplicate IDs and lets cancel and close reach outstanding
 * jobs.
 */
package net.obvalor.android;

import android.graphics.Bitmap;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Extracts one small JPEG poster frame per video ID on a bounded worker pool, with a 12 s timeout
 * and a pixel budget, and returns it as a data URL.
 */
final class VideoPosters implements AutoCloseable {
    private final VideoStreams streams;
    /**
     * Two threads and 14 queue slots allow at most 16 jobs in the pool; a 17th makes execute
     * throw, and create turns that into a failure.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(14));
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    VideoPosters(VideoStreams streams) {
        this.streams = streams;
        // Idle core threads exit after 30 seconds, so the pool holds no threads between bursts.
        workers.allowCoreThreadTimeOut(true);
    }

    /** Queues (or immediately rejects) one job; a second request for a running ID fails. */
    synchronized void create(String id, Consumer<JSObject> success, Runnable failure) {
        // After close, the request fails at once without opening a source.
        if (workers.isShutdown()) { failure.run(); return; }
        try {
            MediaDataSource data = streams.posterSource(id);
            Job job = new Job(id, data, success, failure);
            // A duplicate ID closes only the new source and fails only the new request; the
            // earlier job keeps running.
            if (jobs.putIfAbsent(id, job) != null) { data.close(); failure.run(); return; }
            // The timeout is armed before execute, so a job still waiting in the queue also fails
            // after 12 seconds.
            job.timeout = clock.schedule(() -> job.finish(null), 12, TimeUnit.SECONDS);
            try {
                workers.execute(job);
            } catch (RejectedExecutionException e) {
                job.finish(null);
            }
        } catch (Exception e) { failure.run(); }
    }

    /** Fails a queued or running job for this ID. */
    void cancel(String id) {
        Job job = jobs.get(id);
        // Not synchronized: if this races a timeout or completion, the AtomicBoolean in finish
        // still allows one callback. A decode already running is not interrupted; run notices at
        // its next finished check, or its own finish call returns early.
        if (job != null) job.finish(null);
    }

    /** Fails every outstanding job, closing its source, and stops both executors. */
    @Override
    public synchronized void close() {
        // finish removes entries while this loop iterates; ConcurrentHashMap iterators allow that.
        // shutdownNow then interrupts workers still decoding.
        for (Job job : jobs.values()) job.finish(null);
        workers.shutdownNow();
        clock.shutdownNow();
    }

    private final class Job implements Runnable {
        final String id; final MediaDataSource data; final Consumer<JSObject> success; final Runnable failure;
        final AtomicBoolean finished = new AtomicBoolean();
        volatile ScheduledFuture<?> timeout;

        Job(String id, MediaDataSource data, Consumer<JSObject> success, Runnable failure) {
            this.id = id; this.data = data; this.success = success; this.failure = failure;
        }

        /** Runs at most once from timeout, teardown, or normal completion. */
        void finish(JSObject response) {
            if (!finished.compareAndSet(false, true)) return;
            // The two-argument remove deletes the entry only while it still maps to this job.
            jobs.remove(id, this);
            // Takes a still-queued job out of the pool queue so it never uses a worker thread.
            workers.remove(this);
            if (timeout != null) timeout.cancel(false);
            try { data.close(); } catch (IOException ignored) {}
            // Callbacks run on whichever thread got here first: a worker, the clock thread, or the
            // caller of create, cancel or close.
            if (response == null) failure.run(); else success.accept(response);
        }

        @Override public void run() {
            if (finished.get()) return; // a timeout or close won while this task was queued
            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            Bitmap frame = null;
            try {
                metadata.setDataSource(data);
                int width = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                // A missing width or height makes parseInt throw, and the catch below turns that
                // into a failure.
                if (width <= 0 || height <= 0 || width > 16384 || height > 16384 || finished.get()) throw new IOException("Preview unavailable");
                long duration = Long.parseLong(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                // The frame is taken at a tenth of the duration, capped at 1000 ms and converted
                // to microseconds. For example, 4000 ms gives 400000 µs, 60000 ms gives 1000000 µs
                // and a negative duration gives 0.
                long frameUs = Math.min(1000L, Math.max(0, duration / 10)) * 1000L;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // Android scales during decode, avoiding the full-size allocation below.
                    frame = metadata.getScaledFrameAtTime(frameUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 640, 360);
                } else {
                    // 2073600 is 1920 × 1080, so older devices refuse anything larger than Full HD
                    // before decoding a full-size frame.
                    if ((long) width * height > 2073600L) throw new IOException("Preview unavailable");
                    frame = metadata.getFrameAtTime(frameUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                }
                if (frame == null || finished.get()) throw new IOException("Preview unavailable");
                // Fits the frame inside 640×360 and never upscales. For example, 1920×1080 scales
                // to 640×360, and 720×1280 uses 0.28125 to give 202×360.
                double scale = Math.min(1.0, Math.min(640.0 / frame.getWidth(), 360.0 / frame.getHeight()));
                if (scale < 1.0) {
                    Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.max(1, (int) (frame.getWidth() * scale)),
                            Math.max(1, (int) (frame.getHeight() * scale)), true);
                    // createScaledBitmap may return the same instance, so the source bitmap is
                    // recycled only when a new one came back.
                    if (scaled != frame) { frame.recycle(); frame = scaled; }
                }
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                if (!frame.compress(Bitmap.CompressFormat.JPEG, 75, jpeg)) throw new IOException("Preview unavailable");
                JSObject response = new JSObject();
                response.put("url", "data:image/jpeg;base64,"
                        + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
                response.put("width", frame.getWidth());
                response.put("height", frame.getHeight());
                // The response already holds the encoded string and plain ints, so recycling the
                // frame in finally does not affect it.
                finish(response);
            } catch (Exception e) {
                finish(null); // any metadata or decode failure: no poster
            } finally {
                if (frame != null) frame.recycle();
                try { metadata.release(); } catch (IOException ignored) {}
            }
        }
    }
}
