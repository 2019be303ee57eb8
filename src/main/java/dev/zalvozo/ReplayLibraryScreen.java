/*
 * Shows a paged list of saved replays, five per page, with actions to watch, export a replay file,
 * export a video, and delete with a two-click confirm. Buttons are rebuilt from the files list and
 * the current page whenever either changes. Rendering only draws the panel, row backgrounds and
 * text, on the same FIRST_Y and STEP grid that rebuild uses for the buttons. The status line shows
 * ReplayExport.progress while it is non-empty, otherwise notice, which the export thread also
 * writes.
 */
package dev.zalvozo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** The replay library: a compact list of saved replays with actions. */
public class ReplayLibraryScreen extends class_437 {
    /**
     * Colours are ARGB; C_DIM's partial alpha darkens whatever is behind the panel.
     */
    private static final int C_DIM = 0xB0000000;
    private static final int C_PANEL = 0xF20E1018;
    private static final int C_HEADER = 0xFF171B2B;
    private static final int C_BORDER = 0xFF2C3452;
    private static final int C_ACCENT = 0xFF4CC9F0;
    private static final int C_WHITE = 0xFFFFFFFF;
    private static final int C_MUTED = 0xFFA9B1CC;
    private static final int C_ROW = 0xFF151A28;

    /**
     * PANEL_W is the outer panel and ROW_W the row and button column; rows start at FIRST_Y and
     * advance by STEP pixels, PAGE rows per page.
     */
    private static final int PANEL_W = 340;
    private static final int ROW_W = 300;
    private static final int FIRST_Y = 60;
    private static final int STEP = 24;
    private static final int PAGE = 5;

    private final class_310 client;
    private final class_437 parent;
    private List<ReplayFile> files = new ArrayList<>();
    private int page;
    /** Two-click delete memory: the path pending deletion, if any. */
    private Path pendingDelete;
    /** The last status message, shown without rebuilding. */
    private volatile String notice = "";
    /** When set, the buttons are rebuilt on the next frame. */
    private volatile boolean dirty;
    /** True while a video is exporting, so only one runs at a time. */
    private boolean busy;

    public ReplayLibraryScreen(class_310 client, class_437 parent) {
        super(class_2561.method_43470("Replays"));
        this.client = client;
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The list is reloaded each time this runs, so replays saved since the last visit appear.
        files = ReplayRecorder.list();
        rebuild();
    }

    @Override
    public boolean method_25421() {
        return true;
    }

    @Override
    public void method_25419() {
        // Returns to the screen that opened this one when there is one, otherwise falls back to
        // the superclass behaviour.
        if (parent != null) {
            client.method_1507(parent);
        } else {
            super.method_25419();
        }
    }

    /**
     * Centres the ROW_W column; a 854-wide screen gives 427 - 150 = 277.
     */
    private int left() {
        return field_22789 / 2 - ROW_W / 2;
    }

    private class_4185 button(String label, class_4185.class_4241 action, int x, int y, int w, int h) {
        class_4185 widget = class_4185.method_46430(class_2561.method_43470(label), action)
                .method_46434(x, y, w, h).method_46431();
        method_37063(widget);
        return widget;
    }

