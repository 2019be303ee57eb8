package dev.zalvozo;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.minecraft.class_310;

/**
 * Grabs the game window, shrinks it, and (when a replay is wanted) compresses each
 * frame to a JPEG. One place turns the screen into pictures, for both the always-on
 * recorder and the long manual recording.
 *
 * The frame is grabbed on the drawing thread; compression runs on a few background
 * threads and the finished pictures are handed to the recorder in capture order.
 */
public final class ReplayCapture {
    // Short edge and rate for each quality level.
    private static final int[] HEIGHTS = {720, 1080, 1440};
    /**
     * HEIGHTS, FPS and JPEG_QUALITY share one index, 0 to 2, and every lookup clamps the level
     * into that range first.
     */
    private static final int[] FPS = {20, 30, 30};
    // JPEG quality per level.
    private static final float[] JPEG_QUALITY = {0.78f, 0.84f, 0.86f};
    /**
     * Entry order must match the level index used by the arrays above.
     */
    public static final String[] QUALITY_NAMES = {"Low (720p, 20 fps)", "Medium (1080p, 30 fps)", "High (1440p, 30 fps)"};

    /** What the capture is doing, shown in the UI so a broken recorder is noticed. */
    public static volatile String status = "Waiting for the first picture";
    /** Number of calls to the before-swap hook. */
    public static volatile long hookCalls;
    private static volatile boolean disabled;
    private static volatile int failures;
    private static volatile int frames;
    /** Frames in a row that looked blank; signals the grab is not reading the drawn screen. */
    private static volatile int blankStreak;

    private static long lastNs;
    /**
     * A width of 0 means no size has been measured yet. configure, resetDimensions and dimensions
     * all test for it.
     */
    private static int tw;
    private static int th;
    private static int fps = 20;
    private static int configuredQuality = -1;

    /**
     * This is half the processors, kept between 2 and 4. For example, 12 processors give 4 threads
     * and 2 processors give 2.
     */
    private static final int THREADS = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
    /**
     * The pool is fixed-size with a queue of THREADS * 2 + 2 slots (10 for 4 threads) and
     * AbortPolicy. When the queue is full, execute throws and submit drops the frame instead of
     * stalling the drawing thread.
     */
    private static final ThreadPoolExecutor ENCODER = new ThreadPoolExecutor(
            THREADS, THREADS, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(THREADS * 2 + 2),
            r -> {
                Thread t = new Thread(r, "zalvozo-replay-encode");
                // Daemon threads do not keep the JVM alive on exit.
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            },
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * These are RGBA buffers, reused only by takeBuffer when the length is an exact match.
     */
    private static final ConcurrentLinkedQueue<byte[]> POOL = new ConcurrentLinkedQueue<>();
    /**
     * Each encoder thread keeps its own image and JPEG writer, so no writer is used by two threads
     * at once.
     */
    private static final ThreadLocal<BufferedImage> IMAGE = new ThreadLocal<>();
    private static final ThreadLocal<ImageWriter> WRITER = ThreadLocal.withInitial(() ->
            ImageIO.getImageWritersByFormatName("jpeg").next());

    // Pictures can finish out of order when several compress at once. Holding finished
    // ones until every lower sequence number is delivered keeps them in capture order.
    private static long seqNext;
    private static long seqDeliver;
    /**
     * Guarded by the class monitor through the synchronized static methods and resetForTests.
     */
    private static final TreeMap<Long, Object[]> DONE = new TreeMap<>();

    private ReplayCapture() {}

    /**
     * Called just before the picture goes on screen: draws replay playback first,
     * then takes a picture of the drawn frame.
     */
    public static void beforeSwap() {
        // Counted before anything else, so the count grows even while capture is off or disabled.
        hookCalls++;
        try {
            ReplayPlayback.draw();
        } catch (Throwable t) {
            // A playback failure is handed to ReplayPlayback and does not stop the capture step
            // below.
            ReplayPlayback.fail(t);
        }
        run();
    }

    /** Fallback from the HUD; does nothing while the swap hook is already covering it. */
    public static void fromHud() {
        // While the swap hook runs, grabbing here as well would take two pictures of one frame.
        if (!ReplayTransform.hooked()) {
            run();
        }
    }

    private static boolean wanted() {
        // Playback frames are never recorded back into a replay.
        if (ReplayPlayback.active()) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return false;
        }
        return ClickerStore.replayBuffer || ReplayRecorder.longRecording();
    }

