/*
 * Plays back a recorded replay. A millisecond position advances with real time scaled by the
 * chosen speed and is mapped to a frame index. That frame is shown either by the video decoder
 * through the ReplayPlayback overlay or, as a fallback, by decoding its JPEG into FrameDraw runs
 * drawn on a cell grid. Each render first advances time, then handles seek-bar dragging, then
 * picks the frame, so a seek shows up in the same render. A background thread exports and opens a
 * video and reports back only through notice.
 */
package dev.zalvozo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Viewer for a replay. The frame is drawn with {@link FrameDraw}; when the video
 *  player is available it is shown over the same area instead. */
public class ReplayViewerScreen extends class_437 {
    private static final int C_BG = 0xFF05070C;
    private static final int C_ACCENT = 0xFF4CC9F0;
    private static final int C_MUTED = 0xFFA9B1CC;
    private static final int C_BAR = 0xFF2C3452;

    /**
     * Side of one grid cell in pixels; the fallback frame is cols*CELL by rows*CELL pixels.
     */
    private static final int CELL = 2;
    private static final double[] SPEEDS = {0.25, 0.5, 1.0, 2.0, 4.0};

    private final class_310 client;
    private final class_437 parent;
    private final ReplayFile file;

    private double pos;                // milliseconds in the replay's timebase
    private boolean playing = true;
    /**
     * Index into SPEEDS; 2 starts playback at 1x.
     */
    private int speedIndex = 2;
    /**
     * Time of the previous advance call; the gap to now is the real time that elapsed.
     */
    private long lastNs;

    /**
     * Frame index currently held in runs; -1 makes the next render load a frame.
     */
    private int shown = -1;
    private FrameDraw.Runs runs;
    private int cols, rows;
    /**
     * Written by the export thread and read during render, hence volatile.
     */
    private volatile String notice = "";
    private class_4185 playButton, speedButton;
    private boolean dragging;

    // Video playback (preferred).
    private boolean sharp;
    private ReplayDecoder decoder;
    private int videoW, videoH;

    public ReplayViewerScreen(class_310 client, class_437 parent, ReplayFile file) {
        super(class_2561.method_43470("Replay"));
        this.client = client;
        this.parent = parent;
        this.file = file;
        this.lastNs = System.nanoTime();
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        int cx = this.field_22789 / 2;
        int y = this.field_22790 - 52;

        // Each add returns the next x, 4 pixels past the button. The play button is placed by hand
        // and x moves by its width of 56 plus the gap. The row is 42+4+42+4+56+4+42+4+42+4+48 =
        // 292 wide, so starting at cx-146 centers it.
        int x = cx - 146;
        x = add("-10s", () -> seek(pos - 10_000), x, y, 42);
        x = add("-5s", () -> seek(pos - 5_000), x, y, 42);
        playButton = btn(this.playing ? "Pause" : "Play", this::togglePlay, x, y, 56);
        x += 60;
        x = add("+5s", () -> seek(pos + 5_000), x, y, 42);
        x = add("+10s", () -> seek(pos + 10_000), x, y, 42);
        // Cycles through the five speeds, wrapping from 4x back to 0.25x, and relabels the button.
        speedButton = btn(speedLabel(), () -> {
            speedIndex = (speedIndex + 1) % SPEEDS.length;
            speedButton.method_25355(class_2561.method_43470(speedLabel()));
        }, x, y, 48);

        btn("Open video", this::openVideo, cx - 150, this.field_22790 - 26, 146);
        btn("§aBack", this::method_25419, cx + 4, this.field_22790 - 26, 146);

        // The frame fits the area above the controls.
        double ar = (double) file.width / file.height;
        double availW = this.field_22789 - 40, availH = this.field_22790 - 120;
        // The smaller of the available width and the height times the aspect ratio keeps the
        // replay's shape. Example: a 16:9 replay on a 480×270 screen gives availW 440, availH 150
        // and usedW min(440, 266.7) = 266.7. That makes 133 cols and 75 rows, or a 266×150 video.
        double usedW = Math.min(availW, availH * ar);
        // The minimums of 20×12 cells and 40×24 pixels keep the frame visible on very small
        // screens.
        cols = Math.max(20, (int) (usedW / CELL));
        rows = Math.max(12, (int) (usedW / ar / CELL));
        videoW = Math.max(40, (int) usedW);
        videoH = Math.max(24, (int) (usedW / ar));
        // A resize changes cols and rows, so the cached runs must be rebuilt.
        this.shown = -1;

        // This runs again on every resize; the null check keeps one decoder instead of opening a
        // new one each time.
        if (ReplayPlayback.usable() && this.decoder == null) {
            this.decoder = new ReplayDecoder(file);
        }
        this.sharp = this.decoder != null;
    }

