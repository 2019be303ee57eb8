/*
 * Gets a player's name by reflection. It finds public no-argument methods on the entry that return
 * a GameProfile, then tries the profile's name and getName accessors. It returns the first
 * non-empty string, or null when none is found or a null entry throws.
 */
package dev.zalvozo;

import java.lang.reflect.Method;

/** Reads the real name from a player entry's profile by reflection. */
final class ServerPlayersName {
    private ServerPlayersName() {
    }

    static String of(Object entry) {
        try {
            for (Method m : entry.getClass().getMethods()) {
                if (m.getParameterCount() != 0) continue;
                if (!m.getReturnType().getName().equals("com.mojang.authlib.GameProfile")) continue;
                Object profile = m.invoke(entry);
                // A null profile moves on to the next matching method instead of giving up.
                if (profile == null) continue;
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
}
