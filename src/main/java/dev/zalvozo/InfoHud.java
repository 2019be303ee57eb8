package dev.zalvozo;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

// Opt-in information overlay: CPS, coordinates, facing, movement speed, the
// clock, memory, and how long this session has run. Each readout has its own
// toggle.
public final class InfoHud {
    private static final long CPS_WINDOW_MS = 1000L;
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");
    public static final String[] POS_NAMES = {"Top left", "Top right", "Bottom left", "Bottom right"};
    /**
     * Set when the class first loads, so the session readout counts from then.
     */
    private static final long sessionStart = System.currentTimeMillis();

    // Click timestamps for the CPS readouts; pruned to the last second on read.
    private static final ArrayDeque<Long> left = new ArrayDeque<>();
    private static final ArrayDeque<Long> right = new ArrayDeque<>();
    private static boolean prevL;
    private static boolean prevR;

    private static double lastX;
    private static double lastZ;
    private static long lastNs;
    private static boolean havePos;
    private static double speed;

    // Latches if an accessor does not exist on this Minecraft build; the line is
    // then skipped for the rest of the session rather than crashing the tick.
    private static boolean posBroken;
    private static boolean yawBroken;

    private InfoHud() {
    }

    // Feeds the CPS counters from the left/right button state, counting only
    // presses made while no screen is open.
    public static void sampleClicks(net.minecraft.class_310 mc) {
        boolean l = ClickerLogic.isDown(ClickerStore.MOUSE_BASE);
        boolean r = ClickerLogic.isDown(ClickerStore.MOUSE_BASE + 1);
        if (mc.field_1755 == null) {
            // Only a press edge counts, so holding a button adds one click.
            if (l && !prevL) recordClick(0);
            if (r && !prevR) recordClick(1);
        }
        // Updated even while a screen is open, so a press still held when it closes is not counted
        // as new.
        prevL = l;
        prevR = r;
    }

    // Registers one click (0 = left, anything else = right) for the CPS counters.
    public static void recordClick(int button) {
        (button == 0 ? left : right).addLast(System.currentTimeMillis());
    }

    private static int cps(ArrayDeque<Long> q) {
        // Entries older than one second are dropped only here, on read.
        long cutoff = System.currentTimeMillis() - CPS_WINDOW_MS;
        while (!q.isEmpty() && q.peekFirst() < cutoff) q.pollFirst();
        return q.size();
    }

    // Position and speed, updated once per client tick. Speed is a simple
    // exponential moving average of horizontal distance travelled per second.
    public static void tick(net.minecraft.class_310 mc) {
        if (mc.field_1724 == null) {
            // Cleared so the first sample in a new world does not count the jump from the old
            // position.
            havePos = false;
            speed = 0.0;
            return;
        }
        if (posBroken) return;
        try {
            double x = mc.field_1724.method_23317();
            double z = mc.field_1724.method_23321();
            long now = System.nanoTime();
            // now > lastNs keeps dt above zero.
            if (havePos && now > lastNs) {
                double dt = (now - lastNs) / 1_000_000_000.0;
                double instant = Math.hypot(x - lastX, z - lastZ) / dt;
                // Example: 0.28 blocks in 0.05 s is 5.6 b/s instant. Starting from 0, speed
                // becomes 2.24.
                speed = speed * 0.6 + instant * 0.4;
            }
            lastX = x;
            lastZ = z;
            lastNs = now;
            havePos = true;
        } catch (Throwable t) {
            posBroken = true;
        }
    }

    // Compass wedges from the player's yaw. Minecraft yaws: 0 is south,
    // 90 is west, 180 is north, 270 is east.
    static String facing(float yaw) {
        // The double modulo maps negative yaw into 0..360, so -90 becomes 270, East. Exactly 45 is
        // West, 135 North, 225 East and 315 South.
        float n = ((yaw % 360.0F) + 360.0F) % 360.0F;
        if (n >= 315.0F || n < 45.0F) return "South (+Z)";
        if (n < 135.0F) return "West (-X)";
        if (n < 225.0F) return "North (-Z)";
        return "East (+X)";
    }

    // How long this session has been open, hh:mm:ss.
    static String duration(long ms) {
        // 3,725,000 ms shows 01:02:05. Hours do not wrap, so 90,000 s shows 25:00:00. Negative
        // input shows zero.
        long total = Math.max(0L, ms / 1000L);
        return String.format("%02d:%02d:%02d", total / 3600L, (total / 60L) % 60L, total % 60L);
    }

