/*
 * Client-side mod entry point that registers a rebindable key, tick, screen, HUD and world-render
 * callbacks, all reading the shared static CONFIG. Each end-of-tick pass handles key presses,
 * toggles the optimizer through OptimizerPlus and, when enabled, runs a throttled click repeater
 * whose cooldown counter is shared across ticks. The HUD pass draws FPS, ping, health and armor at
 * a configurable fraction of the window plus a crosshair marker. The world pass draws floating
 * health labels above nearby players.
 */
package dev.zalvozo;

import dev.zalvozo.mixin.ScreenAccessor;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5250;

import org.lwjgl.glfw.GLFW;

public class ZalvoZoClient implements ClientModInitializer {
    /**
     * Single settings instance read live by every callback, so changes apply on the next tick or
     * frame.
     */
    public static final ZalvoZoConfig CONFIG = new ZalvoZoConfig();
    /**
     * Checked for null before use each tick, so the screen shortcut is skipped while it is unset.
     */
    private static class_304 menuKey;
    private static boolean savedOptimizer;
    private static int originalRenderDistance;
    private static int originalSimulationDistance;
    /**
     * Ticks left before the repeater may click again; 4 after a click, lowered by one at the end
     * of each tick.
     */
    private static int clickCooldown;

    @Override
    public void onInitializeClient() {
        // Registered through KeyBindingHelper with F8 as the default key, so players can rebind
        // it.
        class_304 optimizerKey = KeyBindingHelper.registerKeyBinding(new class_304("key.zalvozo.optimizer", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F8, class_304.class_11900.field_62556));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (menuKey != null && menuKey.method_1436()) client.method_1507(new ZalvoZoScreen(client));
            while (optimizerKey.method_1436()) setOptimizer(client, !CONFIG.optimizer);
            // Runs only with no screen open and a player present, so clicks never go to menus.
            if (CONFIG.autoClicker && client.field_1755 == null && client.field_1724 != null) tickAutoClicker(client);
            // Decremented after the repeater check, so a click at tick t sets 4, reaching 0 by t+3
            // and allowing the next click at t+4: one click every four ticks.
            if (clickCooldown > 0) clickCooldown--;
        });
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // The button sits 10 pixels from the right edge: x = width - 112 with a width of 102.
            if (screen instanceof class_433) {
                ((ScreenAccessor) screen).zalvozo$addDrawableChild(class_4185.method_46430(class_2561.method_43470("FPS Plus"), button -> client.method_1507(new ZalvoZoScreen(client))).method_46434(width - 112, 10, 102, 20).method_46431());
            }
            if ((Object) screen instanceof Void) {
                int left = Math.max(4, width / 2 - 190);
                ((ScreenAccessor) screen).zalvozo$addDrawableChild(class_4185.method_46430(class_2561.method_43470("Format: " + CONFIG.bookFormat()), button -> {
                    CONFIG.bookFormatIndex = (CONFIG.bookFormatIndex + 1) % ZalvoZoConfig.FORMAT_NAMES.length;
                    button.method_25355(class_2561.method_43470("Format: " + CONFIG.bookFormat()));
                }).method_46434(left, height / 2 - 70, 96, 20).method_46431());
            }
        });
        // Looks up the client through the static method_1551 because the HUD callback does not
        // pass it.
        HudRenderCallback.EVENT.register((drawContext, tickCounter) -> renderHud(drawContext, class_310.method_1551()));
        WorldRenderEvents.AFTER_ENTITIES.register(ZalvoZoClient::renderPlayerHealth);
    }

    // Repeats a held attack/use key every few ticks.
    private static void tickAutoClicker(class_310 client) {
        // Attack takes priority over use when both keys are held.
        if (clickCooldown > 0) return;
        if (client.field_1690.field_1886.method_1434()) {
            attack(client);
            clickCooldown = 4;
        } else if (client.field_1690.field_1904.method_1434() && client.field_1761 != null) {
            client.field_1761.method_2919(client.field_1724, class_1268.field_5808);
            clickCooldown = 4;
        }
    }

    private static void attack(class_310 client) {
        // Pattern matching ensures only an entity hit whose entity is a class_1309 is attacked;
        // blocks and other hits do nothing.
        if (client.field_1761 != null && client.field_1765 instanceof class_3966 hitResult && hitResult.method_17782() instanceof class_1309 entity) {
            client.field_1761.method_2918(client.field_1724, entity);
        }
    }

    /**
     * Positive direction selects the scroll-up action, zero or negative the scroll-down one;
     * action 0 does nothing, and clickCooldown is not consulted here.
     */
    public static void scrollClick(class_310 client, int direction) {
        if (!CONFIG.autoClicker || client.field_1755 != null || client.field_1724 == null) return;
        int action = CONFIG.scrollActionIndex(direction);
        if (action == 1) attack(client);
        else if (action == 2 && client.field_1761 != null) client.field_1761.method_2919(client.field_1724, class_1268.field_5808);
    }

    private static void renderHud(class_332 context, class_310 client) {
        if (client.field_1724 == null || client.field_1690.field_1842 || !CONFIG.hud) return;
        // CONFIG.x and y are fractions of the scaled window size, e.g. 0.02 × 480 = 9.6, truncated
        // to 9.
        int x = (int) (CONFIG.x * client.method_22683().method_4486());
        int y = (int) (CONFIG.y * client.method_22683().method_4502());
        float scale = CONFIG.scale;
        context.method_51448().pushMatrix();
        context.method_51448().scale(scale, scale);
        // Dividing by scale cancels the matrix scaling so the text lands near x; with scale 2, 9
        // becomes 4, which is drawn at 8.
        int scaledX = (int) (x / scale);
        int scaledY = (int) (y / scale);
        context.method_27535(client.field_1772, class_2561.method_43470(client.method_47599() + " FPS"), scaledX, scaledY, 0xFFFFFFFF);
        // -1 marks an unknown ping and shows "--" instead of a number.
        int ping = -1;
        // Negative latencies are clamped to 0 so they still show as a number.
        if (client.method_1562() != null && client.method_1562().method_2871(client.field_1724.method_5667()) != null) ping = Math.max(0, client.method_1562().method_2871(client.field_1724.method_5667()).method_2959());
        context.method_27535(client.field_1772, class_2561.method_43470(ping >= 0 ? "Ping: " + ping + " ms" : "Ping: --"), scaledX, scaledY + 11, 0xFFB8D8FF);
        if (CONFIG.health) context.method_27535(client.field_1772, class_2561.method_43470("❤ " + Math.ceil(client.field_1724.method_6032()) + "/" + Math.ceil(client.field_1724.method_6063())), scaledX, scaledY + 24, 0xFFFF5555);
        if (CONFIG.armor) context.method_27535(client.field_1772, class_2561.method_43470("⛨ " + client.field_1724.method_6096()), scaledX, scaledY + 35, 0xFFBBD9FF);
        context.method_51448().popMatrix();

        // Marks a living target in reach next to the crosshair.
        if (CONFIG.hitIndicator && client.field_1765 instanceof class_3966 hitResult && hitResult.method_17782() instanceof class_1309 target && target != client.field_1724 && client.field_1724.method_5739(target) <= client.field_1724.method_55755()) {
            // Placed 5 pixels right of and above the window centre.
            context.method_27535(client.field_1772, class_2561.method_43470("×"), client.method_22683().method_4486() / 2 + 5, client.method_22683().method_4502() / 2 - 5, 0xFFFF3333);
        }
    }

    private static void renderPlayerHealth(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (!CONFIG.health || client.field_1724 == null || client.field_1687 == null) return;
        class_4184 camera = context.gameRenderer().method_19418();
        class_243 cameraPos = camera.method_71156();
        class_4587 matrices = context.matrices();
        class_4597.class_4598 vertexConsumers = client.method_22940().method_23000();
        for (class_1657 player : client.field_1687.method_18456()) {
            // Skips the local player, players for which method_5756 is true and anything farther
            // than 32 blocks.
            if (player == client.field_1724 || player.method_5756(client.field_1724) || player.method_5739(client.field_1724) > 32.0f) continue;
            matrices.method_22903();
            // Positions are made relative to the camera, and the label sits 0.35 above the y value
            // from method_5829.
            matrices.method_22904(player.method_23317() - cameraPos.field_1352, player.method_5829().field_1325 + 0.35 - cameraPos.field_1351, player.method_23321() - cameraPos.field_1350);
            // Billboard the label towards the camera.
            matrices.method_22907(camera.method_23767());
            // Negative x and y flip the text upright after the camera rotation; 0.025 shrinks font
            // pixels to world size.
            matrices.method_22905(-0.025f, -0.025f, 0.025f);
            class_5250 text = class_2561.method_43470("❤ " + Math.round(player.method_6032()) + "/" + Math.round(player.method_6063()));
            // Shifting x by minus half the text width centres the label on the player.
            client.field_1772.method_27522(text, -client.field_1772.method_27525(text) / 2f, 0, 0xFFFF5555, false, matrices.method_23760().method_23761(), vertexConsumers, class_327.class_6415.field_33994, 0, 15728880);
            matrices.method_22909();
        }
        // Draws the batched labels once after the loop.
        vertexConsumers.method_22993();
    }

    public static void setOptimizer(class_310 client, boolean enabled) { OptimizerPlus.set(client, enabled); }

}
