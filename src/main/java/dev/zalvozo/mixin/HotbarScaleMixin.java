/*
 * Wraps each call of class_329's method_1759 in a pushed matrix that scales about a fixed pivot,
 * and pops it on return so that later drawing on the same context is unscaled.
 */
package dev.zalvozo.mixin;

import dev.zalvozo.ZalvoZoClient;

import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Scales the hotbar by the Interface tab's hotbar scale about its bottom centre.
 */
@Mixin(class_329.class)
public abstract class HotbarScaleMixin {
	@Inject(method = "method_1759", at = @At("HEAD"))
	private void zalvozo$scaleHotbar(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
		float scale = ZalvoZoClient.CONFIG.hotbarScale;
		float centerX = class_310.method_1551().method_22683().method_4486() / 2f;
		float bottom = class_310.method_1551().method_22683().method_4502();
		context.method_51448().pushMatrix();
		// Translating, scaling, then translating back maps a point p to pivot + scale × (p −
		// pivot). With pivot (240, 270) and scale 1.5, the point (200, 250) lands on (180, 240),
		// while the pivot itself stays where it was.
		context.method_51448().translate(centerX, bottom).scale(scale).translate(-centerX, -bottom);
	}

	@Inject(method = "method_1759", at = @At("RETURN"))
	private void zalvozo$restoreHotbar(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
		context.method_51448().popMatrix();
	}
}