    private void rebuild() {
        method_37067();
        int left = left();
        button("Open folder", b -> openFolder(), left, 34, 146, 20);
        button("Refresh", b -> {
            files = ReplayRecorder.list();
            pendingDelete = null;
            page = 0;
            rebuild();
        }, left + 154, 34, 146, 20);

        // Ceiling division with a floor of 1: 11 files give (11 + 4) / 5 = 3 pages, and 0 files
        // give 1.
        int pages = Math.max(1, (files.size() + PAGE - 1) / PAGE);
        // Clamping keeps subList in bounds after the list shrinks: page 2 with 10 files left
        // becomes page 1.
        page = Math.max(0, Math.min(page, pages - 1));
        // Page 1 of 11 files shows indices 5 to 9.
        List<ReplayFile> shown = files.subList(page * PAGE, Math.min(files.size(), page * PAGE + PAGE));
        for (int i = 0; i < shown.size(); i++) {
            ReplayFile file = shown.get(i);
            int y = FIRST_Y + i * STEP;
            // The four buttons sit in the right half of the row, with 4-pixel gaps, and end at
            // left + 300, the row's right edge.
            int x = left + 150;
            button("Watch", b -> watch(file), x, y, 44, 20);
            button("File", b -> exportFile(file), x + 48, y, 34, 20);
            button("Video", b -> exportVideo(file), x + 86, y, 40, 20);
            // The delete label turns to a question mark only on the row whose path is armed for
            // deletion.
            button(file.path.equals(pendingDelete) ? "§c?" : "§cX", b -> delete(file), x + 130, y, 20, 20);
        }

        if (pages > 1) {
            button("<", b -> {
                // Each arrow clamps the page and rebuilds, so the captured pages count always
                // belongs to the current layout.
                page = Math.max(0, page - 1);
                rebuild();
            }, left, 180, 24, 20);
            button(">", b -> {
                page = Math.min(pages - 1, page + 1);
                rebuild();
            }, left + ROW_W - 24, 180, 24, 20);
        }
        button("§aBack", b -> method_25419(), field_22789 / 2 - 60, field_22790 - 26, 120, 20);
    }

    private void watch(ReplayFile file) {
        client.method_1507(new ReplayViewerScreen(client, this, file));
    }

    private void openFolder() {
        Path dir = ReplayRecorder.replayDir();
        try {
            // The folder is created before opening it; a failure here is ignored and opening is
            // still tried.
            Files.createDirectories(dir);
        } catch (IOException ignored) {
        }
        // Only when opening fails is the path copied and a notice shown; a successful open leaves
        // notice unchanged.
        if (!ReplayExport.open(dir)) {
            ReplayExport.copyPath(dir);
            notice = "Folder path copied: " + shorten(dir.toString(), 40);
        }
    }

    private void exportFile(ReplayFile file) {
        try {
            Path out = ReplayExport.exportFile(file);
            if (!ReplayExport.open(out.getParent())) {
                ReplayExport.copyPath(out);
            }
            notice = "Saved " + shorten(out.getFileName().toString(), 36) + " in fpsreplay/exports";
        } catch (IOException e) {
            notice = "Could not export the file";
        }
    }

    private void exportVideo(ReplayFile file) {
        // busy is set here and cleared by the worker's finally block, so a second request is
        // refused until the first ends.
        if (busy) {
            notice = "A video is already being exported";
            return;
        }
        busy = true;
        notice = "Exporting video...";
        Thread worker = new Thread(() -> {
            try {
                Path out = ReplayExport.exportVideo(file);
                if (!ReplayExport.open(out.getParent())) {
                    ReplayExport.copyPath(out);
                }
                notice = "Video saved: " + shorten(out.getFileName().toString(), 38);
            } catch (IOException e) {
                // Falls back to the word "error" when the exception carries no message.
                notice = "Could not export the video: "
                        + (e.getMessage() == null ? "error" : e.getMessage());
            } finally {
                busy = false;
                // Clearing progress lets render fall back to the notice just written.
                ReplayExport.progress = "";
            }
        }, "zalvozo-video-export");
        // As a daemon, the export thread does not keep the JVM running on exit.
        worker.setDaemon(true);
        worker.start();
    }

    private void delete(ReplayFile file) {
        // The first click arms a row, and a click on a different row re-arms that row instead;
        // only a second click on the same row deletes.
        if (!file.path.equals(pendingDelete)) {
            pendingDelete = file.path;
            notice = "Press the red ? again to delete " + shorten(file.title, 28);
            rebuild();
            return;
        }
        try {
            ReplayExport.deleteReplay(file);
            notice = "Deleted " + shorten(file.title, 30);
        } catch (IOException e) {
            notice = "Could not delete the file";
        }
        // Disarmed and reloaded whether deletion worked or not, so the rows match the folder.
        pendingDelete = null;
        files = ReplayRecorder.list();
        rebuild();
    }

