package dev.zalvozo;

import net.minecraft.class_310;

final class HudLayout {
    private static final int LAST_LINE_HEIGHT = 9;

    private HudLayout() {
    }

    // Where zalvozo draws its own HUD, as {x, y, w, h} in unscaled pixels, or
    // null when it draws nothing (HUD toggled off, GUI hidden, not in a world).
    static int[] mainHud(class_310 mc) {
        ZalvoZoConfig config = ZalvoZoClient.CONFIG;
        if (mc == null || mc.field_1724 == null || !config.hud || mc.field_1690.field_1842) return null;
        int screenWidth = mc.method_22683().method_4486();
        int screenHeight = mc.method_22683().method_4502();
        // Height follows the lowest enabled row, and the last line's 9 px is added on top. With
        // armor on and scale 1.5: ceil(44*1.5)=66 high, ceil(84*1.5)=126 wide.
        int contentHeight = config.armor ? 35 : (config.health ? 24 : 11);
        // config.x and config.y are fractions of the screen size.
        int x = (int) (config.x * screenWidth);
        int y = (int) (config.y * screenHeight);
        int width = (int) Math.ceil(84.0F * config.scale);
        int height = (int) Math.ceil((contentHeight + LAST_LINE_HEIGHT) * config.scale);
        return new int[]{x, y, width, height};
    }

    static boolean overlaps(int x, int y, int width, int height, int[] box) {
        // Strict comparisons, so boxes that only share an edge do not overlap. A null box never
        // overlaps.
        return box != null && x < box[0] + box[2] && box[0] < x + width && y < box[1] + box[3] && box[1] < y + height;
    }

    // Moves a box below any blocker it overlaps, repeating a few passes, and
    // returns the resulting {x, y}.
    static int[] placeBelow(int x, int y, int width, int height, int[]... blockers) {
        // A move can land on another blocker, so passes repeat. After 6 passes the last position
        // is returned even if it still overlaps.
        for (int pass = 0; pass < 6; pass++) {
            boolean overlapped = false;
            for (int[] blocker : blockers) {
                if (!overlaps(x, y, width, height, blocker)) continue;
                // Snaps to the blocker's left edge, 3 px below its bottom. A box at (4,4) under
                // blocker {4,4,126,66} moves to (4,73).
                x = blocker[0];
                y = blocker[1] + blocker[3] + 3;
                overlapped = true;
            }
            if (!overlapped) return new int[]{x, y};
        }
        return new int[]{x, y};
    }
}
