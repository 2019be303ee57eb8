// Stand-in for Minecraft's play network handler: the player list.
package net.minecraft;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

public class class_634 {
    private final Map<UUID, PlayerListEntry> players = new ConcurrentHashMap<>();

    public PlayerListEntry method_2871(UUID id) {
        return players.get(id);
    }

    public Collection<PlayerListEntry> method_2880() {
        return players.values();
    }

    void add(GameProfile profile) {
        players.putIfAbsent(profile.id(), new PlayerListEntry(profile));
    }
}
