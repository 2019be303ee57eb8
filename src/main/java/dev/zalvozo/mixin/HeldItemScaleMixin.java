/*
 * Wraps each call of class_759's method_22976. At its head the matrices argument gets method_22903
 * and then method_22905 with ZalvoZoClient.CONFIG.itemScale on all three axes. At its return it
 * gets method_22909. The scale is read afresh on each call, so a changed setting shows on the next
 * call.
 */
package dev.zalvozo.mixin;

import dev.zalvozo.ZalvoZoClient;

import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Scales the first-person held item by the Interface tab's held item scale.
 */
@Mixin(class_759.class)
public abstract class HeldItemScaleMixin {
	@Inject(method = "method_22976", at = @At("HEAD"))
	private void zalvozo$scaleItem(float tickProgress, class_4587 matrices, class_4597.class_4598 vertexConsumers, class_746 player, int light, CallbackInfo ci) {
		float scale = ZalvoZoClient.CONFIG.itemScale;
		matrices.method_22903();
		matrices.method_22905(scale, scale, scale);
	}

	/**
	 * Paired with the head hook, so each call adds exactly one method_22903 and one method_22909.
	 */
	@Inject(method = "method_22976", at = @At("RETURN"))
	private void zalvozo$restoreItem(float tickProgress, class_4587 matrices, class_4597.class_4598 vertexConsumers, class_746 player, int light, CallbackInfo ci) {
		matrices.method_22909();
	}
}
