package dev.zalvozo;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCharCallback;

/**
 * Captures typed text: installs its own character callback on the current
 * GLFW window, queues the code points and passes each one on to the callback
 * that was there before.
 */
public final class TextCapture {
    /**
     * Unbounded; it grows until next() drains it.
     */
    private static final ConcurrentLinkedQueue<Integer> QUEUE = new ConcurrentLinkedQueue<>();
    private static long window;
    private static GLFWCharCallback previous;
    private static boolean installed;

    private TextCapture() {
    }

    /** Installs the character callback. Idempotent. */
    public static void install() {
        if (installed) return;
        try {
            window = GLFW.glfwGetCurrentContext();
            if (window == 0L) return;
            // previous is read on every call, so nulling it in uninstall stops forwarding. Each
            // code point is both queued and passed on, so the earlier callback still receives all
            // input.
            previous = GLFW.glfwSetCharCallback(window, (win, codepoint) -> {
                QUEUE.add(codepoint);
                GLFWCharCallback prev = previous;
                if (prev != null) prev.invoke(win, codepoint);
            });
            // With no current context, installed stays false, so a later call can retry.
            installed = true;
            QUEUE.clear();
        } catch (Throwable t) {
            installed = false;
        }
    }

    /** Restores the original callback. */
    public static void uninstall() {
        if (!installed) return;
        installed = false;
        try {
            // Restores whatever was set at install time, which may be null, and frees the one
            // install set.
            GLFWCharCallback own = GLFW.glfwSetCharCallback(window, previous);
            if (own != null) own.free();
        } catch (Throwable ignored) {
        }
        previous = null;
        QUEUE.clear();
    }

    /** Returns the next pending code point, or -1 when there is none. */
    public static int next() {
        Integer cp = QUEUE.poll();
        return cp == null ? -1 : cp;
    }
}
