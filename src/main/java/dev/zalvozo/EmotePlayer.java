package dev.zalvozo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_310;

/**
 * Holds the active local and remote emote instances and decides where to apply them. Locals ride the
 * logged-in player; remotes carry their last known world position (updated each tick from the client
 * world) so several can animate at once and EmoteHook can match a model being drawn to the nearest one.
 */
public final class EmotePlayer {

    public static final class Active {
        final String key;          // "$self" or lowercased remote name
        final boolean self;
        final Emote emote;
        final long startNs;
        volatile long stopNs;      // 0 = running; else fully faded at this instant
        volatile double x, y, z;
        volatile boolean located;  // has a world position
        /**
         * Previous tick's position, used only for self. havePos is false on the first tick, so no
         * movement is measured against zeros.
         */
        boolean havePos;
        double lastX, lastY, lastZ;
        Active(String key, boolean self, Emote emote, long startNs) {
            this.key = key; this.self = self; this.emote = emote; this.startNs = startNs;
        }
    }

    private static final float FADE = 0.2f;
    private static final long FADE_NS = (long) (FADE * 1e9);
    private static final String SELF = "$self";
    private static final double MATCH_DIST = 1.3;

    /**
     * Keyed per player, so each holds at most one emote and a new one replaces the old. Concurrent
     * because tick removes while iterating and other threads put.
     */
    private static final Map<String, Active> ACTIVE = new ConcurrentHashMap<>();
    /** Something is active; EmoteHook short-circuits otherwise. */
    public static volatile boolean any;
    private static int tickCount;

    private static Field worldField;
    private static Method playersMethod;
    private static boolean worldSearched;

    private EmotePlayer() {}

    // ---- local (own) emote ----

    /** Play an emote on the logged-in player and broadcast it. */
    public static void playLocal(Emote e) {
        if (e == null) return;
        // Replacing the entry restarts from zero even if the same emote was already playing.
        ACTIVE.put(SELF, new Active(SELF, true, e, System.nanoTime()));
        any = true;
        EmoteNet.send(e.id);
    }

    /** Fade out whatever is playing locally and broadcast a stop. */
    public static void stopLocal() {
        Active a = ACTIVE.get(SELF);
        if (a != null && a.stopNs == 0) {
            // A stop sets a fade deadline instead of removing. tick drops the entry once now
            // passes it, and pose() scales strength by the time left over FADE. Only the first
            // stop counts.
            a.stopNs = System.nanoTime() + FADE_NS;
            EmoteNet.send("stop");
        }
    }

    public static boolean playingLocal() {
        Active a = ACTIVE.get(SELF);
        return a != null && a.stopNs == 0;
    }

    // ---- remote emotes (from EmoteNet polling) ----

    /** Called by EmoteNet for every emote event received from the relay. */
    static void playRemote(String who, String id, long ageMs) {
        if (who == null || !ClickerStore.emoteShow) return;
        String key = who.toLowerCase(Locale.ROOT);
        String me = FriendsState.myName();
        // Compared without case, matching the lowercased keys.
        if (me != null && me.equalsIgnoreCase(who)) return; // our own clicks are drawn via SELF
        if (id.equals("stop")) {
            Active a = ACTIVE.get(key);
            if (a != null && a.stopNs == 0) a.stopNs = System.nanoTime() + FADE_NS;
            return;
        }
        Emote e = Emotes.get(id);
        if (e == null) return;
        // Honor the remote's start time so the local animation roughly aligns with theirs.
        long startNs = System.nanoTime() - ageMs * 1_000_000L;
        // With length 2 s, an event 2.5 s old would already be fully faded, so it is skipped.
        if (!e.loop && (System.nanoTime() - startNs) / 1e9f > e.length + FADE) return; // too stale to show
        ACTIVE.put(key, new Active(key, false, e, startNs));
        any = true;
    }

    /** Drop every active emote. */
    static void clearAll() {
        ACTIVE.clear();
        any = false;
    }