    private int add(String label, Runnable action, int x, int y, int w) {
        btn(label, action, x, y, w);
        return x + w + 4;
    }

    private class_4185 btn(String label, Runnable action, int x, int y, int w) {
        class_4185 b = class_4185.method_46430(class_2561.method_43470(label), a -> action.run())
                .method_46434(x, y, w, 20).method_46431();
        this.method_37063(b);
        return b;
    }

    private String speedLabel() {
        double s = SPEEDS[speedIndex];
        // Whole speeds print without a decimal: 1.0 gives "1x", 0.25 gives "0.25x".
        return (s == (int) s ? String.valueOf((int) s) : String.valueOf(s)) + "x";
    }

    @Override
    public boolean method_25421() {
        return true;
    }

    @Override
    public void method_25419() {
        ReplayPlayback.hide();
        if (this.decoder != null) this.decoder.close();
        this.decoder = null;
        client.method_1507(parent);
    }

    private void togglePlay() {
        // Pressing Play within 1 ms of the end restarts from 0 instead of stopping again at once.
        if (!playing && pos >= file.durationMs - 1) pos = 0;
        playing = !playing;
        playButton.method_25355(class_2561.method_43470(playing ? "Pause" : "Play"));
    }

    private void seek(double target) {
        // Clamps to [0, durationMs], so the ±5 s and ±10 s buttons stop at the ends.
        pos = Math.max(0.0, Math.min(file.durationMs, target));
    }

    private void openVideo() {
        notice = "Exporting video...";
        // Export may take long, so it runs on a daemon thread that does not keep the JVM alive. A
        // video exported earlier is reused.
        Thread t = new Thread(() -> {
            try {
                Path out = ReplayExport.videoPath(file);
                if (!Files.isRegularFile(out)) out = ReplayExport.exportVideo(file);
                // When the file cannot be opened, its path is copied instead.
                if (ReplayExport.open(out)) {
                    notice = "Opened " + ReplayLibraryScreen.shorten(out.getFileName().toString(), 36);
                } else {
                    ReplayExport.copyPath(out);
                    notice = "Video saved, path copied: "
                            + ReplayLibraryScreen.shorten(out.getFileName().toString(), 30);
                }
            } catch (IOException e) {
                notice = "Could not export the video";
            }
        }, "zalvozo-video-open");
        t.setDaemon(true);
        t.start();
    }

    private void advance() {
        long now = System.nanoTime();
        // Nanoseconds to milliseconds. At 2x, a 16 ms gap moves pos by 32 ms.
        double dt = (now - lastNs) / 1_000_000.0;
        lastNs = now;
        // lastNs is updated even while paused or dragging, so resuming does not add the paused
        // time.
        if (playing && !dragging) {
            pos += dt * SPEEDS[speedIndex];
            // Reaching the end clamps pos, stops playback and sets the button back to Play.
            if (pos >= file.durationMs) {
                pos = file.durationMs;
                playing = false;
                if (playButton != null) playButton.method_25355(class_2561.method_43470("Play"));
            }
        }
    }

