// Stand-in for Minecraft's camera: at the player's eyes, turned with the player.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    private class_243 pos = new class_243(0, 0, 0);
    private final Quaternionf rotation = new Quaternionf();

    public class_243 method_71156() {
        return pos;
    }

    public Quaternionf method_23767() {
        return rotation;
    }

    void update(class_1297 focused) {
        pos = new class_243(focused.method_23317(), focused.method_23318() + 1.62, focused.method_23321());
        rotation.rotationY((float) Math.toRadians(-focused.method_36454()));
    }
}
