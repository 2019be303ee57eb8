// Stand-in for Minecraft's biped render state: the entity's position.
package net.minecraft;

public class class_10034 {
    public double x, y, z;

    class_10034(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