    /** Per-tick: cull expired instances, detect own movement, and refresh remote positions so each
     * can be matched to the model currently being posed. */
    public static void tick(class_310 mc) {
        // Clearing any lets EmoteHook return at its first check.
        if (ACTIVE.isEmpty()) { any = false; return; }
        long now = System.nanoTime();
        tickCount++;
        Map<String, double[]> posByName = null;
        if (tickCount % 4 == 0 || ACTIVE.size() > 1)
            posByName = worldPlayers(mc); // rebuilt every 4 ticks, or always when watching several
        for (Active a : ACTIVE.values()) {
            float age = (now - a.startNs) / 1e9f;
            // A stop deadline takes priority over the natural end; looping emotes end only through
            // a stop.
            boolean finished = (a.stopNs != 0) ? now > a.stopNs : (!a.emote.loop && age > a.emote.length + FADE);
            if (finished) { ACTIVE.remove(a.key, a); continue; }
            if (a.self) {
                // With no local player, our own emote is dropped.
                if (mc.field_1724 == null) { ACTIVE.remove(a.key); continue; }
                try {
                    a.x = mc.field_1724.method_23317(); a.z = mc.field_1724.method_23321();
                    // If Y cannot be read it becomes 0, which nearest() and the vertical movement
                    // check treat as unknown.
                    try { a.y = mc.field_1724.method_23318(); } catch (Throwable t) { a.y = 0; }
                    a.located = true;
                } catch (Throwable ignored) { continue; }
                // moving stops our own emote
                if (ClickerStore.emoteStop && a.stopNs == 0 && age > 0.3f && a.havePos) {
                    double dh = Math.hypot(a.x - a.lastX, a.z - a.lastZ);
                    // Stops on more than 0.045 horizontal or 0.12 vertical per tick; a Y of 0 on
                    // either side skips the vertical test.
                    boolean vert = Math.abs(a.y - a.lastY) > 0.12 && a.y != 0 && a.lastY != 0;
                    if (dh > 0.045 || vert) {
                        a.stopNs = now + FADE_NS;
                        EmoteNet.send("stop");
                    }
                }
                // Updated even after a stop so the next tick measures from here.
                a.lastX = a.x;
                a.lastY = a.y;
                a.lastZ = a.z;
                a.havePos = true;
            } else if (posByName != null) {
                double[] p = posByName.get(a.key);
                // A remote missing from the world keeps its last position; one never located is
                // never matched.
                if (p != null) { a.x = p[0]; a.y = p[1]; a.z = p[2]; a.located = true; }
            }
        }
        any = !ACTIVE.isEmpty();
    }

    /** Nearest located active within MATCH_DIST of the given render position, or null. EmoteHook uses
     * this to pick which emote drives the model currently being posed. */
    static Active nearest(double px, double py, double pz) {
        Active best = null;
        // Squared distances are compared: 1.3 squared is 1.69.
        double bd = MATCH_DIST * MATCH_DIST;
        for (Active a : ACTIVE.values()) {
            if (!a.located) continue;
            // Match by flat distance when Y is unknown (0); 3-D otherwise to keep players
            // stacked above each other apart.
            double dx = a.x - px, dz = a.z - pz;
            double dy = (a.y == 0) ? 0 : (a.y - py);
            double d = dx * dx + dy * dy + dz * dz;
            if (d < bd) { bd = d; best = a; }
        }
        return best;
    }

    /** Compute the blended pose for {@code a} into {@code out}; returns the 0..1 strength. */
    static float pose(Active a, Pose out) {
        long now = System.nanoTime();
        float t = (now - a.startNs) / 1e9f;
        out.reset();
        // Non-looping emotes hold their last frame through the fade-out.
        float at = a.emote.loop ? t : Math.min(t, a.emote.length);
        a.emote.fn.pose(at, out);
        // Fade-in over FADE seconds: t = 0.1 gives 0.5.
        float s = Math.min(1f, t / FADE);
        if (a.stopNs != 0) {
            // With 0.1 s left before the stop deadline, strength is halved.
            s *= Math.max(0f, Math.min(1f, (a.stopNs - now) / 1e9f / FADE));
        } else if (!a.emote.loop && t > a.emote.length) {
            s *= Math.max(0f, 1f - (t - a.emote.length) / FADE);
        }
        return Math.max(0f, Math.min(1f, s));
    }

    // ---- client world lookup (for other players' positions) ----

    private static Map<String, double[]> worldPlayers(class_310 mc) {
        Map<String, double[]> out = new HashMap<>();
        try {
            Object world = world(mc);
            if (world == null) return out;
            for (Object pe : (List<?>) playersMethod.invoke(world)) {
                if (!(pe instanceof class_1657)) continue;
                String name = ServerPlayersName.of(pe);
                if (name == null) continue;
                double y = 0;
                try { y = ((class_1657) pe).method_23318(); } catch (Throwable ignored) {}
                out.put(name.toLowerCase(Locale.ROOT),
                        new double[] {((class_1657) pe).method_23317(), y, ((class_1657) pe).method_23321()});
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static Object world(class_310 mc) throws Exception {
        if (!worldSearched) {
            worldSearched = true;
            for (Field f : class_310.class.getDeclaredFields())
                if (f.getType().getName().equals("net.minecraft.class_638")) { f.setAccessible(true); worldField = f; break; }
        }
        if (worldField == null) return null;
        Object w = worldField.get(mc);
        if (w == null) return null;
        if (playersMethod == null) {
            // The first public no-argument List method whose first element is a player is chosen.
            // With no players loaded none qualifies, and the search runs again on the next call.
            for (Method m : w.getClass().getMethods()) {
                if (m.getParameterCount() != 0 || !List.class.isAssignableFrom(m.getReturnType())) continue;
                try {
                    List<?> l = (List<?>) m.invoke(w);
                    if (l != null && !l.isEmpty() && l.get(0) instanceof class_1657) { playersMethod = m; break; }
                } catch (Throwable ignored) {}
            }
        }
        return playersMethod == null ? null : w;
    }

    /** Test support. */
    static void resetForTests() {
        ACTIVE.clear();
        any = false;
        worldField = null;
        playersMethod = null;
        worldSearched = false;
    }
}
