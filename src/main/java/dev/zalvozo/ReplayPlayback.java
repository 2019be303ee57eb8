package dev.zalvozo;

import java.nio.ByteBuffer;

import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/**
 * Blits the newest decoded replay frame into a rectangle of the window,
 * saving and restoring the GL state it touches.
 *
 * <p>The caller publishes decoded frames through {@link #offer}; the render
 * thread uploads the newest one at most once.
 */
public final class ReplayPlayback {

    private static final int READ_FRAMEBUFFER_BINDING = GL30.GL_READ_FRAMEBUFFER_BINDING;
    private static final int DRAW_FRAMEBUFFER_BINDING = GL30.GL_DRAW_FRAMEBUFFER_BINDING;
    private static final int PIXEL_UNPACK_BUFFER = GL21.GL_PIXEL_UNPACK_BUFFER;
    private static final int PIXEL_UNPACK_BUFFER_BINDING = GL21.GL_PIXEL_UNPACK_BUFFER_BINDING;
    private static final int TEXTURE_BINDING_2D = GL11.GL_TEXTURE_BINDING_2D;
    private static final int SCISSOR_TEST = GL11.GL_SCISSOR_TEST;

    /** How long one show() keeps playback active: short enough to
     *  disappear if something forgets to hide() it. */
    private static final long KEEP_ALIVE_NS = 400_000_000L;

    // ---- written by render + caller threads ----------------------------------
    /** Rectangle the replay is drawn into, in scaled GUI coordinates. */
    private static volatile int gx, gy, gw, gh;
    private static volatile long lastShowNs;

    /** Why playback failed; a failure disables playback permanently. */
    public static volatile String problem = "";
    private static volatile boolean broken;

    /** The newest frame the caller published. Superseded frames that were
     *  never uploaded are recycled. */
    private static volatile ReplayDecoder.Decoded pending;

    // ---- render thread only --------------------------------------------------
    private static ReplayDecoder.Decoded uploaded;
    /**
     * GL never returns 0 as an object name, so 0 safely means not created yet.
     */
    private static int fbo; // 0 until first use
    private static int tex;
    private static int texW, texH; // current texture allocation

    private ReplayPlayback() {
    }

    /** Whether the hooks exist and playback has not permanently failed. */
    public static boolean usable() {
        return ReplayTransform.hooked() && !broken;
    }

    public static boolean active() {
        long t = lastShowNs;
        // Zero means hidden or failed. Otherwise show() must be called again within 400 ms to stay
        // active, and the subtraction form stays correct if nanoTime wraps.
        return t != 0 && System.nanoTime() - t < KEEP_ALIVE_NS;
    }

    /** Says where the replay will be blitted and keeps playback active.
     *  Safe to call every frame. */
    public static void show(int x, int y, int w, int h) {
        gx = x;
        gy = y;
        gw = w;
        gh = h;
        lastShowNs = System.nanoTime();
    }

    /** Stops playback and drops the pending frame. */
    public static void hide() {
        lastShowNs = 0;
        pending = null;
    }

    /** Publishes the newest frame, recycling any frame it supersedes that the
     *  render thread never got to upload. */
    static synchronized void offer(ReplayDecoder.Decoded frame) {
        ReplayDecoder.Decoded old = pending;
        pending = frame;
        // If old is the uploaded frame, the render thread has already recycled it, so recycling it
        // here would return its buffer twice.
        if (old != null && old != uploaded) {
            // Never uploaded, so the render thread will never recycle it.
            ReplayDecoder.recycle(old.rgba);
        }
    }

    /** Permanently disables playback and records why. */
    static void fail(Throwable e) {
        broken = true;
        problem = e.toString();
        lastShowNs = 0;
    }

