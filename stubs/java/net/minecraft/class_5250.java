// Stand-in for Minecraft's mutable text: a literal, or a translation key with arguments.
package net.minecraft;

import java.util.Arrays;
import java.util.Map;

public final class class_5250 implements class_2561 {
    /** The few English strings the stand-in game's own messages use. */
    private static final Map<String, String> ENGLISH = Map.of(
            "chat.type.text", "<%s> %s",
            "death.attack.generic", "%s died",
            "multiplayer.player.joined", "%s joined the game");

    private final String content;
    private final Object[] args;

    class_5250(String content, Object[] args) {
        this.content = content;
        this.args = args;
    }

    @Override
    public String method_10851() {
        if (args == null) return content;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof class_2561 t ? t.method_10851() : args[i];
        return String.format(ENGLISH.getOrDefault(content, content), shown);
    }

    @Override
    public String toString() {
        return args == null ? "literal{" + content + "}" : "translation{key='" + content + "', args=" + Arrays.toString(args) + "}";
    }
}