    private static void run() {
        if (disabled) {
            return;
        }
        try {
            // Reading every pixel back and shrinking it is not free, so only do it when
            // something is actually going to use the picture.
            if (!wanted()) {
                // A picture still held from before the pause would come out with its old time.
                FrameGrabber.drop();
                return;
            }
            long now = System.nanoTime();
            // Rate limit. At 30 fps the gap is 33,333,333 ns, and frames drawn sooner are skipped.
            if (now - lastNs < 1_000_000_000L / Math.max(1, fps)) {
                return;
            }
            // Set before the grab, so a failed or empty grab still waits a full interval.
            lastNs = now;

            if (!configure()) {
                return;
            }
            FrameGrabber.Grabbed frame = FrameGrabber.grab(tw, th, now / 1_000_000L);
            if (frame == null) {
                return;
            }
            submit(frame.tsMs, tw, th, frame.rgba);
            // failures counts errors in a row. After the 11th, capture stays off until
            // resetForTests.
            failures = 0;
        } catch (Throwable t) {
            failures++;
            status = "Capture problem: " + t;
            if (failures > 10) {
                disabled = true;
                status = "Capture switched off after repeated errors: " + t;
            }
        }
    }

    private static boolean configure() {
        int q = ClickerStore.replayQuality;
        // Only a quality change or a missing size leads to re-measuring; a window resize on its
        // own does not.
        if (q == configuredQuality && tw > 0) {
            return true;
        }
        // Never let resizing the pixels interrupt a film that is being recorded.
        if (ReplayRecorder.longRecording() && tw > 0) {
            return true;
        }
        int[] size = FrameGrabber.windowSize();
        if (size == null) {
            return false;
        }
        apply(q, size[0], size[1]);
        return true;
    }

    static void apply(int quality, int srcW, int srcH) {
        int level = Math.max(0, Math.min(2, quality));
        // Never upscales: the target height is at most the window height.
        int targetH = Math.min(HEIGHTS[level], srcH);
        // Keeps the aspect ratio with an even width. For example, a 2560x1440 window at level 1
        // gives 1080 and 1080 * 2560 / 1440 / 2 = 960, so the width is 1920. Both sides are at
        // least 2.
        int targetW = Math.max(2, (int) Math.round((double) targetH * srcW / srcH / 2.0) * 2);
        targetH = Math.max(2, targetH & ~1);
        boolean changed = targetW != tw || targetH != th;
        tw = targetW;
        th = targetH;
        fps = FPS[level];
        configuredQuality = level;
        // The recorder gets the rate on every apply, even when the size is unchanged.
        ReplayRecorder.configure(fps);
        // The ring of kept pictures could now be the wrong size, so drop it.
        if (changed) {
            ReplayRecorder.clearRing();
        }
    }

    /**
     * Measures the window now by the rule each captured frame follows (see configure), so a
     * recording started while nothing is captured still takes the chosen quality.
     */
    public static void resetDimensions() {
        try {
            configure();
        } catch (Throwable t) {
        }
    }

    /** Width, height and rate of the pictures. */
    public static int[] dimensions() {
        if (tw == 0) {
            // No measurement yet - guess from the setting so the UI has something.
            int level = Math.max(0, Math.min(2, ClickerStore.replayQuality));
            // Assumes 16:9. For example, 720, 1080 and 1440 give 1280, 1920 and 2560.
            return new int[]{HEIGHTS[level] * 16 / 9 & ~1, HEIGHTS[level], FPS[level]};
        }
        return new int[]{tw, th, fps};
    }

    /** Takes a buffer of exactly the given size, reusing a pooled one when one fits. */
    static byte[] takeBuffer(int size) {
        byte[] b = POOL.poll();
        // Buffers of the wrong length are taken out of the pool and discarded.
        while (b != null && b.length != size) {
            b = POOL.poll();
        }
        return b != null ? b : new byte[size];
    }

    private static void recycle(byte[] b) {
        // The pool is capped at THREADS + 4. Extra buffers are left to the garbage collector.
        if (POOL.size() < THREADS + 4) {
            POOL.offer(b);
        }
    }

    /** Takes the next sequence number in capture order, regardless of which thread runs next. */
    private static synchronized long nextSeq() {
        // Taken on the caller's thread before execute, so numbers follow submit order.
        return seqNext++;
    }

    private static synchronized void deliver(long seq, long tsMs, int w, int h, byte[] jpeg) {
        DONE.put(seq, new Object[] {tsMs, w, h, jpeg});
        // Delivers only the unbroken run starting at seqDeliver. Every number must arrive exactly
        // once, even with no picture, or all later frames wait and waitForEncoder never returns.
        while (!DONE.isEmpty() && DONE.firstKey() == seqDeliver) {
            Object[] p = DONE.pollFirstEntry().getValue();
            seqDeliver++;
            // A failed or rejected frame uses up its number but adds nothing to the recorder.
            if (p[3] != null) {
                ReplayRecorder.addFrame((Long) p[0], (Integer) p[1], (Integer) p[2], (byte[]) p[3]);
            }
        }
    }

