// Stand-in for Minecraft's held item renderer: the item is one recorded line of its position and scale.
package net.minecraft;

import java.util.Locale;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_759 {
    private final class_310 client;

    class_759(class_310 client) {
        this.client = client;
    }

    public void method_22976(float tickProgress, class_4587 matrices, class_4597.class_4598 vertexConsumers, class_746 player, int light) {
        matrices.method_22903();
        matrices.method_22904(0.56, -0.52, -0.72);
        Matrix4f m = matrices.method_23760().method_23761();
        Vector3f at = m.getTranslation(new Vector3f());
        client.field_1772.record(String.format(Locale.ROOT, "held-item %.3f %.3f %.3f scale %.2f",
                at.x, at.y, at.z, m.getScale(new Vector3f()).x));
        matrices.method_22909();
    }
}
