// Stand-in for Minecraft's player list entry.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class PlayerListEntry {
    private final GameProfile profile;

    PlayerListEntry(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_2966() { return profile; }

    /** No network lies between the stand-in game and its world. */
    public int method_2959() { return 0; }
}
