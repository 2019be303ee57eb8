package dev.zalvozo;

import java.lang.reflect.Method;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3966;
import net.minecraft.class_5250;
import net.minecraft.class_9779;

import org.lwjgl.glfw.GLFW;

/** FPS Plus logic. Tick loop handles the autoclicker + hotkey polling; HUD
 *  loop handles the on-screen banners ("Auto clicker ON ..."). */
public final class ClickerLogic {

    private static final long TICK_NS = 50_000_000L;  // one 20 TPS tick
    private static final int MAX_CLICKS_PER_TICK = 5;

    private static long lastClickNs;         // last click, for any input mode
    private static long lastSlowClickNs;     // last right-click or click not aimed at an entity

    private static final Method DO_ATTACK = find("method_1536");
    private static final Method DO_USE = find("method_1583");

    /** True while the menu hotkey is held — edge-detect so the menu opens once. */
    private static boolean prevMenuDown;
    private static boolean prevEmoteDown;
    private static boolean prevToggleDown;

    private ClickerLogic() {}

    private static Method find(String name) {
        try { Method m = class_310.class.getDeclaredMethod(name); m.setAccessible(true); return m; }
        catch (Throwable t) { return null; }
    }

    private static boolean prevClipDown;

    private static void pollClip(class_310 client) {
        boolean down = isDown(ClickerStore.clipKey);
        // Hotkey = clip the replay buffer and show the result in the banner
        if (client.field_1755 == null && client.field_1724 != null && down && !prevClipDown) {
            synchronized (ReplayRecorder.class) {
                String marker = ReplayRecorder.clip();
                ChatTools.bannerTitle = "Replay";
                ChatTools.bannerBody = marker;
                ChatTools.bannerUntil = System.currentTimeMillis() + 2500;
            }
        }
        prevClipDown = down;
    }

    private static void pollEmote(class_310 client) {
        boolean down = isDown(ClickerStore.emoteKey);
        if (client.field_1755 == null && client.field_1724 != null && down && !prevEmoteDown) {
            client.method_1507(new EmoteWheelScreen(client));
        }
        prevEmoteDown = down;
    }

    private static void pollMenu(class_310 client) {
        boolean down = isDown(ClickerStore.menuKey);
        if (client.field_1755 == null && down && !prevMenuDown) {
            client.method_1507(new ZalvoZoScreen(client));
        }
        prevMenuDown = down;
    }

    private static void pollToggle(class_310 client) {
        if (!ClickerStore.enabled || ClickerStore.key == ClickerStore.KEY_NONE) {
            prevToggleDown = false;
            return;
        }

        boolean down = isDown(ClickerStore.key);
        if (client.field_1724 != null && client.field_1755 == null && down && !prevToggleDown) {
            ClickerStore.running = !ClickerStore.running;
        }
        prevToggleDown = down;
    }

    /** Whether a key (MOUSE_BASE and above = mouse button, else a GLFW keycode) is currently held.
     *  Returns false when there is no current window context. */
    public static boolean isDown(int key) {
        if (key == ClickerStore.KEY_NONE) return false;
        try {
            long window = GLFW.glfwGetCurrentContext();
            if (window == 0L) return false;
            return key >= ClickerStore.MOUSE_BASE
                    ? GLFW.glfwGetMouseButton(window, key - ClickerStore.MOUSE_BASE) == GLFW.GLFW_PRESS
                    : GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
        } catch (Throwable t) { return false; }
    }

    /** Drop any in-flight rising-edge on all tap hotkeys, so keys held across a
     *  just-closed menu/chat can't fire right back at it. */
    public static void resetToggleState() {
        prevToggleDown = isDown(ClickerStore.key);
        prevMenuDown = isDown(ClickerStore.menuKey);
        prevEmoteDown = isDown(ClickerStore.emoteKey);
        prevClipDown = isDown(ClickerStore.clipKey);
    }

