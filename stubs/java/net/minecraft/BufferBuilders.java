// Stand-in for Minecraft's buffer builder storage.
package net.minecraft;

public class BufferBuilders {
    private final class_4597.class_4598 entityVertexConsumers = new class_4597.class_4598();

    public class_4597.class_4598 method_23000() {
        return entityVertexConsumers;
    }
}
