/*
 * Lets every mixin apply and adds no mixins of its own. Its one working step, postApply, runs a
 * bytecode transform on the merged target class, chosen by the name of the mixin class.
 */
package dev.zalvozo.mixin;

import java.util.List;
import java.util.Set;

import dev.zalvozo.EmoteTransform;
import dev.zalvozo.ReplayTransform;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Hands the targets of the empty hook mixins to the bytecode transforms: the biped model to
 * EmoteTransform, the swap candidates to ReplayTransform.
 */
public class ZalvoZoMixinPlugin implements IMixinConfigPlugin {
	@Override public void onLoad(String mixinPackage) {}
	@Override public String getRefMapperConfig() { return null; }
	@Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return true; }
	@Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
	@Override public List<String> getMixins() { return null; }
	@Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

	/**
	 * Runs after the mixin has been merged, so each transform sees the target already carrying its
	 * hook. The .BipedHookMixin suffix is checked first, so a name that matches both tests goes
	 * only to EmoteTransform; any other mixin's target is left as merged.
	 */
	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
		if (mixinClassName.endsWith(".BipedHookMixin")) EmoteTransform.transform(targetClass);
		else if (mixinClassName.contains(".SwapHook")) ReplayTransform.transform(targetClass);
	}
}