    private void loadFrame(int idx) {
        try {
            // ImageIO returns null when no reader handles the bytes. That leaves shown unchanged,
            // so the load is tried again next render.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(file.jpeg(idx)));
            if (img != null) {
                runs = FrameDraw.build(img, cols, rows);
                shown = idx;
            }
        } catch (IOException | RuntimeException e) {
            notice = "A frame could not be read";
            // Marking the index as shown after a failure stops the same broken frame from being
            // retried every render; the previous runs stay drawn.
            shown = idx;
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        advance();
        int w = this.field_22789, h = this.field_22790;
        int cx = w / 2;
        int barX = cx - 150, barY = h - 66, barW = 300;

        // Seek bar.
        if (ClickerLogic.isDown(ClickerStore.MOUSE_BASE)
                && (dragging || (mouseX >= barX && mouseX <= barX + barW
                        && mouseY >= barY - 4 && mouseY <= barY + 14))) {
            // While ClickerLogic reports MOUSE_BASE as down, a drag begun on the bar (with a few
            // pixels of margin) continues even if the mouse leaves it, and seek clamps the result.
            // Example: 75 px into the 300 px bar of a 60 000 ms replay seeks to 15 000 ms.
            dragging = true;
            seek((mouseX - barX) / (double) barW * file.durationMs);
        } else {
            dragging = false;
        }
        int want = file.frameAt((int) pos);

        // If video playback is no longer usable, fall back to JPEG frames.
        if (sharp && !ReplayPlayback.usable()) {
            // Resetting shown makes the JPEG path load the current frame at once.
            sharp = false;
            if (decoder != null) decoder.close();
            decoder = null;
            this.shown = -1;
        }

        ctx.method_25294(0, 0, w, h, 0xF0000000);
        int fw = sharp ? videoW : cols * CELL;
        int fh = sharp ? videoH : rows * CELL;
        // The frame is centered horizontally and vertically in the area above the controls, 16
        // pixels down. A 2-pixel accent border is drawn first, then the background inside it.
        int ox = cx - fw / 2, oy = 16 + (h - 120 - fh) / 2;
        ctx.method_25294(ox - 2, oy - 2, ox + fw + 2, oy + fh + 2, C_ACCENT);
        ctx.method_25294(ox, oy, ox + fw, oy + fh, C_BG);

        if (sharp) {
            // Each render asks the decoder for the wanted frame and keeps the overlay placed over
            // the bordered area.
            decoder.request(want);
            ReplayPlayback.show(ox, oy, fw, fh);
        } else {
            // A JPEG is decoded only when the wanted index changes.
            if (want != shown) loadFrame(want);
            if (runs != null) FrameDraw.draw(ctx, runs, ox, oy, CELL);
        }

        ctx.method_25294(barX, barY, barX + barW, barY + 6, C_BAR);
        // Math.max(1, ...) keeps a zero-length replay from dividing by zero, and the fill is
        // capped at the bar width.
        int fill = (int) (barW * Math.min(1.0, pos / Math.max(1, file.durationMs)));
        ctx.method_25294(barX, barY, barX + fill, barY + 6, C_ACCENT);
        ctx.method_25294(barX + fill - 1, barY - 2, barX + fill + 2, barY + 8, 0xFFFFFFFF);

        ctx.method_27534(this.field_22793,
                class_2561.method_43470(ReplayLibraryScreen.time((int) pos) + " / "
                        + ReplayLibraryScreen.time(file.durationMs)
                        + "   " + ReplayLibraryScreen.shorten(file.title, 30)),
                cx, barY - 12, C_MUTED);

        // Widgets are drawn after the frame and bar, and the notice last so it stays on top.
        super.method_25394(ctx, mouseX, mouseY, delta);
        if (!notice.isEmpty()) {
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("\u00a7e" + notice), cx, h - 76 - 12, 0xFFFFFFFF);
        }
    }
}
