// Stand-in for Fabric Loader's API: the game directory and its config folder.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private volatile Path gameDir = Path.of("run").toAbsolutePath();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() { return gameDir; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    /** Set by the game's main from --gameDir. */
    public void setGameDir(Path dir) { gameDir = dir.toAbsolutePath(); }
}