    static String shorten(String s, int max) {
        // Keeps max - 1 characters plus an ellipsis: a 20-character title with max 17 becomes 16
        // characters and an ellipsis.
        return s.length() <= max ? s : s.substring(0, max - 1) + "\u2026";
    }

    static String time(int ms) {
        // 125400 ms gives 125 s, shown as "2:05"; negative values show "0:00".
        int seconds = Math.max(0, ms / 1000);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    static String size(long bytes) {
        // Binary units: 1.5 MiB shows "1.5 MB", 5000 bytes shows "4 KB", and anything under 1 KiB
        // shows "1 KB".
        if (bytes >= 1L << 30) {
            return String.format(Locale.ROOT, "%.1f GB", bytes / (double) (1L << 30));
        }
        if (bytes >= 1L << 20) {
            return String.format(Locale.ROOT, "%.1f MB", bytes / (double) (1L << 20));
        }
        return Math.max(1L, bytes >> 10) + " KB";
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // A pending rebuild runs at the start of a frame, before anything is drawn.
        if (dirty) {
            dirty = false;
            rebuild();
        }
        int sw = this.field_22789;
        int sh = this.field_22790;
        int left = sw / 2 - PANEL_W / 2;
        int right = sw / 2 + PANEL_W / 2;
        int top = 8;
        int bottom = sh - 8;

        graphics.method_25294(0, 0, sw, sh, C_DIM);
        graphics.method_25294(left, top, right, bottom, C_PANEL);
        graphics.method_25294(left, top, right, top + 22, C_HEADER);
        graphics.method_25294(left, top, right, top + 2, C_ACCENT);
        graphics.method_25294(left, top, left + 1, bottom, C_BORDER);
        graphics.method_25294(right - 1, top, right, bottom, C_BORDER);
        graphics.method_25294(left, bottom - 1, right, bottom, C_BORDER);

        // The same count as rebuild's shown sublist, so backgrounds and text line up with the
        // buttons.
        int count = Math.min(PAGE, Math.max(0, files.size() - page * PAGE));
        for (int i = 0; i < count; i++) {
            int y = FIRST_Y + i * STEP;
            graphics.method_25294(left() , y, left() + ROW_W, y + 20, C_ROW);
        }

        // Runs after the row backgrounds so the buttons draw on top of them, with the text drawn
        // last.
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(field_22793, class_2561.method_43470("§lREPLAYS"),
                sw / 2, top + 8, C_ACCENT);

        for (int i = 0; i < count; i++) {
            ReplayFile file = files.get(page * PAGE + i);
            int y = FIRST_Y + i * STEP;
            String title = shorten(file.title, 17);
            graphics.method_27535(field_22793, class_2561.method_43470("§f" + title), left() + 5, y + 3, C_WHITE);
            graphics.method_27535(field_22793,
                    class_2561.method_43470("§7" + time(file.durationMs) + "  " + size(file.size)),
                    left() + 5, y + 12, C_MUTED);
        }

        if (files.isEmpty()) {
            center(graphics, "§7No replays yet", FIRST_Y + 20);
            center(graphics, "§7In game, press " + KeyNames.name(ClickerStore.clipKey)
                    + " to save the last 30 seconds", FIRST_Y + 34);
        }

        // Export progress takes priority over the last notice.
        String status = !ReplayExport.progress.isEmpty() ? ReplayExport.progress : notice;
        if (!status.isEmpty()) {
            center(graphics, "§e" + status, sh - 36);
        }
    }

    private void center(class_332 graphics, String text, int y) {
        graphics.method_27534(field_22793, class_2561.method_43470(text), field_22789 / 2, y, C_WHITE);
    }
}
