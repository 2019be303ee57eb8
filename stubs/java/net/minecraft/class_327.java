// Stand-in for Minecraft's text renderer: text is not drawn but recorded, 6 px a character of its plain form.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_327 {
    private List<String> frame = new ArrayList<>();
    private volatile List<String> lastFrame = List.of();

    public int method_27525(class_2561 text) {
        return 6 * class_2561.plain(text).length();
    }

    /** Draws text in the world; the matrix is relative to the camera. */
    public void method_27522(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                             class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        Vector3f at = matrix.transformPosition(x, y, 0, new Vector3f());
        class_243 camera = class_310.method_1551().gameRenderer.method_19418().method_71156();
        record(String.format(Locale.ROOT, "world-text \"%s\" %.2f %.2f %.2f", class_2561.plain(text),
                camera.field_1352 + at.x, camera.field_1351 + at.y, camera.field_1350 + at.z));
    }

    void record(String line) {
        frame.add(line);
    }

    /** Ends a frame: what it drew becomes the last frame. */
    void endFrame() {
        lastFrame = frame;
        frame = new ArrayList<>();
    }

    List<String> lastFrame() {
        return lastFrame;
    }

    public enum class_6415 {
        field_33994
    }
}
