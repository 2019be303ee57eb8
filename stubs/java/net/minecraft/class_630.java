// Stand-in for Minecraft's model part: pivot x, y, z, then pitch, yaw and roll.
package net.minecraft;

public final class class_630 {
    public float pivotX, pivotY, pivotZ;
    public float pitch, yaw, roll;
    private final float baseX, baseY, baseZ;

    class_630(float pivotX, float pivotY, float pivotZ) {
        this.baseX = pivotX;
        this.baseY = pivotY;
        this.baseZ = pivotZ;
        reset();
    }

    /** Back to the vanilla pivot, unturned. */
    void reset() {
        pivotX = baseX;
        pivotY = baseY;
        pivotZ = baseZ;
        pitch = yaw = roll = 0f;
    }

    float[] values() {
        return new float[]{pivotX, pivotY, pivotZ, pitch, yaw, roll};
    }
}
