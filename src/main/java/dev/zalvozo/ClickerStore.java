/*
 * Holds the mod's settings as static fields and writes them, together with the fields of
 * ZalvoZoClient.CONFIG, to one properties file in the Fabric config directory. load reads that
 * file back, keeping each current value when its key is missing or unparsable and clamping numbers
 * into fixed ranges, so a hand-edited file cannot leave out-of-range values behind. save rewrites
 * the whole file with every key on each call and drops any I/O error silently. The friends list is
 * a copy-on-write list whose lookups ignore case and which is stored as one comma-joined property.
 */
package dev.zalvozo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.glfw.GLFW;

/** FPS Plus settings, persisted to config/zalvozo.properties. */
public final class ClickerStore {

    /**
     * KEY_NONE marks an unbound hotkey; every key field holds either a GLFW keycode or MOUSE_BASE
     * plus a mouse button index, so 1001 means mouse button 1.
     */
    public static final int KEY_NONE = -1;
    public static final int MOUSE_BASE = 1000;
    /**
     * Bounds applied by clampDelay and by load to the autoclicker interval in milliseconds.
     */
    public static final int MIN_DELAY_MS = 10;
    public static final int MAX_DELAY_MS = 10_000;

    /**
     * Persisted under autoclicker.enabled, unlike the running flag that the toggle hotkey flips.
     */
    public static boolean enabled = false;
    /**
     * Toggle hotkey for the autoclicker, in the same encoding as the other key fields; it starts
     * unbound.
     */
    public static int key = KEY_NONE;
    /** Click interval in milliseconds between clicks (configurable, max 10 s). */
    public static int delayMs = 100;

    /** Hotkey that opens the FPS Plus menu. Default: Right Shift. */
    public static final int DEFAULT_MENU_KEY = GLFW.GLFW_KEY_RIGHT_SHIFT;
    /**
     * Each key field here may also be KEY_NONE; load accepts stored values from KEY_NONE up to
     * 1016.
     */
    public static int menuKey = DEFAULT_MENU_KEY;
    public static final int DEFAULT_EMOTE_KEY = GLFW.GLFW_KEY_B;
    public static int emoteKey = DEFAULT_EMOTE_KEY;
    public static boolean emoteShow = true;
    public static boolean pingPlayer = true;
    public static boolean pingDeath = true;
    public static boolean pingServer = true;
    public static boolean tntTimer = true;
    public static boolean emoteShare = true;
    public static boolean emoteStop = true;
    public static final int DEFAULT_CLIP_KEY = GLFW.GLFW_KEY_K;
    public static int clipKey = DEFAULT_CLIP_KEY;
    public static boolean replayBuffer = true;
    /**
     * Kept within 0..2 on load.
     */
    public static int replayQuality = 1;
    /**
     * NaN means no value is recorded; load keeps NaN for a missing, unparsable, NaN or infinite
     * entry rather than the current value.
     */
    public static double chatBase = Double.NaN;
    public static double chatApplied = Double.NaN;
    public static boolean infoCoords;
    public static boolean infoFacing;
    public static boolean infoSpeed;
    public static boolean infoCps;
    public static boolean infoClock;
    public static boolean infoMemory;
    public static boolean infoSession;
    /**
     * Kept within 0..3 on load, and infoScale within 0.5..3.
     */
    public static int infoPos = 3;
    public static float infoScale = 1.0f;
    /**
     * Kept within 0..1 on load; optSaved is stored as raw text with an empty default.
     */
    public static int optMode = 0;
    public static String optSaved = "";

    private ClickerStore() {}

