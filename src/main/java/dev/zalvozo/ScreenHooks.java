/*
 * Adds extra buttons to game screens right after each one initializes, choosing them by screen
 * type. One type gets Friends and a record toggle, another a Replay button, a third a column of
 * book format buttons. Positions come from existing buttons where possible, found by plain label
 * text or by geometry, and otherwise from fixed offsets based on the screen size. Buttons are
 * added through the ScreenAccessor mixin, and errors are caught so a failed layout leaves the
 * screen usable.
 */
package dev.zalvozo;

import dev.zalvozo.mixin.ScreenAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_473;

/** Client screen hooks: the Friends, record, Replay and book format buttons.
 *  Any failure is swallowed so it never breaks the screen. */
public final class ScreenHooks {
    private static final String SECTION = "\u00a7";

    private ScreenHooks() {
    }

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // One try covers all checks, so an exception in an earlier block skips the later ones
            // for that screen.
            try {
                if (screen instanceof class_433) {
                    addFriendsButton(client, screen, scaledWidth);
                    addRecordButton(client, screen, scaledWidth, scaledHeight);
                }
                if (screen instanceof class_442) {
                    addReplayButton(client, screen, scaledWidth, scaledHeight);
                }
                if (screen instanceof class_473) {
                    addBookPicker(client, screen, scaledWidth, scaledHeight);
                }
            } catch (Throwable ignored) {
            }
        });
    }

    private static void addFriendsButton(class_310 client, class_437 screen,
                                         int scaledWidth) {
        // Pinned 112 pixels from the right edge and 102 wide, so it ends 10 pixels from the edge.
        class_4185 button = class_4185
                .method_46430(class_2561.method_43470("Friends"),
                        b -> client.method_1507(new FriendsScreen(client, screen)))
                .method_46434(scaledWidth - 112, 34, 102, 20)
                .method_46431();
        ((ScreenAccessor) screen).zalvozo$addDrawableChild(button);
    }

    /** Looks for a button on the screen whose text contains the given word (without
     *  codes), so the button can be laid out next to it. */
    private static class_339 findByText(class_437 screen, String needle) {
        try {
            for (class_339 w : Screens.getButtons(screen)) {
                // Formatting codes are stripped and case is lowered, so the needle matches
                // whatever the color or case. The first match wins, and null comes back if none
                // matches or on error.
                String label = ChatTools.plainText(w.method_25369()).toLowerCase(Locale.ROOT);
                if (label.contains(needle)) return w;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static int[] geometry(class_339 w) {
        try {
            // Returns x, y, width, height. A null widget throws inside the try and yields null, so
            // callers can pass findByText's result straight in.
            return new int[]{w.method_46426(), w.method_46427(), w.method_25368(), w.method_25364()};
        } catch (Throwable t) {
            return null;
        }
    }

    private static void addReplayButton(class_310 client, class_437 screen,
                                        int width, int height) {
        // Default position; if there is a "realms" button, go just to its right.
        int x = width / 2 + 104, y = height / 4 + 96, w = 58;
        int[] realms = geometry(findByText(screen, "realms"));
        // Placed 4 pixels right of the realms button's right edge, on the same row.
        if (realms != null) {
            x = realms[0] + realms[2] + 4;
            y = realms[1];
        }
        class_4185 button = class_4185
                .method_46430(class_2561.method_43470("Replay"),
                        b -> client.method_1507(new ReplayLibraryScreen(client, screen)))
                .method_46434(x, y, w, 20)
                .method_46431();
        ((ScreenAccessor) screen).zalvozo$addDrawableChild(button);
    }

    static String recordLabel() {
        // The label reflects the current long-recording state, so it is computed anew whenever it
        // is shown.
        return ReplayRecorder.longRecording() ? "\u00a7cStop recording" : "\u00a7fStart recording";
    }

    private static void addRecordButton(class_310 client, class_437 screen,
                                        int width, int height) {
        // Default: a wide button near the bottom of the screen.
        int x = width / 2 - 102, y = height - 28, w = 204;
        // Go under the lowest button in the central area, if there is room.
        try {
            int maxBottom = -1;
            int[] lowest = null;
            for (class_339 widget : Screens.getButtons(screen)) {
                int[] g = geometry(widget);
                if (g == null) continue;
                int bottom = g[1] + g[3];
                // Only buttons whose left edge lies in the middle half of the width count. With
                // width 400, x must be between 100 and 300.
                if (bottom > maxBottom && g[0] > width / 4 && g[0] < width * 3 / 4) {
                    maxBottom = bottom;
                    lowest = g;
                }
            }
            // The new button goes 4 pixels below the lowest one with its x and width, but only if
            // its 20-pixel height plus the gap still fits on screen.
            if (lowest != null && maxBottom + 24 <= height) {
                x = lowest[0];
                y = maxBottom + 4;
                w = lowest[2];
            }
        } catch (Throwable ignored) {
        }
        // The one-element array lets the click handler reach its own button, which does not exist
        // yet when the lambda is created.
        class_4185[] holder = new class_4185[1];
        holder[0] = class_4185.method_46430(class_2561.method_43470(recordLabel()), b -> {
            // Toggles recording, then relabels from the new state.
            if (ReplayRecorder.longRecording()) ReplayRecorder.stopLong();
            else ReplayRecorder.startLong();
            holder[0].method_25355(class_2561.method_43470(recordLabel()));
        }).method_46434(x, y, w, 20).method_46431();
        ((ScreenAccessor) screen).zalvozo$addDrawableChild(holder[0]);
    }

    static String bookLabel(int index, boolean selected) {
        // The selected entry gets a bold white marker; the others are indented two spaces to line
        // up.
        String prefix = selected ? "\u00A7f\u00A7l> " : "  ";
        return prefix + ZalvoZoConfig.FORMAT_CODES[index]
                + ZalvoZoConfig.FORMAT_NAMES[index];
    }

    /** Color code to insert; an empty code becomes the reset code. */
    static String codeFor(int index) {
        String code = ZalvoZoConfig.FORMAT_CODES[index];
        return code.isEmpty() ? "\u00A7r" : code;
    }

    private static void addBookPicker(class_310 client, class_437 screen,
                                      int width, int height) {
        ZalvoZoConfig cfg = ZalvoZoClient.CONFIG;
        int count = ZalvoZoConfig.FORMAT_NAMES.length;
        int btnW = 96, btnH = 16, gap = 2;
        // The column sits 196 pixels left of center, never closer than 4 pixels to an edge. It is
        // centered vertically by its total height of count × 18.
        int x = Math.max(4, width / 2 - 196);
        int y = Math.max(4, height / 2 - (count * (btnH + gap)) / 2);

        List<class_4185> buttons = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            final int idx = i;
            class_4185 b = class_4185.method_46430(
                            class_2561.method_43470(bookLabel(i, i == cfg.bookFormatIndex)), btn -> {
                                // A click stores the choice, inserts its code into the book,
                                // relabels every button so only this one is marked, and saves.
                                cfg.bookFormatIndex = idx;
                                BookTools.insert(screen, codeFor(idx));
                                for (int j = 0; j < buttons.size(); j++) {
                                    buttons.get(j).method_25355(class_2561.method_43470(bookLabel(j, j == idx)));
                                }
                                ClickerStore.save();
                            })
                    .method_46434(x, y + i * (btnH + gap), btnW, btnH)
                    .method_46431();
            buttons.add(b);
            ((ScreenAccessor) screen).zalvozo$addDrawableChild(b);
        }

        // If a format is already selected and the page is empty, it gets applied
        // right away.
        if (cfg.bookFormatIndex > 0) {
            // Index 0 is never applied automatically, and a null page is left alone.
            String current = BookTools.page(screen);
            if (current != null && current.isEmpty()) {
                BookTools.insert(screen, codeFor(cfg.bookFormatIndex));
            }
        }
    }
}
