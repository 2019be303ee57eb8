// Stand-in for Minecraft's 2D draw context: fills are painted for real through its matrix, text is recorded.
package net.minecraft;

import java.util.Locale;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    private final class_310 client;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    /** The last fill's rectangle on the window, {x, y, w, h}. */
    int[] lastFill;

    public class_332(class_310 client) {
        this.client = client;
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        // Zero alpha skips the fill; any other colour paints opaque through a scissored clear,
        // unlike the game's fill, which blends translucent colours.
        if (color >>> 24 == 0) return;
        Vector2f a = matrices.transformPosition(x1, y1, new Vector2f());
        Vector2f b = matrices.transformPosition(x2, y2, new Vector2f());
        int left = Math.round(Math.min(a.x, b.x)), top = Math.round(Math.min(a.y, b.y));
        lastFill = new int[]{left, top, Math.round(Math.max(a.x, b.x)) - left, Math.round(Math.max(a.y, b.y)) - top};
        class_4493.fill(lastFill[0], lastFill[1], lastFill[2], lastFill[3], color, client.method_22683().method_4502());
    }

    /** Text centred on x. */
    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_27535(renderer, text, centerX - renderer.method_27525(text) / 2, y, color);
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        Vector2f at = matrices.transformPosition(x, y, new Vector2f());
        float scale = matrices.m00();
        renderer.record(String.format(Locale.ROOT, "text \"%s\" %d %d%s", class_2561.plain(text),
                Math.round(at.x), Math.round(at.y), scale == 1f ? "" : " x" + scale));
    }
}
