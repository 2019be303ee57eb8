/*
 * Holds mutable settings with defaults; index fields choose entries from the parallel name and
 * code arrays.
 */
package dev.zalvozo;

public class ZalvoZoConfig {
    public static final String[] FORMAT_NAMES = {"Plain", "Red", "Green", "Aqua", "Purple", "Bold", "Italic", "Underline", "Strikethrough", "Corrupted"};
    /**
     * Kept parallel to FORMAT_NAMES: the same index selects a name and its code, so both must keep
     * equal length.
     */
    public static final String[] FORMAT_CODES = {"", "§c", "§a", "§b", "§d", "§l", "§o", "§n", "§m", "§k"};
    public static final String[] CLICK_ACTIONS = {"None", "Left click", "Right click"};

    public boolean hud = true;
    public boolean health = true;
    public boolean armor = true;
    public boolean hitIndicator = true;
    public boolean chat = true;
    public boolean pingAlerts = true;
    public boolean optimizer = false;
    public boolean autoClicker = false;
    public float x = 0.02f;
    public float y = 0.02f;
    public float scale = 1.0f;
    public float chatScale = 1.0f;
    public float hotbarScale = 1.0f;
    public float itemScale = 1.0f;
    /**
     * Used unchecked as an array index; it must stay within 0 to 9, and cycling with modulo keeps
     * it there.
     */
    public int bookFormatIndex = 0;
    public int scrollUpAction = 0;
    public int scrollDownAction = 0;

    public String bookFormat() { return FORMAT_NAMES[bookFormatIndex]; }
    public String bookFormatCode() { return FORMAT_CODES[bookFormatIndex]; }
    /**
     * Direction above zero reads the scroll-up setting; zero or below reads scroll-down.
     */
    public String scrollAction(int direction) { return CLICK_ACTIONS[direction > 0 ? scrollUpAction : scrollDownAction]; }
    public int scrollActionIndex(int direction) { return direction > 0 ? scrollUpAction : scrollDownAction; }
    /**
     * Advances one action and wraps, so 2 becomes 0 with three actions.
     */
    public void cycleScrollAction(int direction) {
        if (direction > 0) scrollUpAction = (scrollUpAction + 1) % CLICK_ACTIONS.length;
        else scrollDownAction = (scrollDownAction + 1) % CLICK_ACTIONS.length;
    }
}