    /**
     * Resolved on every call, so save and load always use Fabric's current config directory.
     */
    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("zalvozo.properties");
    }

    /**
     * Pins v into MIN_DELAY_MS..MAX_DELAY_MS; for example 5 becomes 10 and 20000 becomes 10000.
     */
    public static int clampDelay(int v) {
        return Math.max(MIN_DELAY_MS, Math.min(MAX_DELAY_MS, v));
    }

    /** Mouse button 0 = left, 1 = right. */
    public static int side = 0;

    // Friends
    public static final List<String> friends =
            new CopyOnWriteArrayList<>();   // save/load

    // Friends relay
    public static String relayUrl = "";
    /**
     * These are written as plain text and trimmed on load, with an empty string when the key is
     * absent.
     */
    public static String relaySecret = "";
    public static String myName = "";
    public static String inviteAddr = "";

    /**
     * Compares ignoring case, so "abc" and "ABC" count as the same friend; the loop walks a
     * snapshot of the copy-on-write list.
     */
    public static boolean hasFriend(String name) {
        for (String f : friends) if (f.equalsIgnoreCase(name)) return true;
        return false;
    }

    /**
     * Ignores null, empty and names already present in any casing; it does not apply the name
     * pattern that load checks.
     */
    public static void addFriend(String name) {
        if (name != null && !name.isEmpty() && !hasFriend(name)) friends.add(name);
    }

    /**
     * Removes every entry equal to name ignoring case.
     */
    public static void removeFriend(String name) {
        friends.removeIf(f -> f.equalsIgnoreCase(name));
    }

    // Running state only (not persisted).
    public static boolean running = false;

    /**
     * Synchronized so two saves cannot interleave writes to the same file; each call rebuilds the
     * full property set from the current fields.
     */
    public static synchronized void save() {
        // Display settings from the shared config object go into the same file as the autoclicker,
        // hotkey, ping, replay, info and friends settings.
        ZalvoZoConfig c = ZalvoZoClient.CONFIG;
        Properties p = new Properties();
        p.setProperty("hud", String.valueOf(c.hud));
        p.setProperty("health", String.valueOf(c.health));
        p.setProperty("armor", String.valueOf(c.armor));
        p.setProperty("hitIndicator", String.valueOf(c.hitIndicator));
        p.setProperty("chat", String.valueOf(c.chat));
        p.setProperty("pingAlerts", String.valueOf(c.pingAlerts));
        p.setProperty("x", String.valueOf(c.x));
        p.setProperty("y", String.valueOf(c.y));
        p.setProperty("scale", String.valueOf(c.scale));
        p.setProperty("chatScale", String.valueOf(c.chatScale));
        p.setProperty("hotbarScale", String.valueOf(c.hotbarScale));
        p.setProperty("itemScale", String.valueOf(c.itemScale));
        p.setProperty("bookFormatIndex", String.valueOf(c.bookFormatIndex));
        p.setProperty("scrollUpAction", String.valueOf(c.scrollUpAction));
        p.setProperty("scrollDownAction", String.valueOf(c.scrollDownAction));
        p.setProperty("autoclicker.enabled", String.valueOf(enabled));
        p.setProperty("autoclicker.key", String.valueOf(key));
        p.setProperty("autoclicker.delayMs", String.valueOf(delayMs));
        p.setProperty("autoclicker.side", String.valueOf(side));
        p.setProperty("menuKey", String.valueOf(menuKey));
        p.setProperty("emote.key", String.valueOf(emoteKey));
        p.setProperty("emote.show", String.valueOf(emoteShow));
        p.setProperty("ping.player", String.valueOf(pingPlayer));
        p.setProperty("ping.death", String.valueOf(pingDeath));
        p.setProperty("ping.server", String.valueOf(pingServer));
        p.setProperty("tnt.timer", String.valueOf(tntTimer));
        p.setProperty("emote.share", String.valueOf(emoteShare));
        p.setProperty("emote.stop", String.valueOf(emoteStop));
        p.setProperty("replay.clipKey", String.valueOf(clipKey));
        p.setProperty("replay.buffer", String.valueOf(replayBuffer));
        p.setProperty("replay.quality", String.valueOf(replayQuality));
        // NaN is written as the text NaN, which dbl turns back into NaN on load.
        p.setProperty("chat.base", String.valueOf(chatBase));
        p.setProperty("chat.applied", String.valueOf(chatApplied));
        p.setProperty("info.coords", String.valueOf(infoCoords));
        p.setProperty("info.facing", String.valueOf(infoFacing));
        p.setProperty("info.speed", String.valueOf(infoSpeed));
        p.setProperty("info.cps", String.valueOf(infoCps));
        p.setProperty("info.clock", String.valueOf(infoClock));
        p.setProperty("info.memory", String.valueOf(infoMemory));
        p.setProperty("info.session", String.valueOf(infoSession));
        p.setProperty("info.pos", String.valueOf(infoPos));
        p.setProperty("info.scale", String.valueOf(infoScale));
        p.setProperty("opt.mode", String.valueOf(optMode));
        p.setProperty("opt.saved", optSaved);
        // Names are joined with commas as they are; on load only entries matching the accepted
        // name pattern come back.
        p.setProperty("friends", String.join(",", friends));
        p.setProperty("relay.url", relayUrl);
        p.setProperty("relay.secret", relaySecret);
        p.setProperty("friends.myName", myName);
        p.setProperty("friends.inviteAddr", inviteAddr);
        // Any I/O or runtime failure is swallowed, so callers get no signal when the settings were
        // not written.
        try {
            Path f = file();
            // Creating the parent directories first lets a save work before the config directory
            // exists.
            Files.createDirectories(f.getParent());
            // newOutputStream truncates an existing file, and Properties.store escapes special
            // characters and writes the header as a comment line.
            try (OutputStream out = Files.newOutputStream(f)) { p.store(out, "FPS Plus settings"); }
        } catch (IOException | RuntimeException ignored) {}
    }

    /**
     * With no file every value stays as it is; when the file exists, ZalvoZoClient.CONFIG must
     * already be set, since its fields are overwritten here.
     */
    public static void load() {
        Path f = file();
        if (!Files.isRegularFile(f)) return;
        Properties p = new Properties();
        // A read failure returns before any field changes, so settings are never half loaded.
        try (InputStream in = Files.newInputStream(f)) { p.load(in); }
        catch (IOException | RuntimeException ignored) { return; }
        ZalvoZoConfig c = ZalvoZoClient.CONFIG;
        c.hud = bool(p, "hud", c.hud);
        c.health = bool(p, "health", c.health);
        c.armor = bool(p, "armor", c.armor);
        c.hitIndicator = bool(p, "hitIndicator", c.hitIndicator);
        c.chat = bool(p, "chat", c.chat);
        c.pingAlerts = bool(p, "pingAlerts", c.pingAlerts);
        // x and y are fractions kept within 0..1; the scale fields are kept within 0.5..3.
        c.x = flt(p, "x", c.x, 0f, 1f);
        c.y = flt(p, "y", c.y, 0f, 1f);
        c.scale = flt(p, "scale", c.scale, 0.5f, 3f);
        c.chatScale = flt(p, "chatScale", c.chatScale, 0.5f, 3f);
        c.hotbarScale = flt(p, "hotbarScale", c.hotbarScale, 0.5f, 3f);
        c.itemScale = flt(p, "itemScale", c.itemScale, 0.5f, 3f);
        // Upper bounds follow the lengths of the config's name arrays, so an index past the end is
        // pulled back to the last entry.
        c.bookFormatIndex = num(p, "bookFormatIndex", c.bookFormatIndex, 0, ZalvoZoConfig.FORMAT_NAMES.length - 1);
        c.scrollUpAction = num(p, "scrollUpAction", c.scrollUpAction, 0, ZalvoZoConfig.CLICK_ACTIONS.length - 1);
        c.scrollDownAction = num(p, "scrollDownAction", c.scrollDownAction, 0, ZalvoZoConfig.CLICK_ACTIONS.length - 1);
        // Each helper gets the current value as its default, so a key absent from the file leaves
        // that setting unchanged.
        enabled = bool(p, "autoclicker.enabled", enabled);
        // The 1016 cap admits keyboard codes and, through the MOUSE_BASE offset, mouse button
        // indices 0 to 16.
        key = num(p, "autoclicker.key", key, KEY_NONE, 1016);
        // For example 3 is read as 10 and 99999 as 10000; an unparsable value keeps the current
        // delay.
        delayMs = clampDelay(num(p, "autoclicker.delayMs", delayMs, MIN_DELAY_MS, MAX_DELAY_MS));
        // Out-of-range sides go to the nearest end, so 5 reads as 1 and -2 as 0.
        side = num(p, "autoclicker.side", side, 0, 1);
        menuKey = num(p, "menuKey", menuKey, KEY_NONE, 1016);
        emoteKey = num(p, "emote.key", emoteKey, KEY_NONE, 1016);
        emoteShow = bool(p, "emote.show", emoteShow);
        pingPlayer = bool(p, "ping.player", pingPlayer);
        pingDeath = bool(p, "ping.death", pingDeath);
        pingServer = bool(p, "ping.server", pingServer);
        tntTimer = bool(p, "tnt.timer", tntTimer);
        emoteShare = bool(p, "emote.share", emoteShare);
        emoteStop = bool(p, "emote.stop", emoteStop);
        clipKey = num(p, "replay.clipKey", clipKey, KEY_NONE, 1016);
        replayBuffer = bool(p, "replay.buffer", replayBuffer);
        replayQuality = num(p, "replay.quality", replayQuality, 0, 2);
        // Unlike the other keys these fall back to NaN, not to the current field value.
        chatBase = dbl(p, "chat.base", Double.NaN);
        chatApplied = dbl(p, "chat.applied", Double.NaN);
        infoCoords = bool(p, "info.coords", infoCoords);
        infoFacing = bool(p, "info.facing", infoFacing);
        infoSpeed = bool(p, "info.speed", infoSpeed);
        infoCps = bool(p, "info.cps", infoCps);
        infoClock = bool(p, "info.clock", infoClock);
        infoMemory = bool(p, "info.memory", infoMemory);
        infoSession = bool(p, "info.session", infoSession);
        infoPos = num(p, "info.pos", infoPos, 0, 3);
        infoScale = flt(p, "info.scale", infoScale, 0.5f, 3f);
        optMode = num(p, "opt.mode", optMode, 0, 1);
        optSaved = p.getProperty("opt.saved", "");
        // The list is emptied first, so a missing friends key leaves no friends; an empty property
        // splits into one empty entry, which the pattern rejects.
        friends.clear();
        // Each entry is trimmed and must be 1 to 16 letters, digits or underscores, and later
        // case-insensitive duplicates are skipped, so "a, A,b c" yields only "a".
        for (String fr : p.getProperty("friends", "").split(","))
            if (fr.trim().matches("[A-Za-z0-9_]{1,16}") && !hasFriend(fr.trim())) friends.add(fr.trim());
        relayUrl = p.getProperty("relay.url", "").trim();
        relaySecret = p.getProperty("relay.secret", "").trim();
        myName = p.getProperty("friends.myName", "").trim();
        inviteAddr = p.getProperty("friends.inviteAddr", "").trim();
    }

    /**
     * A missing key returns d; any other text is false unless it reads "true" in any case, so
     * "yes" loads as false.
     */
    private static boolean bool(Properties p, String k, boolean d) {
        String v = p.getProperty(k); return v == null ? d : Boolean.parseBoolean(v.trim());
    }

    /**
     * A missing key parses the empty string and fails, returning d, as does a number too large for
     * an int; a parsable value outside lo..hi is clamped, so with lo 0 and hi 3 a stored 7 becomes
     * 3.
     */
    private static int num(Properties p, String k, int d, int lo, int hi) {
        try { return Math.max(lo, Math.min(hi, Integer.parseInt(p.getProperty(k, "").trim()))); }
        catch (NumberFormatException e) { return d; }
    }

    /**
     * Returns d for unparsable text, NaN and both infinities.
     */
    private static double dbl(Properties p, String k, double d) {
        try { double v = Double.parseDouble(p.getProperty(k, "").trim()); return Double.isNaN(v) || Double.isInfinite(v) ? d : v; }
        catch (NumberFormatException e) { return d; }
    }

    /**
     * Unlike dbl, an infinite value is clamped into range, so "Infinity" becomes hi, while NaN
     * returns d.
     */
    private static float flt(Properties p, String k, float d, float lo, float hi) {
        try {
            float v = Float.parseFloat(p.getProperty(k, "").trim());
            return Float.isNaN(v) ? d : Math.max(lo, Math.min(hi, v));
        } catch (NumberFormatException e) { return d; }
    }
}