    /** Queues RGBA pixels to be turned into a picture on the encoder threads. */
    public static void submit(long tsMs, int w, int h, byte[] rgba) {
        final long seq = nextSeq();
        try {
            ENCODER.execute(() -> {
                byte[] jpeg = null;
                try {
                    jpeg = encode(w, h, rgba);
                    synchronized (ReplayCapture.class) { frames++; }
                    // 60 blank frames in a row is two seconds at 30 fps.
                    status = blankStreak >= 60
                            ? "The captured pictures look blank: capture is not working here"
                            : "Capturing " + w + "x" + h + " (" + frames + " pictures so far)";
                } catch (Throwable t) {
                    status = "Encoding problem: " + t;
                } finally {
                    // The pixels are spent whether or not the picture made it.
                    recycle(rgba);
                    deliver(seq, tsMs, w, h, jpeg);
                }
            });
        } catch (RejectedExecutionException e) {
            // The queue is full, so the frame is dropped. Its number is still delivered empty so
            // later frames are not held back.
            recycle(rgba);
            deliver(seq, tsMs, w, h, null);
        }
    }

    /** Queues a picture to be written, waiting until there is room rather than dropping it. */
    static void submitBlocking(long tsMs, int w, int h, byte[] rgba) throws InterruptedException {
        while (ENCODER.getQueue().remainingCapacity() == 0) {
            Thread.sleep(1);
        }
        submit(tsMs, w, h, rgba);
    }

    /**
     * Bottom-up RGBA in, top-down RGB JPEG out. BufferedImage's INT_RGB raster holds
     * 0x00RRGGBB per pixel, so the pixels are packed straight into it.
     */
    static byte[] encode(int w, int h, byte[] rgba) throws IOException {
        BufferedImage img = IMAGE.get();
        if (img == null || img.getWidth() != w || img.getHeight() != h) {
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            IMAGE.set(img);
        }
        int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

        // A frame counts as blank when every sampled pixel (where (x + y) % 5 == 0)
        // matches the first one.
        int first = -1;
        boolean uniform = true;
        for (int y = 0; y < h; y++) {
            // Output row y comes from input row h - 1 - y. Each source pixel is 4 bytes and alpha
            // is ignored. rgba must hold at least w * h * 4 bytes.
            int src = (h - 1 - y) * w * 4;
            int dst = y * w;
            for (int x = 0; x < w; x++, src += 4) {
                int rgb = ((rgba[src] & 0xFF) << 16) | ((rgba[src + 1] & 0xFF) << 8) | (rgba[src + 2] & 0xFF);
                px[dst + x] = rgb;
                // rgb is never negative, so first < 0 only before the first pixel.
                if (first < 0) {
                    first = rgb;
                } else if (uniform && rgb != first && ((x + y) % 5) == 0) {
                    uniform = false;
                }
            }
        }
        // A frame of any single colour counts, not only black.
        // Under the class lock, as several encoder threads count it.
        synchronized (ReplayCapture.class) { blankStreak = uniform ? blankStreak + 1 : 0; }
        img.flush();

        ImageWriter writer = WRITER.get();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Uses the quality current at encode time. -1, meaning nothing is configured yet, picks
        // level 1.
        param.setCompressionQuality(JPEG_QUALITY[Math.max(0, Math.min(2, configuredQuality < 0 ? 1 : configuredQuality))]);
        // Initial capacity: a tenth of the pixel count.
        ByteArrayOutputStream out = new ByteArrayOutputStream(w * h / 10);
        // Closing the stream flushes into out before toByteArray reads it.
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(img, null, null), param);
        }
        return out.toByteArray();
    }

    public static boolean working() {
        return !disabled;
    }

    /** Waits for queued pictures to be compressed and kept. Call it off the drawing thread. */
    static void waitForEncoder() throws InterruptedException {
        // Also waits on handed-out sequence numbers not yet delivered, which covers frames still
        // going through deliver.
        while (!ENCODER.getQueue().isEmpty() || ENCODER.getActiveCount() > 0 || pendingDeliveries() > 0) {
            Thread.sleep(10);
        }
    }

    private static synchronized long pendingDeliveries() {
        return seqNext - seqDeliver;
    }

    // ---- test hooks -------------------------------------------------------

    static void resetForTests() {
        disabled = false;
        failures = 0;
        frames = 0;
        blankStreak = 0;
        tw = 0;
        th = 0;
        configuredQuality = -1;
        status = "Waiting for the first picture";
        // Same lock as deliver, so the sequence counters and DONE are reset together.
        synchronized (ReplayCapture.class) {
            DONE.clear();
            seqNext = 0;
            seqDeliver = 0;
        }
    }
}
