/*
 * Shows a paged radial menu of the registered emotes. rebuild lays out up to eight buttons for the
 * current page on an ellipse around the screen centre, plus Stop and page-turn buttons. The render
 * method draws a dimmed backdrop and an elliptical disk under those buttons. Input comes from
 * button clicks and from pollKeys, which the render method calls every frame to catch fresh
 * presses of the emote key and of digit keys 1–8. The page index is static, so it carries over
 * between openings and is clamped on every rebuild.
 */
package dev.zalvozo;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/** The emote wheel: a translucent radial menu with 8 slot buttons per page plus pagination.
 *  Selects by click or digit key; pressing the emote key again while open closes it. */
public class EmoteWheelScreen extends class_437 {
    private static final int SLOTS = 8;
    private static final int C_DIM = 0x99000000, C_DISK = 0xE00E1018, C_RING = 0xFF2C3452,
            C_ACCENT = 0xFF4CC9F0, C_MUTED = 0xFFA9B1CC;

    private final class_310 client;
    /**
     * Static, so the last viewed page is kept when a new wheel is opened; rebuild clamps it to
     * 0..pages()-1 before use.
     */
    private static int page = 0;
    private boolean prevKey;
    /**
     * Last seen state of digit keys 1–8, indexed by slot, so a held digit triggers only once.
     */
    private final boolean[] prevNum = new boolean[SLOTS];

    private int rx, ry;

    public EmoteWheelScreen(class_310 client) {
        super(class_2561.method_43470("Emotes"));
        this.client = client;
        this.prevKey = ClickerLogic.isDown(ClickerStore.emoteKey); // don't instantly close
    }

    /**
     * Ceiling division of the emote count by eight, never below 1: 36 emotes give (36+7)/8 = 5
     * pages, and an empty list still gives 1.
     */
    static int pages() { return Math.max(1, (Emotes.all().size() + SLOTS - 1) / SLOTS); }

    @Override protected void method_25426() { rebuild(); }
    @Override public boolean method_25421() { return false; }

    private void rebuild() {
        method_37067();
        int cx = this.field_22789 / 2, cy = this.field_22790 / 2;
        // Ellipse radii are clamped to 70..112 horizontally and 48..74 vertically; a 400-wide
        // screen gives min(112, max(70, 140)) = 112.
        rx = Math.min(112, Math.max(70, this.field_22789 / 2 - 60));
        ry = Math.min(74, Math.max(48, this.field_22790 / 2 - 34));
        List<Emote> all = Emotes.all();
        page = Math.max(0, Math.min(page, pages() - 1));
        for (int s = 0; s < SLOTS; s++) {
            int idx = page * SLOTS + s;
            if (idx >= all.size()) continue;
            Emote e = all.get(idx);
            // Slot 0 starts at -π/2, where sin is -1, so it sits above centre; each slot steps π/4
            // clockwise, so s = 2 lands at angle 0, right of centre.
            double ang = -Math.PI / 2 + s * Math.PI / (SLOTS / 2);
            int bx = cx + (int)Math.round(rx * Math.cos(ang));
            int by = cy + (int)Math.round(ry * Math.sin(ang));
            // Each 88×18 button is centred on its ellipse point and labelled with the digit key
            // that also selects it.
            method_37063(class_4185.method_46430(class_2561.method_43470((s + 1) + " §f" + e.name), b -> choose(e))
                    .method_46434(bx - 44, by - 9, 88, 18).method_46431());
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("§cStop"), b -> {
            EmotePlayer.stopLocal(); method_25419();
        }).method_46434(cx - 28, cy - 2, 56, 18).method_46431());
        // Adding pages() before subtracting keeps the modulo non-negative: going back from page 0
        // of 5 gives (0+5-1)%5 = 4.
        method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> { page = (page + pages() - 1) % pages(); rebuild(); })
                .method_46434(cx - 28, cy + 20, 26, 16).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> { page = (page + 1) % pages(); rebuild(); })
                .method_46434(cx + 2, cy + 20, 26, 16).method_46431());
    }

    private void choose(Emote e) { method_25419(); EmotePlayer.playLocal(e); }

    @Override
    public void method_25394(class_332 g, int mx, int my, float pt) {
        // Polled before any drawing, so key presses are checked once per rendered frame while the
        // wheel is open.
        pollKeys();
        int w = this.field_22789, h = this.field_22790, cx = w / 2, cy = h / 2;
        g.method_25294(0, 0, w, h, C_DIM);
        // Translucent disk behind the ring (backdrop, so it sits under the buttons).
        int drx = rx + 52, dry = ry + 34;
        for (int y = -dry; y <= dry; y++) {
            // Row half-width follows the ellipse x = drx·sqrt(1 - y²/dry²): full drx at y = 0 and
            // zero at y = ±dry; Math.max keeps float rounding from producing a negative square
            // root.
            double t = 1 - (y * (double)y) / ((double)dry * dry);
            int half = (int)Math.round(drx * Math.sqrt(Math.max(0, t)));
            g.method_25294(cx - half, cy + y, cx + half, cy + y + 1, C_DISK);
            // One-pixel pieces at both ends of each row trace the ring outline.
            g.method_25294(cx - half, cy + y, cx - half + 1, cy + y + 1, C_RING);
            g.method_25294(cx + half - 1, cy + y, cx + half, cy + y + 1, C_RING);
        }
        g.method_25294(cx - 30, cy - 4, cx + 30, cy - 3, C_ACCENT); // decorative accent (visual only)
        // Buttons are drawn here, after the disk, so they appear on top of it.
        super.method_25394(g, mx, my, pt);
        g.method_27534(field_22793, class_2561.method_43470("§lEMOTES"), cx, cy - 20, C_ACCENT);
        g.method_27534(field_22793,
                class_2561.method_43470((page + 1) + " / " + pages()), cx, cy + 40, C_MUTED);
        // The hint appears whenever sharing is off or the relay is not ready.
        if (!ClickerStore.emoteShare || !FriendsState.relayReady())
            g.method_27534(field_22793, class_2561.method_43470("§8Only you see these. Set a relay to share them"),
                    cx, h - 14, C_MUTED);
    }

    // Direct, edge-triggered key handling: keys 1-8 select a slot, the emote key closes.
    private void pollKeys() {
        boolean down = ClickerLogic.isDown(ClickerStore.emoteKey);
        // A fresh press closes the wheel and returns without updating prevKey, so the digit keys
        // are not checked on that frame.
        if (down && !prevKey) { method_25419(); return; }
        prevKey = down;
        List<Emote> all = Emotes.all();
        for (int s = 0; s < SLOTS; s++) {
            boolean d = ClickerLogic.isDown(GLFW.GLFW_KEY_1 + s);
            if (d && !prevNum[s]) {
                int idx = page * SLOTS + s;
                // A digit for an empty slot on the last page does nothing, but its state is still
                // recorded as held.
                if (idx < all.size()) { choose(all.get(idx)); return; }
            }
            prevNum[s] = d;
        }
    }
}
