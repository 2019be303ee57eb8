// Stand-in for Minecraft's player entity.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/**
 * Reach is fixed at 3.0 here, while Minecraft reads it from an attribute.
 */
public class class_1657 extends class_1309 {
    private final GameProfile profile;

    class_1657(GameProfile profile, double x, double y, double z) {
        super(profile.name(), profile.id(), x, y, z);
        this.profile = profile;
    }

    public GameProfile method_7334() { return profile; }

    /** Entity reach. */
    public double method_55755() { return 3.0; }
}
