/*
 * Watches incoming chat and game messages for the local player's name and triggers a ping banner
 * and sound. register looks up Fabric's ClientReceiveMessageEvents by name and registers dynamic
 * proxies for its allow-chat and allow-game callbacks; if that API is missing, registered simply
 * stays false. Each callback runs allow, which also hides messages while the chat setting is off.
 * allow sorts a message into player chat, death or other server text and applies the matching name
 * test. The name comes from playerName and is cached once found. A hit goes through a cooldown in
 * ping, which sets the volatile banner fields.
 */
package dev.zalvozo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class ChatTools {
    private static final String EVENTS = "net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents";
    /**
     * Minimum gap between two pings and how long a banner stays up, in milliseconds.
     */
    private static final long COOLDOWN_MS = 1500;
    private static final long BANNER_MS = 4500;

    public static volatile boolean registered;

    private static long lastPing;
    private static String cachedName;
    private static Method[] textMethods;

    public static volatile String bannerTitle = "";
    public static volatile String bannerBody = "";
    public static volatile long bannerUntil;

    static final int KIND_PLAYER = 0;
    static final int KIND_DEATH = 1;
    static final int KIND_SERVER = 2;

    private ChatTools() {}

    public static void register() {
        try {
            Class<?> events = Class.forName(EVENTS);
            hook(events, "ALLOW_CHAT", "AllowChat", true);
            hook(events, "ALLOW_GAME", "AllowGame", false);
            // If either hook throws, registered stays false, even though the first hook may
            // already be active.
            registered = true;
        } catch (Throwable failure) {
            registered = false;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void hook(Class<?> events, String field, String nested, boolean signed) throws Exception {
        Event event = (Event) events.getField(field).get(null);
        Class<?> callback = Class.forName(EVENTS + "$" + nested);
        // Object methods are answered directly so the event can store and compare the proxy like a
        // normal listener.
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    default: return "ZalvoZoChatListener";
                }
            }
            try {
                return allow(signed, args);
            } catch (Throwable ignored) {
                return Boolean.TRUE;
            }
        };
        event.register(Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[]{callback}, handler));
    }

    static boolean allow(boolean signed, Object[] args) {
        ZalvoZoConfig c = ZalvoZoClient.CONFIG;
        if (!c.chat) {
            // With chat off, every message is hidden except game messages whose second argument is
            // true.
            if (!signed && args.length > 1 && args[1] instanceof Boolean && (Boolean) args[1]) return true;
            return false;
        }
        if (!c.pingAlerts || args.length == 0 || !(args[0] instanceof class_2561)) return true;
        boolean overlay = !signed && args.length > 1 && args[1] instanceof Boolean && (Boolean) args[1];
        if (overlay) return true;

        // Sorting uses the text object's string form, where translation keys show as key='...';
        // signed chat is always KIND_PLAYER.
        String raw = String.valueOf(args[0]);
        int kind = signed ? KIND_PLAYER : (isDeath(raw) ? KIND_DEATH : KIND_SERVER);
        if (!kindEnabled(kind)) return true;

        String name = playerName();
        if (name == null) return true;
        String text = clean(plainText((class_2561) args[0]));
        if (text.isEmpty()) return true;

        boolean hit;
        if (kind == KIND_PLAYER) {
            UUID sender = args.length > 2 ? profileId(args[2]) : null;
            UUID mine = selfId();
            // Messages sent from the player's own UUID never ping.
            if (sender != null && mine != null && sender.equals(mine)) return true;
            hit = isMention(text, name, sender != null);
        } else if (kind == KIND_DEATH) {
            hit = containsName(text, name);
        } else {
            // Join and leave messages are skipped even though they contain the name.
            hit = !joinOrLeave(raw) && isServerMention(text, name);
        }
        // Past the chat-off check allow always returns true, so a ping never hides a message.
        if (hit) ping(text);
        return true;
    }

    static boolean kindEnabled(int kind) {
        return kind == KIND_PLAYER ? ClickerStore.pingPlayer
                : kind == KIND_DEATH ? ClickerStore.pingDeath
                : ClickerStore.pingServer;
    }

    static boolean isDeath(String raw) {
        return raw.contains("key='death.");
    }

    static boolean joinOrLeave(String raw) {
        return raw.contains("multiplayer.player.joined") || raw.contains("multiplayer.player.left");
    }

    /** The name as a whole word counts when the sender is known; otherwise only after a ':', '>' or '\u00bb'. */
    static boolean isMention(String message, String name, boolean hasSender) {
        // Names under three characters never match; matching ignores case and needs non-word
        // characters around the name, so "Alex" hits "hi alex!" but not "alexander". Without a
        // sender, "<Bob> hey Alex" counts because '>' comes first, while "Alex joined" does not.
        if (name == null || name.length() < 3) return false;
        Matcher m = Pattern.compile("(?i)(?<![A-Za-z0-9_])" + Pattern.quote(name) + "(?![A-Za-z0-9_])").matcher(message);
        while (m.find()) {
            if (hasSender) return true;
            String before = message.substring(0, m.start());
            if (before.indexOf(':') >= 0 || before.indexOf('>') >= 0 || before.indexOf('\u00bb') >= 0) return true;
        }
        return false;
    }

    private static Matcher nameMatcher(String message, String name) {
        return Pattern.compile("(?i)(?<![A-Za-z0-9_])" + Pattern.quote(name) + "(?![A-Za-z0-9_])").matcher(message);
    }

    static boolean containsName(String message, String name) {
        return name != null && name.length() >= 3 && nameMatcher(message, name).find();
    }

    /** A system-style message naming you, but not where the name looks like the sender prefix of a chat line. */
    static boolean isServerMention(String message, String name) {
        if (name == null || name.length() < 3) return false;
        Matcher m = nameMatcher(message, name);
        while (m.find()) {
            if (!looksLikeSender(message, m.start(), m.end())) return true;
        }
        return false;
    }

    private static boolean looksLikeSender(String message, int start, int end) {
        // Only a name starting within the first 25 characters can be a sender prefix; spaces after
        // it are skipped, and the next character must be '>', ':' or '»'. "Alex: hi" and "<Alex>
        // hi" look like senders, "Bob gave Alex a cake" does not.
        if (start > 24) return false;
        int i = end;
        while (i < message.length() && message.charAt(i) == ' ') i++;
        if (i >= message.length()) return false;
        char next = message.charAt(i);
        return next == '>' || next == ':' || next == '\u00bb';
    }

    static String clean(String s) {
        if (s == null) return "";
        // Removes each '§' along with the character after it, turns runs of line breaks into one
        // space, then trims.
        return s.replaceAll("\u00a7.", "").replaceAll("[\\r\\n]+", " ").trim();
    }

    private static void ping(String message) {
        long now = System.currentTimeMillis();
        // Inside the cooldown the whole ping is dropped, banner included.
        if (now - lastPing < COOLDOWN_MS) return;
        lastPing = now;
        bannerTitle = "You were pinged";
        // Longer messages become 61 characters plus "...", 64 in all.
        bannerBody = message.length() > 64 ? message.substring(0, 61) + "..." : message;
        bannerUntil = now + BANNER_MS;
        PingSound.play();
    }

    /** Reads every string accessor of the text and keeps the longest result. */
    static String plainText(class_2561 text) {
        try {
            // The accessor list is built once from class_2561's public methods and reused for
            // every message.
            if (textMethods == null) {
                List<Method> usable = new ArrayList<>();
                for (Method m : class_2561.class.getMethods()) {
                    if (m.getParameterCount() != 0 || m.getReturnType() != String.class) continue;
                    if (Modifier.isStatic(m.getModifiers())) continue;
                    if (m.getDeclaringClass() == Object.class || m.getName().equals("toString")) continue;
                    usable.add(m);
                }
                textMethods = usable.toArray(new Method[0]);
            }
            String best = "";
            for (Method m : textMethods) {
                try {
                    Object v = m.invoke(text);
                    // Failing accessors are ignored, and the longest string returned wins.
                    if (v instanceof String && ((String) v).length() > best.length()) best = (String) v;
                } catch (Throwable ignored) {
                }
            }
            return best;
        } catch (Throwable failure) {
            return "";
        }
    }

    /** The sender's identity: whatever UUID the object returns from `id` or `getId`. */
    private static UUID profileId(Object profile) {
        if (profile == null) return null;
        // Tries id() first, then getId(); if neither returns a UUID, the result is null.
        for (String method : new String[]{"id", "getId"}) {
            try {
                Object id = profile.getClass().getMethod(method).invoke(profile);
                if (id instanceof UUID) return (UUID) id;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static UUID selfId() {
        try {
            class_310 client = class_310.method_1551();
            return client != null && client.field_1724 != null ? client.field_1724.method_5667() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    static String playerName() {
        // Only a found name is cached, so a null result is looked up again on the next call.
        if (cachedName != null) return cachedName;

        try {
            // First source is a --username argument in the JVM's sun.java.command property, e.g.
            // "--username Alex" gives "Alex".
            String launch = System.getProperty("sun.java.command", "");
            Matcher m = Pattern.compile("--username[ =]+(\\S+)").matcher(launch);
            if (m.find()) return cachedName = m.group(1);
        } catch (Throwable ignored) {
        }

        try {
            // Second source is the session's name; the third, below, is the current player's name,
            // cleaned.
            class_310 client = class_310.method_1551();
            Object session = class_310.class.getMethod("method_1548").invoke(client);
            Object name = session.getClass().getMethod("method_1676").invoke(session);
            if (name instanceof String && !((String) name).isEmpty()) return cachedName = (String) name;
        } catch (Throwable ignored) {
        }

        try {
            class_310 client = class_310.method_1551();
            // Without a player there is no name yet, and nothing is cached.
            if (client.field_1724 == null) return null;
            Object name = client.field_1724.getClass().getMethod("method_5477").invoke(client.field_1724);
            String clean = clean(plainText((class_2561) name));
            if (clean.isEmpty()) return null;
            return cachedName = clean;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Replaces the cached name; null forces a fresh lookup.
     */
    public static void resetNameForTests(String value) {
        cachedName = value;
    }
}
