// Stand-in for Minecraft's in-game HUD: the hotbar, then Fabric's HUD callback.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

/**
 * This draws only a hotbar, skipped while the HUD is hidden, and no health, chat or crosshair as
 * Minecraft's HUD does.
 */
public class class_329 {
    private final class_310 client;

    class_329(class_310 client) {
        this.client = client;
    }

    void render(class_332 context, class_9779 tickCounter) {
        if (!client.field_1690.field_1842) method_1759(context, tickCounter);
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
    }

    /** Nine slots of 20 px at the bottom centre, the selected one lighter. */
    private void method_1759(class_332 context, class_9779 tickCounter) {
        int left = client.method_22683().method_4486() / 2 - 90, top = client.method_22683().method_4502() - 21;
        int[] box = null;
        for (int slot = 0; slot < 9; slot++) {
            int x = left + slot * 20;
            context.method_25294(x, top, x + 19, top + 20, slot == client.selectedSlot ? 0xFFE0E0E0 : 0xFF404040);
            int[] f = context.lastFill;
            box = box == null ? f : new int[]{box[0], box[1], f[0] + f[2] - box[0], f[1] + f[3] - box[1]};
        }
        client.field_1772.record("hotbar " + box[0] + " " + box[1] + " " + box[2] + " " + box[3]);
    }
}
