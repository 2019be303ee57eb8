package dev.zalvozo;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/** Reads the window framebuffer back to a tightly packed RGBA byte[]. The back buffer is
 *  blitted down to the output size into an offscreen framebuffer (fbo/tex), which is then read
 *  through two ping-pong pixel pack buffers. If the PBO path fails, later grabs fall back to a
 *  synchronous read. */
final class FrameGrabber {
    private static final int READ_FRAMEBUFFER_BINDING = GL30.GL_READ_FRAMEBUFFER_BINDING;
    private static final int DRAW_FRAMEBUFFER_BINDING = GL30.GL_DRAW_FRAMEBUFFER_BINDING;
    private static final int PIXEL_PACK_BUFFER = GL21.GL_PIXEL_PACK_BUFFER;
    private static final int PIXEL_PACK_BUFFER_BINDING = GL21.GL_PIXEL_PACK_BUFFER_BINDING;
    private static final int STREAM_READ = GL15.GL_STREAM_READ;  // a usage hint
    private static final int MAP_READ_BIT = GL30.GL_MAP_READ_BIT;
    private static final int TEXTURE_BINDING_2D = GL11.GL_TEXTURE_BINDING_2D;
    private static final int READ_BUFFER = GL11.GL_READ_BUFFER;
    private static final int SCISSOR_TEST = GL11.GL_SCISSOR_TEST;

    /**
     * Blit target, sized texW x texH. A zero name means it has not been created yet.
     */
    private static int fbo, tex, texW, texH;
    private static final int[] pbo = new int[2];      // ping-pong pack PBOs
    private static final long[] pboTs = new long[2];  // timestamp each PBO was filled with
    private static final boolean[] pboHas = new boolean[2];
    private static int pboSize, pboIndex;
    /**
     * Once set, only resetForTests clears this, so every later grab is synchronous.
     */
    private static boolean pboBroken;
    private static byte[] syncBuffer;
    private static ByteBuffer direct;

    private FrameGrabber() {}

    /** Window framebuffer size in physical pixels, or null. */
    static int[] windowSize() {
        // With no current context on this thread there is nothing to read.
        long win = GLFW.glfwGetCurrentContext();
        if (win == 0L) return null;
        int[] wa = new int[1], ha = new int[1];
        GLFW.glfwGetFramebufferSize(win, wa, ha);
        return wa[0] <= 0 || ha[0] <= 0 ? null : new int[]{wa[0], ha[0]};
    }

    /** A completed readback: the RGBA bytes plus the timestamp the frame was filled with. */
    static final class Grabbed {
        final byte[] rgba;
        final long tsMs;

        Grabbed(byte[] rgba, long tsMs) {
            this.rgba = rgba;
            this.tsMs = tsMs;
        }
    }

