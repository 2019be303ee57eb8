// Stand-in for Minecraft's local player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_1657 {
    class_746(GameProfile profile, double x, double y, double z) {
        super(profile, x, y, z);
    }
}
