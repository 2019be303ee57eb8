/*
 * Turns a stored key code into the label shown for it, testing in a fixed order: KEY_NONE first,
 * then any code at or above MOUSE_BASE as a one-based mouse button, then the GLFW ranges whose
 * codes run in sequence, then a switch over the other named keys, and last a numeric fallback. The
 * mouse test comes before every key test, so a code at or above MOUSE_BASE never reaches the GLFW
 * names. MOUSE_BASE + 2, for instance, reads "Mouse 3".
 */
package dev.zalvozo;

import org.lwjgl.glfw.GLFW;

/** Display names for stored key codes: GLFW keys, mouse buttons from MOUSE_BASE, and KEY_NONE. */
public final class KeyNames {
    private KeyNames() {}

    /** Unknown codes show their number, e.g. "Key 999". */
    public static String name(int code) {
        // Tested before the range checks, so KEY_NONE is labelled "None" whatever number it holds.
        if (code == ClickerStore.KEY_NONE) return "None";
        // Button 0 (left) is shown as "Mouse 1".
        if (code >= ClickerStore.MOUSE_BASE) return "Mouse " + (code - ClickerStore.MOUSE_BASE + 1);
        // GLFW letter and digit codes equal their ASCII characters.
        if ((code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z) || (code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9))
            return String.valueOf((char) code);
        // GLFW numbers F1 to F25 in sequence, so the offset gives the function number: GLFW_KEY_F1
        // + 4 yields "F5".
        if (code >= GLFW.GLFW_KEY_F1 && code <= GLFW.GLFW_KEY_F25) return "F" + (code - GLFW.GLFW_KEY_F1 + 1);
        // Keypad digits are also in sequence, so GLFW_KEY_KP_0 + 7 yields "Keypad 7". The keypad
        // operators lie outside this range and get their own cases below.
        if (code >= GLFW.GLFW_KEY_KP_0 && code <= GLFW.GLFW_KEY_KP_9) return "Keypad " + (code - GLFW.GLFW_KEY_KP_0);
        // A key not caught by a range test above needs a case here, or it falls to the numeric
        // default.
        return switch (code) {
            case GLFW.GLFW_KEY_SPACE -> "Space";
            case GLFW.GLFW_KEY_APOSTROPHE -> "Apostrophe";
            case GLFW.GLFW_KEY_COMMA -> "Comma";
            case GLFW.GLFW_KEY_MINUS -> "Minus";
            case GLFW.GLFW_KEY_PERIOD -> "Period";
            case GLFW.GLFW_KEY_SLASH -> "Slash";
            case GLFW.GLFW_KEY_SEMICOLON -> "Semicolon";
            case GLFW.GLFW_KEY_EQUAL -> "Equals";
            case GLFW.GLFW_KEY_LEFT_BRACKET -> "Left Bracket";
            case GLFW.GLFW_KEY_BACKSLASH -> "Backslash";
            case GLFW.GLFW_KEY_RIGHT_BRACKET -> "Right Bracket";
            case GLFW.GLFW_KEY_GRAVE_ACCENT -> "Grave";
            case GLFW.GLFW_KEY_ESCAPE -> "Escape";
            case GLFW.GLFW_KEY_ENTER -> "Enter";
            case GLFW.GLFW_KEY_TAB -> "Tab";
            case GLFW.GLFW_KEY_BACKSPACE -> "Backspace";
            case GLFW.GLFW_KEY_INSERT -> "Insert";
            case GLFW.GLFW_KEY_DELETE -> "Delete";
            case GLFW.GLFW_KEY_RIGHT -> "Right";
            case GLFW.GLFW_KEY_LEFT -> "Left";
            case GLFW.GLFW_KEY_DOWN -> "Down";
            case GLFW.GLFW_KEY_UP -> "Up";
            case GLFW.GLFW_KEY_PAGE_UP -> "Page Up";
            case GLFW.GLFW_KEY_PAGE_DOWN -> "Page Down";
            case GLFW.GLFW_KEY_HOME -> "Home";
            case GLFW.GLFW_KEY_END -> "End";
            case GLFW.GLFW_KEY_CAPS_LOCK -> "Caps Lock";
            case GLFW.GLFW_KEY_SCROLL_LOCK -> "Scroll Lock";
            case GLFW.GLFW_KEY_NUM_LOCK -> "Num Lock";
            case GLFW.GLFW_KEY_PRINT_SCREEN -> "Print Screen";
            case GLFW.GLFW_KEY_PAUSE -> "Pause";
            case GLFW.GLFW_KEY_KP_DECIMAL -> "Keypad .";
            case GLFW.GLFW_KEY_KP_DIVIDE -> "Keypad /";
            case GLFW.GLFW_KEY_KP_MULTIPLY -> "Keypad *";
            case GLFW.GLFW_KEY_KP_SUBTRACT -> "Keypad -";
            case GLFW.GLFW_KEY_KP_ADD -> "Keypad +";
            case GLFW.GLFW_KEY_KP_ENTER -> "Keypad Enter";
            case GLFW.GLFW_KEY_KP_EQUAL -> "Keypad =";
            // GLFW gives each modifier side its own code, so left and right get separate labels.
            case GLFW.GLFW_KEY_LEFT_SHIFT -> "Left Shift";
            case GLFW.GLFW_KEY_LEFT_CONTROL -> "Left Control";
            case GLFW.GLFW_KEY_LEFT_ALT -> "Left Alt";
            case GLFW.GLFW_KEY_LEFT_SUPER -> "Left Super";
            case GLFW.GLFW_KEY_RIGHT_SHIFT -> "Right Shift";
            case GLFW.GLFW_KEY_RIGHT_CONTROL -> "Right Control";
            case GLFW.GLFW_KEY_RIGHT_ALT -> "Right Alt";
            case GLFW.GLFW_KEY_RIGHT_SUPER -> "Right Super";
            case GLFW.GLFW_KEY_MENU -> "Menu";
            default -> "Key " + code;
        };
    }
}
