// Stand-in for Minecraft's window: a real GLFW window with a GL context, at GUI scale 1.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

public final class class_1041 {
    private final long handle;

    class_1041(int width, int height, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start: is there a display?");
        handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("no window");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    long handle() {
        return handle;
    }

    /** Scaled width: the framebuffer's, as the GUI scale is 1. */
    public int method_4486() {
        int[] w = new int[1], h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        return w[0];
    }

    public int method_4502() {
        int[] w = new int[1], h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        return h[0];
    }

    void swapBuffers() {
        GLFW.glfwSwapBuffers(handle);
    }
}