    // The enabled lines, in a fixed stable order. Empty when nothing is shown;
    // the player-based lines are skipped while there is no player.
    static List<String> lines(net.minecraft.class_310 mc) {
        List<String> out = new ArrayList<>();
        net.minecraft.class_746 p = mc.field_1724;
        if (ClickerStore.infoCoords && p != null && !posBroken) {
            try {
                // Locale.ROOT keeps a dot as the decimal separator whatever the system locale.
                out.add(String.format(java.util.Locale.ROOT, "\u00a77XYZ \u00a7f%.1f %.1f %.1f",
                        p.method_23317(), p.method_23318(), p.method_23321()));
            } catch (Throwable t) {
                posBroken = true;
            }
        }
        if (ClickerStore.infoFacing && p != null && !yawBroken) {
            try {
                out.add("\u00a77Facing \u00a7f" + facing(p.method_36454()));
            } catch (Throwable t) {
                yawBroken = true;
            }
        }
        // Skipped once position reads have failed, since tick stops updating speed then.
        if (ClickerStore.infoSpeed && p != null && !posBroken) {
            out.add(String.format(java.util.Locale.ROOT, "\u00a77Speed \u00a7f%.1f b/s", speed));
        }
        if (ClickerStore.infoCps) {
            out.add("\u00a77CPS \u00a7f" + cps(left) + " \u00a78| \u00a7f" + cps(right));
        }
        if (ClickerStore.infoClock) {
            out.add("\u00a77Time \u00a7f" + LocalTime.now().format(CLOCK));
        }
        if (ClickerStore.infoMemory) {
            Runtime rt = Runtime.getRuntime();
            // Shifting by 20 turns bytes into MiB.
            long used = (rt.totalMemory() - rt.freeMemory()) >> 20;
            long max = rt.maxMemory() >> 20;
            out.add("\u00a77RAM \u00a7f" + used + "\u00a77/\u00a7f" + max + " MB");
        }
        if (ClickerStore.infoSession) {
            out.add("\u00a77Session \u00a7f" + duration(System.currentTimeMillis() - sessionStart));
        }
        return out;
    }

    // Screen rect {x, y, w, h} of the box for the current screen size and
    // config, or null when there is nothing to draw.
    static int[] boxRect(net.minecraft.class_310 mc, List<String> lines) {
        if (lines.isEmpty()) return null;
        float scale = Math.max(0.5F, Math.min(3.0F, ClickerStore.infoScale));
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        int tw = 0;
        for (String s : lines) tw = Math.max(tw, mc.field_1772.method_27525(net.minecraft.class_2561.method_43470(s)));
        // Adds 8 px of horizontal padding, and 10 px per line plus 4. Three lines at most 60 px
        // wide at scale 2 give 136 x 68.
        int bw = (int) Math.ceil((tw + 8) * scale);
        int bh = (int) Math.ceil((lines.size() * 10 + 4) * scale);
        int margin = 4;
        int pos = ClickerStore.infoPos;
        int x = (pos == 1 || pos == 3) ? sw - bw - margin : margin;
        // Index order matches POS_NAMES. Bottom-left sits 36 px higher than bottom-right.
        int y = pos >= 2 ? sh - bh - margin - (pos == 2 ? 36 : 0) : margin;
        // In the top-left corner the box steps below the main HUD if they overlap.
        if (pos == 0) {
            // When mainHud returns null there is nothing to avoid and the position stays.
            int[] p = HudLayout.placeBelow(x, y, bw, bh, HudLayout.mainHud(mc));
            x = p[0];
            y = p[1];
        }
        return new int[]{x, y, bw, bh};
    }

    // Where this box will draw with its current lines when it sits top-left.
    // Null in the other corners.
    static int[] topLeftRect(net.minecraft.class_310 mc) {
        if (ClickerStore.infoPos != 0) return null;
        return boxRect(mc, lines(mc));
    }

    public static void render(net.minecraft.class_332 g, net.minecraft.class_310 mc) {
        List<String> lines = lines(mc);
        if (lines.isEmpty()) return;
        float scale = Math.max(0.5F, Math.min(3.0F, ClickerStore.infoScale));
        int[] rect = boxRect(mc, lines);
        List<net.minecraft.class_2561> comps = new ArrayList<>();
        for (String s : lines) comps.add(net.minecraft.class_2561.method_43470(s));
        // rect is in screen pixels, but drawing runs under the scale transform, so it is divided
        // back. Truncating x and y can shift the box by under one scaled pixel.
        int w = (int) Math.ceil(rect[2] / scale);
        int h = (int) Math.ceil(rect[3] / scale);
        int bx = (int) (rect[0] / scale);
        int by = (int) (rect[1] / scale);
        g.method_51448().pushMatrix();
        g.method_51448().scale(scale, scale);
        g.method_25294(bx, by, bx + w, by + h, 0x90000000);
        // A 2 px accent bar on the left. Text starts 6 px in, with rows 10 apart as boxRect
        // assumes.
        g.method_25294(bx, by, bx + 2, by + h, 0xFF4CC9F0);
        for (int i = 0; i < comps.size(); i++) {
            g.method_27535(mc.field_1772, comps.get(i), bx + 6, by + 3 + i * 10, 0xFFFFFFFF);
        }
        g.method_51448().popMatrix();
    }
}
