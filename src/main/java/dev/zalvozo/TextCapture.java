package dev.zalvozo;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCharCallback;

/**
 * Captura del texto escrito: instala su propio callback de caracteres en la
 * ventana GLFW actual, encola los code points y pasa cada uno al callback que
 * hubiera antes.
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

    /** Instala el callback de caracteres. Idempotente. */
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

    /** Restaura el callback original. */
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

    /** Devuelve el siguiente code point pendiente, o -1 si no hay ninguno. */
    public static int next() {
        Integer cp = QUEUE.poll();
        return cp == null ? -1 : cp;
    }
}
