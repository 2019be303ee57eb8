// Stand-in for Minecraft's client main: starts the stand-in game with the mods on the class path.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.ModLoader;
import net.minecraft.class_310;

/** --username NAME (default Player) and --gameDir DIR (default run), like the game's own. */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        String username = "Player";
        Path gameDir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) username = args[++i];
            else if (args[i].equals("--gameDir")) gameDir = Path.of(args[++i]);
        }
        FabricLoader.getInstance().setGameDir(gameDir);
        class_310 client = new class_310(username, FabricLoader.getInstance().getGameDir());
        ModLoader.initializeClients();
        client.joinWorld(null);
        Thread stdin = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line;
                    if (!command.isBlank()) client.execute(() -> client.command(command));
                }
            } catch (Exception ignored) {
                // stdin closed: the window keeps running
            }
        }, "stdin");
        stdin.setDaemon(true);
        stdin.start();
        System.out.println("game started as " + username + " in " + FabricLoader.getInstance().getGameDir());
        client.run();
        System.out.println("game stopped");
        System.exit(0);
    }
}
