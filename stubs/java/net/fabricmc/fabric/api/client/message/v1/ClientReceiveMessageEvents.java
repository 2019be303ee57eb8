// Stand-in for Fabric API's received-message events. A message is shown only when every listener allows it.
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(all -> (message, signedMessage, sender, params, receptionTimestamp) -> {
        for (AllowChat listener : all) {
            if (!listener.allowReceiveChatMessage(message, signedMessage, sender, params, receptionTimestamp)) return false;
        }
        return true;
    });
    public static final Event<AllowGame> ALLOW_GAME = new Event<>(all -> (message, overlay) -> {
        for (AllowGame listener : all) {
            if (!listener.allowReceiveGameMessage(message, overlay)) return false;
        }
        return true;
    });

    private ClientReceiveMessageEvents() {}

    /**
     * signedMessage and params are plain Object here, whereas Fabric API types them with the
     * game's signed-message and message-parameter classes.
     */
    public interface AllowChat {
        boolean allowReceiveChatMessage(class_2561 message, Object signedMessage, GameProfile sender, Object params, Instant receptionTimestamp);
    }

    public interface AllowGame {
        boolean allowReceiveGameMessage(class_2561 message, boolean overlay);
    }
}
