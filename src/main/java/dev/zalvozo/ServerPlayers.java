package dev.zalvozo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_642;

/**
 * List of connected players.
 *
 * Walks by reflection the network handler's no-argument methods that return
 * collections, and takes the name from each entry's GameProfile.
 */
public final class ServerPlayers {

    private ServerPlayers() {
    }

    /** Names of the players connected to the server. Never null. */
    public static List<String> names(class_310 client) {
        // The set drops a name reported by several collections, or twice by one, using exact-case
        // equality. The final order comes from the sort below.
        Set<String> out = new LinkedHashSet<>();
        try {
            class_634 nh = client.method_1562();
            // Without a handler the result is empty.
            if (nh == null) return new ArrayList<>();
            // Every public no-argument method returning a Collection, inherited ones included, is
            // invoked. A failure in one is skipped and the others are still read.
            for (Method m : nh.getClass().getMethods()) {
                if (m.getParameterCount() != 0) continue;
                if (!Collection.class.isAssignableFrom(m.getReturnType())) continue;
                try {
                    Object res = m.invoke(nh);
                    if (!(res instanceof Collection<?> c)) continue;
                    for (Object entry : c) {
                        String n = profileName(entry);
                        if (n != null) out.add(n);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }

        String self = FriendsState.myName();
        List<String> list = new ArrayList<>();
        for (String n : out) {
            // Leave out the player themself.
            if (self != null && n.equalsIgnoreCase(self)) continue;
            list.add(n);
        }
        list.sort(String.CASE_INSENSITIVE_ORDER);
        return list;
    }

    /** Takes the real name from the player profile of one list entry. */
    private static String profileName(Object entry) {
        if (entry == null) return null;
        try {
            // Finds the method that returns the GameProfile and takes the name from it.
            for (Method m : entry.getClass().getMethods()) {
                if (m.getParameterCount() != 0) continue;
                // The return type is matched by class name, so GameProfile is never referenced
                // directly here.
                if (!m.getReturnType().getName().equals("com.mojang.authlib.GameProfile")) continue;
                Object profile = m.invoke(entry);
                // A null profile ends the search for this entry, even if another method could
                // return a profile.
                if (profile == null) return null;
                // Tries name() first, then getName(). Empty strings are ignored.
                for (String name : new String[]{"name", "getName"}) {
                    try {
                        Object n = profile.getClass().getMethod(name).invoke(profile);
                        if (n instanceof String s && !s.isEmpty()) return s;
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** Host of the server we are connected to, or "" when there is none. */
    public static String currentAddress(class_310 client) {
        try {
            class_642 info = client.method_1558();
            if (info == null) return "";
            // Collects the public non-static String fields that hold a value; prefers
            // the first that looks like an address (with "." or ":"), and if there
            // is none, returns the last.
            List<String> strings = new ArrayList<>();
            // Only fields declared on the info object's own class are read, not inherited ones.
            // "First" and "last" follow the order getDeclaredFields returns.
            for (Field f : info.getClass().getDeclaredFields()) {
                if (f.getType() != String.class) continue;
                if (!Modifier.isPublic(f.getModifiers())) continue;
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object v = f.get(info);
                if (v instanceof String s && !s.isEmpty()) strings.add(s);
            }
            if (strings.isEmpty()) return "";
            for (String s : strings) {
                // A value with a dot or a colon, such as a host with a port, wins over plain
                // names.
                if (s.contains(".") || s.contains(":")) return s;
            }
            return strings.get(strings.size() - 1);
        } catch (Throwable ignored) {
            return "";
        }
    }
}
