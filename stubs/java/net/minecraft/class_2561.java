// Stand-in for Minecraft's text component (Text).
package net.minecraft;

public interface class_2561 {
    /** A literal text. */
    static class_5250 method_43470(String text) {
        return new class_5250(text, null);
    }

    /** A translatable text; its string form holds key='...'. */
    static class_5250 translatable(String key, Object... args) {
        return new class_5250(key, args);
    }

    /** The text as shown, formatting codes included. */
    String method_10851();

    /** The text as shown without formatting codes: what a reader sees and what the width is measured on. */
    static String plain(class_2561 text) {
        return text == null ? "" : text.method_10851().replaceAll("\u00a7.", "");
    }
}
