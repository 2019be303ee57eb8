/*
 * Tests the HUD layout geometry: when two boxes count as overlapping, and how a box is pushed
 * below blockers. It also tests the TNT fuse label, which shows ticks as seconds with one
 * truncated decimal and a colour code by band.
 */
package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Keeping HUD boxes apart, and the TNT fuse label. */
class HudTest {
    @Test
    void overlapsNeedSharedAreaNotJustAnEdge() {
        // The box is {x, y, width, height}, covering 10 to 30 on both axes; a rectangle that ends
        // at 10 or starts at 30 only touches it.
        int[] box = {10, 10, 20, 20};
        assertFalse(HudLayout.overlaps(0, 0, 10, 40, box));
        assertFalse(HudLayout.overlaps(30, 10, 5, 5, box));
        assertFalse(HudLayout.overlaps(10, 30, 5, 5, box));
        assertTrue(HudLayout.overlaps(0, 0, 11, 11, box));
        assertTrue(HudLayout.overlaps(29, 29, 5, 5, box));
        assertFalse(HudLayout.overlaps(0, 0, 100, 100, null));
    }

    @Test
    void placeBelowMovesPastEveryBlockerInTurn() {
        // The box lands 3 below the blocker: 4 + 66 + 3 = 73. At 416, x 200 is clear of the
        // blocker's 4 to 130, and null is ignored.
        assertArrayEquals(new int[]{4, 73}, HudLayout.placeBelow(4, 4, 50, 10, new int[]{4, 4, 126, 66}));
        assertArrayEquals(new int[]{200, 4}, HudLayout.placeBelow(200, 4, 50, 10, new int[]{4, 4, 126, 66}, null));
        // The second blocker is listed first: the move below the first lands on it.
        int[] first = {0, 0, 100, 20}, second = {0, 23, 100, 20};
        // The first move gives 20 + 3 = 23, inside the second blocker, so the box moves again to
        // 23 + 20 + 3 = 46.
        assertArrayEquals(new int[]{0, 46}, HudLayout.placeBelow(6, 6, 30, 10, second, first));
    }

    @Test
    void tntLabelColourBandsAndTruncation() {
        // 45 ticks / 20 = 2.25 s, cut to 2.2. Green above 40 ticks, yellow from 40 down to 21, red
        // at 20 and below.
        assertEquals("§a§l2.2s", TntTimer.label(45));
        assertEquals("§a§l2.9s", TntTimer.label(59));
        assertEquals("§a§l2.0s", TntTimer.label(41));
        assertEquals("§e§l2.0s", TntTimer.label(40));
        assertEquals("§e§l1.0s", TntTimer.label(21));
        assertEquals("§c§l1.0s", TntTimer.label(20));
        assertEquals("§c§l0.0s", TntTimer.label(1));
    }
}
