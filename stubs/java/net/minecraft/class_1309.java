// Stand-in for Minecraft's living entity (the stand-in game's mobs are plain living entities).
package net.minecraft;

import java.util.UUID;

public class class_1309 extends class_1297 {
    private float health = 20f;

    class_1309(String id, UUID uuid, double x, double y, double z) {
        super(id, uuid, x, y, z);
    }

    public float method_6032() { return health; }

    public float method_6063() { return 20f; }

    public int method_6096() { return 0; }

    void setHealth(float health) { this.health = health; }
}
