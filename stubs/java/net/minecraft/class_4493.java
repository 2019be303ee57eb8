// Stand-in for Minecraft's GL state manager: the few GL calls the stand-in game paints with.
package net.minecraft;

import org.lwjgl.opengl.GL11;

public final class class_4493 {
    private class_4493() {}

    /** Clears the whole window to an ARGB colour (alpha ignored). */
    static void clear(int argb) {
        GL11.glClearColor((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
    }

    /** Paints a rectangle given from the top-left of a window of the given height: a scissored clear. */
    static void fill(int x, int y, int w, int h, int argb, int windowHeight) {
        if (w <= 0 || h <= 0) return;
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x, windowHeight - y - h, w, h);
        clear(argb);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }
}
