// Stand-in for Minecraft's entity: a position, a facing, an id and an optional custom name.
package net.minecraft;

import java.util.Locale;
import java.util.UUID;

public class class_1297 {
    final String id;
    private final UUID uuid;
    private double x, y, z;
    private float yaw;
    private class_2561 customName;

    class_1297(String id, UUID uuid, double x, double y, double z) {
        this.id = id;
        this.uuid = uuid;
        setPos(x, y, z);
    }

    void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    public float method_36454() { return yaw; }

    void setYaw(float yaw) { this.yaw = yaw; }

    public UUID method_5667() { return uuid; }

    public float method_5739(class_1297 other) {
        return (float) Math.sqrt(Math.pow(x - other.x, 2) + Math.pow(y - other.y, 2) + Math.pow(z - other.z, 2));
    }

    /**
     * This always returns false, unlike Minecraft, where an entity with invisibility can give
     * true.
     */
    public boolean method_5756(class_1657 viewer) {
        return false;
    }

    /** The bounding box, 1.8 high. */
    public Box method_5829() {
        return new Box(y + 1.8);
    }

    public class_2561 method_5477() {
        return customName != null ? customName : class_2561.method_43470(id);
    }

    public void method_5665(class_2561 name) {
        customName = name;
        System.out.println("renamed " + id + " " + (name == null ? "none" : "\"" + name.method_10851() + "\""));
    }

    /**
     * The body is empty and the flag is dropped, unlike Minecraft, which stores it.
     */
    public void method_5880(boolean visible) {
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s at %.2f %.2f %.2f", id, x, y, z);
    }
}
