package dev.zalvozo;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;

/**
 * Turns stored pictures back into screen buffers.
 *
 * Reading and decompressing runs on one background thread. The result is handed over
 * as raw pixels rather than uploaded, since the upload has to happen on the draw thread.
 *
 * Pixel buffers are pooled so each frame does not allocate a fresh multi-megabyte buffer.
 */
public final class ReplayDecoder implements AutoCloseable {
    /**
     * Shared by all decoders. recycle caps it at 4 buffers.
     */
    private static final ConcurrentLinkedQueue<ByteBuffer> POOL = new ConcurrentLinkedQueue<>();

    private final ReplayFile file;
    private final Thread thread;
    /**
     * Volatile so that request can skip the lock for a repeated frame.
     */
    private volatile int requested = -1;
    private volatile boolean closed;
    /**
     * Read and written only on the decode thread.
     */
    private int decodedIndex = -1;
    private final Object lock = new Object();

    public ReplayDecoder(ReplayFile file) {
        this.file = file;
        thread = new Thread(this::loop, "zalvozo-replay-decode");
        thread.setDaemon(true);
        thread.start();
    }

    /** Asks for a frame to be decoded; only the latest request matters. */
    public void request(int frame) {
        if (frame == requested) {
            return;
        }
        synchronized (lock) {
            requested = frame;
            lock.notifyAll();
        }
    }

    /** Hands a finished frame's pixels back once the caller has uploaded or dropped them. */
    static void recycle(ByteBuffer buffer) {
        if (POOL.size() < 4) {
            POOL.offer(buffer);
        }
    }

    private void loop() {
        while (!closed) {
            int idx;
            synchronized (lock) {
                // The 200 ms timeout lets close be noticed even without a wake-up. The thread
                // sleeps while the latest request is already decoded.
                while (!closed && (requested < 0 || requested == decodedIndex)) {
                    try {
                        lock.wait(200);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
                // Only the latest request is taken. Requests overwritten in between are never
                // decoded.
                idx = requested;
            }
            if (closed || idx < 0) {
                continue;
            }
            try {
                Decoded frame = decode(idx);
                if (frame != null) {
                    ReplayPlayback.offer(frame);
                }
            } catch (IOException | RuntimeException ex) {
            }
            // Set even when decoding failed or returned null, so a bad frame is not retried until
            // a different frame is requested.
            decodedIndex = idx;
        }
    }

    /** Reads one frame into raw RGBA pixels, bottom row first. */
    Decoded decode(int frame) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(file.jpeg(frame)));
        if (img == null) {
            return null;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        // Pooled buffers must match exactly. For example, 1920x1080 needs 8,294,400 bytes.
        final int capacity = w * h * 4;
        ByteBuffer pixels = POOL.poll();
        while (pixels != null && pixels.capacity() != capacity) {
            pixels = POOL.poll();
        }
        if (pixels == null) {
            pixels = BufferUtils.createByteBuffer(capacity);
        }
        // Resets position and limit on a reused buffer before writing.
        pixels.clear();

        // Fast path for 3-byte BGR images; other types fall back to a per-pixel read.
        if (img.getType() == BufferedImage.TYPE_3BYTE_BGR) {
            byte[] src = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
            byte[] row = new byte[w * 4];
            // Writes the bottom row first, the same bottom-up layout that capture reads.
            for (int y = h - 1; y >= 0; y--) {
                int inStart = y * w * 3;
                for (int x = 0; x < w; x++) {
                    // BGR to RGBA means swapping the first and third bytes, with alpha always
                    // opaque.
                    row[x * 4] = src[inStart + x * 3 + 2];
                    row[x * 4 + 1] = src[inStart + x * 3 + 1];
                    row[x * 4 + 2] = src[inStart + x * 3];
                    row[x * 4 + 3] = (byte) 0xFF;
                }
                pixels.put(row);
            }
        } else {
            int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
            byte[] row = new byte[w * 4];
            for (int y = h - 1; y >= 0; y--) {
                for (int x = 0; x < w; x++) {
                    int pixel = argb[y * w + x];
                    row[x * 4] = (byte) (pixel >> 16);
                    row[x * 4 + 1] = (byte) (pixel >> 8);
                    row[x * 4 + 2] = (byte) pixel;
                    row[x * 4 + 3] = (byte) 0xFF;
                }
                pixels.put(row);
            }
        }
        // Flipped so the reader sees the pixels from position 0 to the limit.
        pixels.flip();
        return new Decoded(frame, w, h, pixels);
    }

    @Override
    public void close() {
        closed = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /** Decoded frame in raw RGBA, bottom row first. Not uploaded: see the class comment. */
    static final class Decoded {
        final int index;
        final int w;
        final int h;
        final ByteBuffer rgba;

        Decoded(int index, int w, int h, ByteBuffer rgba) {
            this.index = index;
            this.w = w;
            this.h = h;
            this.rgba = rgba;
        }
    }
}
