package dev.zalvozo.mixin;

import dev.zalvozo.ClickerLogic;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Turns a wheel step into the Clicker tab's scroll action; a step that clicks is swallowed.
 */
@Mixin(class_312.class)
public abstract class ScrollHookMixin {
	@Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
	private void zalvozo$onScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
		if (ClickerLogic.onScroll(vertical)) ci.cancel();
	}
}