    /**
     * Maps a rectangle given in scaled GUI coordinates ({@code srcW x srcH})
     * to framebuffer pixels ({@code dstW x dstH}).
     *
     * @return {x0, y0, x1, y1} in framebuffer pixels, bottom-left origin.
     */
    static int[] mapRect(int x, int y, int w, int h, int srcW, int srcH, int dstW, int dstH) {
        // Example: GUI 480x270 in a 1920x1080 window scales by 4, so (10, 20, 100, 50) maps to x
        // 40..440, y 80..280, returned as {40, 800, 440, 1000}.
        double sx = dstW / (double) srcW;
        double sy = dstH / (double) srcH;
        int x0 = (int) Math.round(x * sx);
        int x1 = (int) Math.round((x + w) * sx);
        // GL counts Y from the bottom, Minecraft from the top.
        int y0 = (int) Math.round(y * sy);
        int y1 = (int) Math.round((y + h) * sy);
        return new int[]{x0, dstH - y1, x1, dstH - y0};
    }

    /**
     * Uploads the pending frame if it is new and blits the current texture
     * into the shown rectangle of the default framebuffer.
     */
    static void draw() {
        if (!active() || broken) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        int[] window = FrameGrabber.windowSize();
        if (window == null) {
            return;
        }
        // Every binding and enable changed below is read first so the finally block can restore
        // it.
        int prevRead = GL11.glGetInteger(READ_FRAMEBUFFER_BINDING);
        int prevDraw = GL11.glGetInteger(DRAW_FRAMEBUFFER_BINDING);
        int prevPbo = GL11.glGetInteger(PIXEL_UNPACK_BUFFER_BINDING);
        boolean prevScissor = GL11.glIsEnabled(SCISSOR_TEST);
        try {
            // The scissor test also clips glBlitFramebuffer, and a bound pixel unpack buffer would
            // make texture uploads read from that buffer instead of the ByteBuffer.
            if (prevScissor) {
                GL11.glDisable(SCISSOR_TEST);
            }
            if (prevPbo != 0) {
                GL15.glBindBuffer(PIXEL_UNPACK_BUFFER, 0);
            }

            ReplayDecoder.Decoded got = null;
            // Claimed under offer's lock, so offer never recycles the frame being uploaded.
            synchronized (ReplayPlayback.class) {
                if (pending != null && pending != uploaded) uploaded = got = pending;
            }
            // Uploads each frame only once. GL has copied the pixels by the time glTexImage2D or
            // glTexSubImage2D returns, so the buffer can be recycled right away.
            if (got != null) {
                upload(got);
                ReplayDecoder.recycle(got.rgba);
            }
            // texW stays 0 until the first upload allocates the texture.
            if (texW == 0) {
                return; // nothing decoded yet
            }

            int[] dst = mapRect(gx, gy, gw, gh, client.method_22683().method_4486(), client.method_22683().method_4502(), window[0], window[1]);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            GL30.glBlitFramebuffer(0, 0, texW, texH, dst[0], dst[1], dst[2], dst[3], GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
        } finally {
            // Put the driver back exactly where we found it.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDraw);
            if (prevPbo != 0) {
                GL15.glBindBuffer(PIXEL_UNPACK_BUFFER, prevPbo);
            }
            if (prevScissor) {
                GL11.glEnable(SCISSOR_TEST);
            }
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {
                // Drain, so one real error cannot poison every later check.
            }
        }
    }

    /** Uploads a frame into the cached texture, reallocating it and
     *  reattaching it to the framebuffer when the size changes. */
    private static void upload(ReplayDecoder.Decoded got) {
        int prevTex = GL11.glGetInteger(TEXTURE_BINDING_2D);
        try {
            if (fbo == 0) {
                fbo = GL30.glGenFramebuffers();
            }
            if (tex == 0) {
                tex = GL11.glGenTextures();
            }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
            // RGBA rows are 4*w bytes, so the default unpack alignment fits.
            ByteBuffer rgba = got.rgba;
            // Same size reuses the allocation. A new size reallocates the texture and reattaches
            // it to the framebuffer.
            if (got.w == texW && got.h == texH) {
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, got.w, got.h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
            } else {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, got.w, got.h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                // Binding GL_FRAMEBUFFER changes both the read and draw bindings; draw() restores
                // both in its finally.
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tex, 0);
                texW = got.w;
                texH = got.h;
            }
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
        }
    }

    /** Clears the static state for tests. */
    static void resetForTests() {
        broken = false;
        problem = "";
        lastShowNs = 0;
        pending = null;
        uploaded = null;
        texW = 0;
        texH = 0;
    }
}
