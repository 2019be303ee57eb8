// Stand-in for Minecraft's client: the stand-in game's window, world, loop and input, and its stdin lines.
package net.minecraft;

import java.awt.Color;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;

import org.lwjgl.glfw.GLFW;

/**
 * Unlike Minecraft's client, which loads worlds and talks to servers, this stub keeps a world in
 * memory and changes it through stdin command lines, reports what happens on stdout, and runs a
 * GLFW loop that polls input, ticks 20 times a second and draws.
 */
public class class_310 {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public final class_315 field_1690;
    public class_437 field_1755;
    public InteractionManager field_1761;
    public HitResult field_1765;
    public final class_327 field_1772 = new class_327();

    private final class_1041 window;
    private final Session session;
    private final GameProfile profile;
    final GameRenderer gameRenderer = new GameRenderer();
    private final BufferBuilders buffers = new BufferBuilders();
    private final class_329 hud = new class_329(this);
    private final class_759 heldItemRenderer = new class_759(this);
    private final class_312 mouse = new class_312(this);
    private final class_572 playerModel = new class_572();
    private final class_9779 tickCounter = new class_9779() {};
    /** Each player's model parts after the last pose, by lower-case name. */
    private final Map<String, float[][]> poses = new ConcurrentHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_634 networkHandler;
    private class_642 serverEntry;
    private volatile boolean running = true;
    private double mouseX, mouseY;
    private int fps, framesThisSecond, mobs, tnts;
    /** Frames asked for by look: printed once drawn, so they show every line sent before. */
    private int looks;
    private long secondStart = System.nanoTime();
    int selectedSlot;

