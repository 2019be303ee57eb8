// Stand-in for Fabric Loader's Mixin service (the loader itself is not served by any registry).
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/** Smallest Mixin service: bytes from the classpath, classes via Class.forName. Registered in META-INF/services. */
public class AgentMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {

    /** Phase setter handed to us by MixinEnvironment.init() through wire(); calling it runs MixinEnvironment.gotoPhase. */
    private static volatile IConsumer<Phase> phaseConsumer;

    private final IContainerHandle primary = new ContainerHandleVirtual("fabric-loader-stand-in");

    static ClassLoader loader() {
        return AgentMixinService.class.getClassLoader(); // the application class loader (agent jar + -cp)
    }

    // ---- IMixinService (the rest has defaults in MixinServiceAbstract) ----
    @Override public String getName() { return "FabricLoaderStandIn"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return Collections.emptyList(); }
    @Override public IContainerHandle getPrimaryContainer() { return this.primary; }
    @Override public InputStream getResourceAsStream(String name) { return loader().getResourceAsStream(name); }
    @Override public CompatibilityLevel getMaxCompatibilityLevel() { return CompatibilityLevel.JAVA_17; }

    /**
     * The default logger of MixinServiceAbstract swallows everything (even errors); print to the console instead.
     * INFO goes to System.out, which corrupts Surefire's fork channel when written from premain, so INFO/DEBUG
     * are printed only with -Dmixin.agent.debug=true; WARN and worse always go to System.err.
     */
    @Override
    protected ILogger createLogger(String name) {
        final boolean debug = Boolean.getBoolean("mixin.agent.debug");
        LoggerAdapterConsole logger = new LoggerAdapterConsole(name) {
            @Override public void log(Level level, String message, Object... params) {
                if (debug || level.compareTo(Level.WARN) <= 0) super.log(level, message, params);
            }
            @Override public void log(Level level, String message, Throwable t) {
                if (debug || level.compareTo(Level.WARN) <= 0) super.log(level, message, t);
            }
        };
        return debug ? logger.setDebugStream(System.err) : logger;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void wire(Phase phase, IConsumer<Phase> consumer) {
        super.wire(phase, consumer);
        phaseConsumer = consumer;
    }

    static void gotoPhase(Phase phase) {
        if (phaseConsumer == null) throw new IllegalStateException("MixinEnvironment.init() has not wired the service yet");
        phaseConsumer.accept(phase);
    }

    /** Offered by MixinBootstrap.init() through IMixinService.offer(IMixinInternal). */
    IMixinTransformerFactory transformerFactory() {
        return this.getInternal(IMixinTransformerFactory.class);
    }

    // ---- IClassProvider ----
    @Override @Deprecated public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader()); }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader()); }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader()); }

    // ---- IClassBytecodeProvider ----
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return this.getClassNode(name, true, 0); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return this.getClassNode(name, runTransformers, 0); }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        String resource = name.replace('.', '/') + ".class";
        try (InputStream in = loader().getResourceAsStream(resource)) { // .class resources are never module-encapsulated, so JDK classes work too
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }
}
