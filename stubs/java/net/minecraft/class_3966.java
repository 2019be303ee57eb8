// Stand-in for Minecraft's entity crosshair target.
package net.minecraft;

public class class_3966 extends HitResult {
    private final class_1297 entity;

    class_3966(class_1297 entity) {
        this.entity = entity;
    }

    public class_1297 method_17782() { return entity; }
}
