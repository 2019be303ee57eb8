// Stand-in for Fabric Loader's mod discovery: reads every fabric.mod.json on the class path.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;

import org.spongepowered.include.com.google.gson.Gson;

/** The mods on the class path: their mixin configs (for the agent) and their client entry points (for the game). */
public final class ModLoader {
    private ModLoader() {}

    /** The parts of fabric.mod.json read here. */
    static final class ModJson {
        List<String> mixins = List.of();
        Map<String, List<String>> entrypoints = Map.of();
    }

    static List<ModJson> mods() {
        List<ModJson> mods = new ArrayList<>();
        try {
            Enumeration<URL> found = ModLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                try (Reader in = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    mods.add(new Gson().fromJson(in, ModJson.class));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not read fabric.mod.json", e);
        }
        return mods;
    }

    public static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (ModJson mod : mods()) configs.addAll(mod.mixins);
        return configs;
    }

    /** Calls every "client" entry point's onInitializeClient, in the listed order. */
    public static void initializeClients() throws ReflectiveOperationException {
        for (ModJson mod : mods()) {
            for (String name : mod.entrypoints.getOrDefault("client", List.of())) {
                System.out.println("entry point " + name);
                ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }
}
