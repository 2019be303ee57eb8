/*
 * Client entry point that loads saved state, then registers the chat, screen, friends and emote
 * hooks and the per-tick and HUD handlers.
 */
package dev.zalvozo;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class ClickerClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Loaded first so the hooks that read ClickerStore see saved values.
        ClickerStore.load();
        ChatTools.register();
        ScreenHooks.register();
        FriendsState.start();
        EmoteNet.start();
        ClientTickEvents.END_CLIENT_TICK.register(ClickerLogic::tick);
        HudRenderCallback.EVENT.register(ClickerLogic::hud);
    }
}
