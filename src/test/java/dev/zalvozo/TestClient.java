package dev.zalvozo;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_7172;

/** The one stand-in client of the test JVM (a singleton), in a world; its options by key; the game folder. */
final class TestClient {
    private static class_310 client;

    private TestClient() {}

    static synchronized class_310 get() {
        if (client == null) {
            try {
                client = new class_310("Steve", Files.createTempDirectory("zalvozo-client"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            client.joinWorld(null);
        }
        return client;
    }

    /** The option whose label holds key='KEY'. */
    @SuppressWarnings("unchecked")
    static class_7172<Object> option(String key) {
        try {
            for (Field f : class_315.class.getDeclaredFields()) {
                if (f.getType() != class_7172.class) continue;
                f.setAccessible(true);
                Object op = f.get(get().field_1690);
                for (Field label : class_7172.class.getDeclaredFields()) {
                    label.setAccessible(true);
                    if (String.valueOf(label.get(op)).contains("key='" + key + "'")) return (class_7172<Object>) op;
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no option " + key);
    }

    /** Points the config and replay folders at dir; returns the folder it replaced. */
    static Path gameDir(Path dir) {
        Path was = FabricLoader.getInstance().getGameDir();
        FabricLoader.getInstance().setGameDir(dir);
        return was;
    }
}
