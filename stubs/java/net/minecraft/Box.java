// Stand-in for Minecraft's bounding box: only its top is read.
package net.minecraft;

public final class Box {
    public final double field_1325;

    Box(double maxY) {
        this.field_1325 = maxY;
    }
}
