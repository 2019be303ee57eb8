// Stand-in for Fabric API's world render context.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.GameRenderer;
import net.minecraft.class_4587;

public interface WorldRenderContext {
    GameRenderer gameRenderer();

    class_4587 matrices();
}
