// Stand-in for Minecraft's primed TNT: a fuse in ticks.
package net.minecraft;

import java.util.UUID;

public class class_1541 extends class_1297 {
    private int fuse;

    class_1541(String id, double x, double y, double z, int fuse) {
        super(id, UUID.randomUUID(), x, y, z);
        this.fuse = fuse;
    }

    public int method_6969() { return fuse; }

    /** One tick off the fuse; true when it has burnt out. */
    boolean burn() {
        return --fuse <= 0;
    }
}