    public class_310(String username, Path gameDir) {
        instance = this;
        session = new Session(username);
        profile = offlineProfile(username);
        field_1690 = new class_315(gameDir);
        window = new class_1041(854, 480, "Minecraft 1.21 (stand-in)");
        long handle = window.handle();
        GLFW.glfwSetKeyCallback(handle, (w, key, scancode, action, mods) -> onKey(key, action));
        GLFW.glfwSetMouseButtonCallback(handle, (w, button, action, mods) -> onMouseButton(button, action));
        GLFW.glfwSetCursorPosCallback(handle, (w, x, y) -> { mouseX = x; mouseY = y; });
        GLFW.glfwSetCharCallback(handle, (w, codepoint) -> { if (field_1755 != null) field_1755.charTyped(codepoint); });
        mouse.setup(handle);
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() { return window; }

    public Session method_1548() { return session; }

    public class_634 method_1562() { return networkHandler; }

    public class_642 method_1558() { return serverEntry; }

    public int method_47599() { return fps; }

    public BufferBuilders method_22940() { return buffers; }

    /** Opens a screen; none with no world means the title screen. */
    public void method_1507(class_437 screen) {
        // Unlike Minecraft's setScreen, a null screen with a dead player opens no death screen
        // here, and the screen being replaced gets no removal call.
        if (screen == null && field_1687 == null) screen = new class_442();
        field_1755 = screen;
        if (screen == null) {
            System.out.println("screen none");
            return;
        }
        screen.init(this, window.method_4486(), window.method_4502());
        System.out.println("screen " + screen + " buttons " + screen.widgets());
    }

    /** Leaves the world and opens the given screen. */
    public void disconnect(class_437 screen, boolean transferring) {
        field_1687 = null;
        field_1724 = null;
        field_1761 = null;
        field_1765 = null;
        networkHandler = null;
        serverEntry = null;
        System.out.println("disconnected");
        method_1507(screen);
    }

    /** Puts the player in a new world: singleplayer for a null server. */
    public void joinWorld(class_642 server) {
        field_1687 = new class_638();
        field_1724 = new class_746(profile, 0.5, 64, 0.5);
        field_1687.add(field_1724);
        field_1761 = new InteractionManager(this);
        field_1765 = null;
        networkHandler = new class_634();
        networkHandler.add(profile);
        serverEntry = server;
        System.out.println(server == null ? "joined singleplayer" : "connected " + server.address);
        method_1507(null);
    }

    /**
     * Only an entity target is attacked here, while Minecraft's doAttack also checks the attack
     * cooldown and handles block and missed targets.
     */
    private boolean method_1536() {
        if (field_1765 instanceof class_3966 hit) {
            field_1761.method_2918(field_1724, hit.method_17782());
            return true;
        }
        System.out.println("attack none");
        return false;
    }

    private void method_1583() {
        // This always uses the main hand and only the item call, while Minecraft's doItemUse goes
        // through both hands, tries an entity or block target first and keeps a use cooldown.
        field_1761.method_2919(field_1724, class_1268.field_5808);
    }

    public void scheduleStop() {
        running = false;
    }

    /** Runs a task on the game thread, between frames. */
    public void execute(Runnable task) {
        // This always queues the task, even when called from the game thread, where Minecraft's
        // executor can run the task at once.
        tasks.add(task);
    }

    public void run() {
        long lastTick = System.nanoTime();
        while (running && !GLFW.glfwWindowShouldClose(window.handle())) {
            long frameStart = System.nanoTime();
            GLFW.glfwPollEvents();
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            for (int n = 0; frameStart - lastTick >= 50_000_000L && n < 10; n++) {
                tick();
                lastTick += 50_000_000L;
            }
            if (frameStart - lastTick >= 50_000_000L) lastTick = frameStart;
            render();
            // A fixed 16 ms frame gives about 60 frames a second, while Minecraft takes its cap
            // from the max framerate option.
            long left = 16_000_000L - (System.nanoTime() - frameStart);
            if (left > 0) {
                try {
                    Thread.sleep(left / 1_000_000L);
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
        field_1690.save();
    }

    /** 20 a second: key bindings, the mods' tick listeners, the world. */
    private void tick() {
        if (field_1755 == null && field_1724 != null) {
            while (field_1690.field_1886.method_1436()) method_1536();
            while (field_1690.field_1904.method_1436()) method_1583();
        }
        // Only the end-of-tick event fires here, while in Fabric, START_CLIENT_TICK listeners also
        // run at the start of each tick.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (field_1687 != null) field_1687.tick();
    }

    private record WorldContext(GameRenderer gameRenderer, class_4587 matrices) implements WorldRenderContext {
    }

    private void render() {
        class_4493.clear(Color.HSBtoRGB((System.nanoTime() % 6_000_000_000L) / 6e9f, 0.45f, 0.55f));
        class_332 context = new class_332(this);
        if (field_1687 != null && field_1724 != null) {
            gameRenderer.method_19418().update(field_1724);
            for (class_1657 player : field_1687.method_18456()) {
                playerModel.setAngles(new class_10034(player.method_23317(), player.method_23318(), player.method_23321()));
                class_630[] posed = playerModel.parts();
                float[][] parts = new float[7][];
                for (int i = 0; i < 7; i++) parts[i] = posed[i].values();
                poses.put(player.id.toLowerCase(Locale.ROOT), parts);
            }
            // Only AFTER_ENTITIES fires here, once a frame with a fresh matrix stack, while Fabric
            // fires its other world render events too.
            WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new WorldContext(gameRenderer, new class_4587()));
            heldItemRenderer.method_22976(1f, new class_4587(), buffers.method_23000(), field_1724, 15728880);
            hud.render(context, tickCounter);
        }
        if (field_1755 != null) field_1755.method_25394(context, (int) mouseX, (int) mouseY, 1f);
        window.swapBuffers();
        field_1772.endFrame();
        for (; looks > 0; looks--) {
            System.out.println("look screen " + (field_1755 == null ? "none" : field_1755));
            if (field_1755 != null) for (class_339 w : field_1755.widgets()) System.out.println("button " + w);
            for (String drawn : field_1772.lastFrame()) System.out.println(drawn);
            System.out.println("look end");
        }
        framesThisSecond++;
        if (System.nanoTime() - secondStart >= 1_000_000_000L) {
            fps = framesThisSecond;
            framesThisSecond = 0;
            secondStart = System.nanoTime();
        }
    }

    private void onKey(int key, int action) {
        if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_ESCAPE) {
            if (field_1755 != null) { if (field_1755.method_25422()) field_1755.method_25419(); }
            else if (field_1687 != null) method_1507(new class_433(true));
            return;
        }
        if (action == GLFW.GLFW_REPEAT) return;
        for (class_304 binding : field_1690.keys) {
            binding.onInput(class_3675.class_307.field_1668, key, action == GLFW.GLFW_PRESS && field_1755 == null);
        }
    }

    private void onMouseButton(int button, int action) {
        if (field_1755 != null && action == GLFW.GLFW_PRESS && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            field_1755.click(mouseX, mouseY);
        }
        for (class_304 binding : field_1690.keys) {
            binding.onInput(class_3675.class_307.MOUSE, button, action == GLFW.GLFW_PRESS && field_1755 == null);
        }
    }

    /** A stdin line: what a player or a server does that has no key here. */
    public void command(String line) {
        String[] a = line.trim().split("\\s+");
        String rest = a.length > 1 ? line.trim().substring(a[0].length()).trim() : "";
        String rest2 = a.length > 2 ? rest.substring(a[1].length()).trim() : "";
        try {
            switch (a[0]) {
                case "look" -> looks++;
                case "click" -> {
                    // A label equal to the text wins over the first label holding it.
                    class_339 hit = null;
                    for (class_339 w : field_1755 == null ? List.<class_339>of() : field_1755.widgets()) {
                        String label = class_2561.plain(w.method_25369()).trim();
                        if (label.equals(rest) || (hit == null && label.contains(rest))) hit = w;
                        if (label.equals(rest)) break;
                    }
                    if (hit == null) System.out.println("no button " + rest);
                    else hit.onPress();
                }
                case "chat" -> {
                    GameProfile sender = a[1].equalsIgnoreCase(profile.name()) ? profile
                            : offlineProfile(a[1]);
                    class_2561 message = class_2561.translatable("chat.type.text", a[1], rest2);
                    boolean shown = ClientReceiveMessageEvents.ALLOW_CHAT.invoker()
                            .allowReceiveChatMessage(message, null, sender, null, Instant.now());
                    System.out.println("chat " + (shown ? "shown: " : "hidden: ") + message.method_10851());
                }
                case "game", "overlay" -> gameMessage(class_2561.method_43470(rest), a[0].equals("overlay"));
                case "death" -> gameMessage(class_2561.translatable("death.attack.generic", rest), false);
                case "join" -> gameMessage(class_2561.translatable("multiplayer.player.joined", rest), false);
                case "player" -> {
                    class_1297 known = field_1687.find(a[1]);
                    if (known == null) {
                        GameProfile other = offlineProfile(a[1]);
                        known = new class_1657(other, 0, 0, 0);
                        field_1687.add(known);
                        networkHandler.add(other);
                    }
                    known.setPos(num(a[2]), num(a[3]), num(a[4]));
                    System.out.println("player " + known);
                }
                case "mob" -> {
                    class_1309 mob = new class_1309("mob" + ++mobs, UUID.randomUUID(), num(a[1]), num(a[2]), num(a[3]));
                    field_1687.add(mob);
                    System.out.println("mob " + mob);
                }
                case "aim" -> {
                    class_1297 target = a[1].equals("none") ? null : field_1687.find(a[1]);
                    field_1765 = target == null ? null : new class_3966(target);
                    System.out.println("aim " + (target == null ? "none" : target));
                }
                case "move" -> {
                    field_1724.setPos(num(a[1]), num(a[2]), num(a[3]));
                    System.out.println("moved " + field_1724);
                }
                case "health" -> {
                    field_1724.setHealth((float) num(a[1]));
                    System.out.println("health " + field_1724.method_6032());
                }
                case "tnt" -> {
                    class_1541 tnt = new class_1541("tnt" + ++tnts, num(a[1]), num(a[2]), num(a[3]), Integer.parseInt(a[4]));
                    field_1687.add(tnt);
                    System.out.println("tnt " + tnt + " fuse " + tnt.method_6969());
                }
                case "book" -> method_1507(new class_473());
                case "pose" -> {
                    float[][] parts = poses.get(a[1].toLowerCase(Locale.ROOT));
                    StringBuilder out = new StringBuilder("pose " + a[1]);
                    String[] names = {"head", "hat", "body", "rightArm", "leftArm", "rightLeg", "leftLeg"};
                    for (int i = 0; parts != null && i < 7; i++) out.append(' ').append(names[i]).append(Arrays.toString(parts[i]));
                    System.out.println(parts == null ? "pose " + a[1] + " not drawn" : out);
                }
                case "connect" -> joinWorld(new class_642("Server", rest, class_642.class_8678.OTHER));
                case "title" -> disconnect(new class_442(), false);
                case "options" -> {
                    for (class_7172<?> option : field_1690.all()) System.out.println("option " + option.key() + " " + option.method_41753());
                }
                case "quit" -> running = false;
                default -> System.out.println("unknown command " + a[0]);
            }
        } catch (RuntimeException e) {
            System.out.println("could not do '" + line + "': " + e);
        }
    }

    /** A player's profile without sign-in: the id follows from the name. */
    private static GameProfile offlineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private void gameMessage(class_2561 message, boolean overlay) {
        boolean shown = ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay);
        System.out.println((overlay ? "overlay " : "game ") + (shown ? "shown: " : "hidden: ") + message.method_10851());
    }
}
