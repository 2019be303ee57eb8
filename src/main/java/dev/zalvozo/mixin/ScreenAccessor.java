/*
 * Exposes class_437's method_37063 through an interface that Mixin applies to that class.
 */
package dev.zalvozo.mixin;

import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_6379;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_437.class)
public interface ScreenAccessor {
	/**
	 * Mixin generates this body; call it after casting a class_437 instance to this interface.
	 */
	@Invoker("method_37063")
	<T extends class_364 & class_4068 & class_6379> T zalvozo$addDrawableChild(T drawable);
}