    /** Blit the current window framebuffer to w x h. With PBOs the returned frame is the one
     *  requested the previous call (one-frame latency); on the first call there is no previous
     *  frame, so null. Without PBOs this is synchronous. */
    static Grabbed grab(int w, int h, long tsMs) {
        int[] size = windowSize();
        if (size == null) return null;
        // The caller's bindings and scissor state are restored in the outer finally.
        int prevReadFbo = GL11.glGetInteger(READ_FRAMEBUFFER_BINDING);
        int prevDrawFbo = GL11.glGetInteger(DRAW_FRAMEBUFFER_BINDING);
        int prevPbo = GL11.glGetInteger(PIXEL_PACK_BUFFER_BINDING);
        boolean scissorOn = GL11.glIsEnabled(SCISSOR_TEST);  // a scissor narrows the blit
        try {
            if (scissorOn) GL11.glDisable(SCISSOR_TEST);
            // This runs before the binds below, and it restores the read and draw bindings it
            // found.
            ensureTarget(w, h);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);        // default framebuffer
            // The read buffer is per framebuffer, so it is queried and restored while the default
            // one is bound.
            int prevReadBuffer = GL11.glGetInteger(READ_BUFFER);
            // Blit the back buffer down to the target size.
            GL11.glReadBuffer(GL11.GL_BACK);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
            // This scales the whole window into w x h. GL's origin is bottom-left, so output rows
            // run bottom to top.
            GL30.glBlitFramebuffer(0, 0, size[0], size[1], 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            GL11.glReadBuffer(prevReadBuffer);

            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);

            if (!pboBroken) {
                // Errors left from before the PBO path are drained, so only its own can count.
                while (GL11.glGetError() != GL11.GL_NO_ERROR) {}
                try {
                    Grabbed g = readWithBuffers(w, h, tsMs);
                    // Any GL error on the PBO path switches later grabs to synchronous readback.
                    if (GL11.glGetError() != GL11.GL_NO_ERROR) { pboBroken = true; return null; }
                    return g;
                } catch (Throwable t) {
                    pboBroken = true;
                    return null;
                } finally {
                    GL15.glBindBuffer(PIXEL_PACK_BUFFER, 0);
                }
            }
            // Unbound, so the caller's pack buffer does not take the read as an offset.
            GL15.glBindBuffer(PIXEL_PACK_BUFFER, 0);
            return readDirect(w, h, tsMs);
        } finally {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevReadFbo);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDrawFbo);
            if (scissorOn) GL11.glEnable(SCISSOR_TEST);
            GL15.glBindBuffer(PIXEL_PACK_BUFFER, prevPbo);
            // Drains the error queue so errors raised here do not reach the caller's own checks.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {}
        }
    }

    /** Async double-buffered readback: kick this frame's glReadPixels into PBO[cur], then map
     *  PBO[next] (filled last frame). Avoids the glReadPixels->client stall. Each completed frame is
     *  paired with the timestamp its PBO was filled with. */
    private static Grabbed readWithBuffers(int w, int h, long tsMs) {
        // Tightly packed RGBA, so 320 x 180 gives 230400 bytes.
        int size = w * h * 4;
        // Reallocating drops both in-flight frames, so the next result is null.
        if (pbo[0] == 0 || pboSize != size) {
            for (int i = 0; i < 2; i++) {
                if (pbo[i] != 0) GL15.glDeleteBuffers(pbo[i]);
                pbo[i] = GL15.glGenBuffers();
                GL15.glBindBuffer(PIXEL_PACK_BUFFER, pbo[i]);
                GL15.glBufferData(PIXEL_PACK_BUFFER, size, STREAM_READ);
                pboHas[i] = false;
            }
            pboSize = size;
            pboIndex = 0;
        }
        int cur = pboIndex & 1, next = cur ^ 1;
        GL15.glBindBuffer(PIXEL_PACK_BUFFER, pbo[cur]);
        // Offset 0 into the bound pack buffer queues the read on the GPU instead of copying it to
        // client memory.
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
        pboTs[cur] = tsMs;
        pboHas[cur] = true;
        Grabbed result = null;
        // This is empty right after allocation or a resize, so no frame is returned then.
        if (pboHas[next]) {
            GL15.glBindBuffer(PIXEL_PACK_BUFFER, pbo[next]);
            // Mapping waits only for the read queued on the previous call. A null map yields null,
            // but the index still advances.
            ByteBuffer mapped = GL30.glMapBufferRange(PIXEL_PACK_BUFFER, 0L, size, MAP_READ_BIT);
            if (mapped != null) {
                byte[] out = ReplayCapture.takeBuffer(size);
                mapped.get(0, out);
                GL15.glUnmapBuffer(PIXEL_PACK_BUFFER);
                // This pairs the frame with the timestamp stored when this PBO was filled, not
                // with this call's tsMs.
                result = new Grabbed(out, pboTs[next]);
            }
        }
        pboIndex++;
        return result;
    }

    /** Forgets the frames in flight, so the next grab does not return one read before a pause. */
    static void drop() {
        pboHas[0] = pboHas[1] = false;
    }

    /** Synchronous fallback (no PBOs): direct ByteBuffer read + copy out. */
    private static Grabbed readDirect(int w, int h, long tsMs) {
        int size = w * h * 4;
        // The direct buffer is reallocated only when the size changes.
        if (direct == null || direct.capacity() != size) direct = BufferUtils.createByteBuffer(size);
        direct.clear();
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, direct);
        byte[] out = ReplayCapture.takeBuffer(size);
        // This is an absolute get, so the buffer's position is ignored.
        direct.get(0, out);
        return new Grabbed(out, tsMs);
    }

    /**
     * Zeroes the names without deleting the GL objects, so the next grab generates new ones. The
     * direct buffer is kept.
     */
    static void resetForTests() {
        pboBroken = false;
        pboSize = 0;
        pboIndex = 0;
        pboHas[0] = pboHas[1] = false;
        pbo[0] = pbo[1] = 0;
        fbo = 0;
        tex = 0;
        texW = 0;
        texH = 0;
    }

    private static void ensureTarget(int w, int h) {
        // If the fbo exists and the size matches, there is nothing to do.
        if (fbo != 0 && w == texW && h == texH) return;
        int prevTex = GL11.glGetInteger(TEXTURE_BINDING_2D);
        int prevReadFbo = GL11.glGetInteger(READ_FRAMEBUFFER_BINDING);
        int prevDrawFbo = GL11.glGetInteger(DRAW_FRAMEBUFFER_BINDING);
        if (fbo == 0) fbo = GL30.glGenFramebuffers();
        if (tex == 0) tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        // Null data allocates storage only, and the same texture name is reused on resize.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tex, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevReadFbo);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDrawFbo);
        texW = w;
        texH = h;
        pboHas[0] = pboHas[1] = false; // size changed; any frame in flight has the old size
    }
}