    public static void tick(class_310 client) {
        pollMenu(client);
        pollEmote(client);
        pollClip(client);
        pollToggle(client);
        EmotePlayer.tick(client);
        TntTimer.tick(client);
        ChatScaleHook.tick(client);
        OptimizerPlus.recover(client);
        InfoHud.tick(client);
        FriendsState.tick(client);

        if (client.field_1724 == null) { ClickerStore.running = false; return; }
        if (!ClickerStore.enabled) { ClickerStore.running = false; return; }

        long now = System.nanoTime();
        long interval = ClickerStore.clampDelay(ClickerStore.delayMs) * 1_000_000L;

        // When not toggled on, holding Attack/Use clicks on that side.
        int side = ClickerStore.side;
        boolean active = ClickerStore.running;
        if (!active) {
            if (client.field_1690.field_1886.method_1434()) {
                active = true;
                side = 0;
            } else if (client.field_1690.field_1904.method_1434()) {
                active = true;
                side = 1;
            }
        }

        // While inactive or behind a screen, keep the timer primed so enabling the autoclicker or
        // closing a screen cannot open a huge burst from time that passed meanwhile.
        if (!active || client.field_1755 != null) {
            lastClickNs = now - interval;
            return;
        }

        // Fire as many clicks as the elapsed time allows (max 5 per tick)
        int fired = 0;
        while ((now - lastClickNs) >= interval && fired < MAX_CLICKS_PER_TICK) {
            if (!click(client, side)) {
                lastClickNs = now;
                return;
            }
            lastClickNs += interval;
            fired++;
        }

        // If we couldn't keep up, don't bank the deficit forever.
        if (now - lastClickNs > interval * MAX_CLICKS_PER_TICK) lastClickNs = now;
    }

    public static void hud(class_332 g, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return;

        ReplayCapture.fromHud();
        // Poll the hotkeys here too, not only from the tick
        pollMenu(mc);
        pollEmote(mc);
        pollClip(mc);
        pollToggle(mc);
        if (mc.field_1690.field_1842) return;

        pingBanner(g, mc);
        ReplayRecorder.hud(g, mc);
        InfoHud.sampleClicks(mc);
        try { InfoHud.render(g, mc); } catch (Throwable ignored) {}

        if (!ClickerStore.enabled || !ClickerStore.running) return;
        String text = "§aAuto clicker ON §8| §f" + ClickerStore.delayMs + " ms" + " §8| §f" + (ClickerStore.side == 0 ? "Left" : "Right");
        int width = mc.method_22683().method_4486();
        g.method_27534(mc.field_1772, class_2561.method_43470(text), width / 2, 6, 0xFFFFFFFF);
    }

    // Chat-ping overlay banner ("!" box, top-center)
    private static void pingBanner(class_332 g, class_310 mc) {
        if (ChatTools.bannerUntil - System.currentTimeMillis() <= 0) return;
        class_5250 t1 = class_2561.method_43470("§e§l! §f§l" + ChatTools.bannerTitle);
        class_5250 t2 = class_2561.method_43470("§7" + ChatTools.bannerBody);
        int wTxt = Math.max(mc.field_1772.method_27525(t1), mc.field_1772.method_27525(t2));
        int w = wTxt + 20, h = 28;
        int x = mc.method_22683().method_4486() / 2; int y = 22;
        int left = x - w / 2;
        // border + body
        g.method_25294(left - 1, y - 1, left + w + 1, y + h + 1, 0xFF4CC9F0);
        g.method_25294(left, y, left + w, y + h, 0xF00E1018);
        g.method_25294(left, y, left + 3, y + h, 0xFFFFC857);
        g.method_27534(mc.field_1772, t1, x + 1, y + 5, 0xFFFFFFFF);
        g.method_27534(mc.field_1772, t2, x + 1, y + 16, 0xFFFFFFFF);
    }

    /** Scroll-wheel click. Returns true to swallow the event. */
    public static boolean onScroll(double vertical) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null || mc.field_1755 != null) return false;

        int trigger = ZalvoZoClient.CONFIG.scrollActionIndex(vertical > 0 ? 1 : -1);
        if (trigger == 0) return false;
        click(mc, trigger == 1 ? 0 : 1);
        return true;
    }

    /** One click per configured interval. Returns whether it was committed. */
    static boolean click(class_310 mc, int side) {
        if (mc.field_1724 == null || mc.field_1761 == null) return false;
        boolean onEntity = mc.field_1765 instanceof class_3966;
        long now = System.nanoTime();

        // Right clicks and clicks not aimed at an entity are limited to one per tick. Half a tick
        // is the gap, as ticks follow the drawn frames and may come a little under 50 ms apart.
        if (side == 1 || !onEntity) {
            if (now - lastSlowClickNs < TICK_NS / 2) return false;
            lastSlowClickNs = now;
        }
        InfoHud.recordClick(side);
        if (side == 0) {
            if (!invoke(DO_ATTACK, mc)) fallbackAttack(mc);
        } else {
            if (!invoke(DO_USE, mc)) mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
        }
        return true;
    }

    private static boolean invoke(Method method, class_310 mc) {
        if (method == null) return false;
        try { method.invoke(mc); return true; }
        catch (Throwable t) { return false; }
    }

    private static void fallbackAttack(class_310 mc) {
        if (!(mc.field_1765 instanceof class_3966 h)) return;
        class_1297 e = h.method_17782();
        if (e instanceof class_1309) mc.field_1761.method_2918(mc.field_1724, e);
    }
}
