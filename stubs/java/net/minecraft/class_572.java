// Stand-in for Minecraft's biped model: seven parts at the vanilla pivots, posed per render state.
package net.minecraft;

public class class_572 {
    public final class_630 head = new class_630(0f, 0f, 0f);
    public final class_630 hat = new class_630(0f, 0f, 0f);
    public final class_630 body = new class_630(0f, 0f, 0f);
    public final class_630 rightArm = new class_630(-5f, 2f, 0f);
    public final class_630 leftArm = new class_630(5f, 2f, 0f);
    public final class_630 rightLeg = new class_630(-1.9f, 12f, 0f);
    public final class_630 leftLeg = new class_630(1.9f, 12f, 0f);

    /** The vanilla pose of a player standing still. */
    public void setAngles(class_10034 state) {
        for (class_630 part : parts()) part.reset();
    }

    class_630[] parts() {
        return new class_630[]{head, hat, body, rightArm, leftArm, rightLeg, leftLeg};
    }
}
