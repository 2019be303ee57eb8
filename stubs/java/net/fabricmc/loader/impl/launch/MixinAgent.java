// Stand-in for Fabric Loader's launch: a Java agent that boots the real Mixin and applies the mods' configs.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.MixinEnvironment.Side;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

import net.fabricmc.loader.impl.ModLoader;

/**
 * -javaagent:zalvozo-host.jar
 * Boots Mixin without a launcher, adds the "mixins" configs of every fabric.mod.json on the class path and runs
 * every class loaded by a non-boot loader through IMixinTransformer.
 */
public final class MixinAgent {

    /** Failures inside transform() would otherwise be swallowed by the JVM (class then loads untransformed). */
    public static final List<Throwable> ERRORS = new CopyOnWriteArrayList<>();
    public static volatile IMixinTransformer transformer;

    private MixinAgent() {}

    public static void premain(String args, Instrumentation inst) {
        MixinBootstrap.init();                                  // boots the service, offers the transformer factory, phase PREINIT
        for (String config : ModLoader.mixinConfigs()) Mixins.addConfiguration(config); // configs target the DEFAULT environment
        MixinEnvironment.getDefaultEnvironment().setSide(Side.CLIENT); // else "client" mixin lists are ignored (side UNKNOWN)
        AgentMixinService.gotoPhase(Phase.DEFAULT);             // configs are selected only when the current env is DEFAULT

        AgentMixinService service = (AgentMixinService) MixinService.getService();
        transformer = service.transformerFactory().createTransformer(); // may be created once only
        inst.addTransformer(new Transformer(), false);
    }

    static boolean excluded(String internalName) {
        return internalName.startsWith("java/") || internalName.startsWith("javax/") || internalName.startsWith("jdk/")
            || internalName.startsWith("sun/") || internalName.startsWith("com/sun/")
            || internalName.startsWith("org/spongepowered/") || internalName.startsWith("org/objectweb/asm/")
            || internalName.startsWith("net/fabricmc/loader/");
    }

    static final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
            if (loader == null || internalName == null || redefined != null || excluded(internalName)) return null;
            String name = internalName.replace('/', '.');
            try {
                byte[] out = transformer.transformClassBytes(name, name, bytes);
                return out == bytes ? null : out;
            } catch (Throwable t) {
                ERRORS.add(t);
                System.err.println("[fabric-loader] mixin transform failed for " + name);
                t.printStackTrace();
                return null;
            }
        }
    }
}
