/*
 * Declares an empty mixin on class_310 that adds no members or injections.
 */
package dev.zalvozo.mixin;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.minecraft.class_310")
public abstract class SwapHookClient {}
