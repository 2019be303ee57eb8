package dev.zalvozo;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Records replays in two modes:
 * <ul>
 *   <li><b>clip</b> - a rolling ring buffer of the last {@value #CLIP_SECONDS}
 *   seconds, saved on demand by the replay clip hotkey;</li>
 *   <li><b>long</b> - continuous recording to disk, started and stopped by a
 *   key and stopped automatically at 3 GB.</li>
 * </ul>
 * Frames arrive already compressed as JPEG.
 */
public final class ReplayRecorder {

    /** Seconds of history the clip buffer keeps. */
    public static final int CLIP_SECONDS = 30;

    /** RAM budget for the clip buffer; trims early at extreme resolutions. */
    private static final long RING_BYTE_CAP = 320L * 1024 * 1024;
    /** Each recording file stops here (3 GiB). */
    private static final long LONG_BYTE_CAP = 3L << 30;

    // ---- clip ring buffer ----------------------------------------------------

    private static final ArrayDeque<Frame> RING = new ArrayDeque<>();
    private static long ringBytes;
    private static int ringW;
    private static int ringH;
    private static int ringFps = 20;

    // ---- long recording ------------------------------------------------------

    private static ReplayFile.Writer longWriter;
    private static long longStartMs;
    private static volatile boolean longOn;
    /** Status of the last recorder action, for the banner. */
    private static volatile String lastMessage = "";
    /** Every name newFile has handed out. */
    private static final Set<Path> GIVEN = ConcurrentHashMap.newKeySet();

    private ReplayRecorder() {
    }

    // ---- paths ---------------------------------------------------------------

    public static Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    /** Where saved replays live. */
    public static Path replayDir() {
        return gameDir().resolve("fpsreplay").resolve("replays");
    }

    /** Where exported files and rendered videos land. */
    public static Path exportDir() {
        return gameDir().resolve("fpsreplay").resolve("exports");
    }

    /** Filesystem-safe timestamp for default names. */
    public static String stamp() {
        // Hyphens instead of colons keep the name valid on filesystems that reject colons.
        return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ROOT).format(new Date());
    }

    /** A fresh, non-clashing filename for a recording started now. */
    public static Path newFile(String prefix) {
        Path dir = replayDir();
        String base = prefix + " " + stamp();
        Path candidate = dir.resolve(base + ReplayFile.EXTENSION);
        int n = 2;
        // Existing files and names already handed out are checked, as a clip's writer creates its
        // file later: the first clash becomes " (2)", the next " (3)".
        while (Files.exists(candidate) || !GIVEN.add(candidate)) {
            candidate = dir.resolve(base + " (" + n++ + ")" + ReplayFile.EXTENSION);
        }
        return candidate;
    }

    public static String lastMessage() {
        return lastMessage;
    }

    // ---- clip ring -----------------------------------------------------------

    public static void configure(int fps) {
        synchronized (RING) {
            ringFps = fps;
        }
    }

    public static void clearRing() {
        synchronized (RING) {
            RING.clear();
            ringBytes = 0;
        }
    }

    /** Adds a captured frame to the clip ring and to a running recording. */
    public static void addFrame(long tsMs, int w, int h, byte[] jpeg) {
        synchronized (RING) {
            // ringW and ringH follow every frame even when the buffer is off, so clip() always
            // writes the current size.
            if ((ringW != w || ringH != h) && !RING.isEmpty()) {
                // Resolution changed: old frames cannot mix
                // with new ones inside one file.
                RING.clear();
                ringBytes = 0;
            }
            ringW = w;
            ringH = h;
            // With the buffer off, frames are not kept, but old ones are still trimmed and a long
            // recording still receives every frame.
            if (ClickerStore.replayBuffer) {
                RING.addLast(new Frame(tsMs, jpeg));
                ringBytes += jpeg.length;
            }
            // Keeps 500 ms beyond the clip length so clip(), which takes its own later cutoff,
            // still finds a full 30 s. At tsMs 100000, frames older than 69500 are dropped.
            long keepFrom = tsMs - CLIP_SECONDS * 1000L - 500L;
            // Also drops the oldest frames until the byte cap holds; a single frame over the cap
            // empties the ring.
            while (!RING.isEmpty() && (RING.peekFirst().tsMs < keepFrom || ringBytes > RING_BYTE_CAP)) {
                ringBytes -= RING.pollFirst().jpeg.length;
            }
        }
        // Read once into a local, outside the ring lock, so a concurrent stopLong setting
        // longWriter to null cannot cause a NullPointerException here.
        ReplayFile.Writer writer = longWriter;
        if (longOn && writer != null) {
            try {
                writer.add((int) (tsMs - longStartMs), jpeg);
                // The cap is checked after the write, so a file can end up one frame over 3 GiB.
                if (writer.bytes() > LONG_BYTE_CAP) {
                    stopLong();
                    lastMessage = "Recording stopped: it reached 3 GB";
                    announce();
                }
            } catch (IOException e) {
                stopLong();
                lastMessage = "Recording stopped: could not write the file";
                announce();
            }
        }
    }

    /** Seconds currently held by the clip ring. */
    public static float bufferSeconds() {
        synchronized (RING) {
            if (RING.size() < 2) {
                return 0f;
            }
            return (RING.peekLast().tsMs - RING.peekFirst().tsMs) / 1000f;
        }
    }

    public static long bufferBytes() {
        synchronized (RING) {
            return ringBytes;
        }
    }

    /** Writes the last {@value #CLIP_SECONDS} s of the ring to a library file. */
    public static String clip() {
        List<Frame> frames = new ArrayList<>();
        // Frame tsMs values are compared against this, so they must come from the same
        // System.nanoTime-based millisecond clock, the one startLong also uses.
        long now = System.nanoTime() / 1_000_000L;
        int w, h, fps;
        // Only the frame list is copied under the lock. The JPEG arrays are shared, and the disk
        // write happens on another thread so capture is not blocked.
        synchronized (RING) {
            long cutoff = now - CLIP_SECONDS * 1000L;
            for (Frame f : RING) {
                if (f.tsMs >= cutoff) {
                    frames.add(f);
                }
            }
            w = ringW;
            h = ringH;
            fps = ringFps;
        }
        // Needs at least two frames. The message tells an empty buffer apart from one that is
        // switched off.
        if (frames.size() < 2) {
            lastMessage = ClickerStore.replayBuffer ? "Nothing recorded yet" : "Recording buffer is turned off";
            return lastMessage;
        }
        Path out = newFile("Clip");
        String title = out.getFileName().toString().replace(ReplayFile.EXTENSION, "");
        Thread writer = new Thread(() -> {
            try (ReplayFile.Writer ww = new ReplayFile.Writer(out, w, h, fps, title)) {
                // Timestamps are rebased so the first frame of the clip is at 0 ms.
                long start = frames.get(0).tsMs;
                for (Frame f : frames) {
                    ww.add((int) (f.tsMs - start), f.jpeg);
                }
                lastMessage = "Clip saved: " + title;
            } catch (IOException e) {
                lastMessage = "Could not save the clip";
            }
            announce();
        }, "zalvozo-clip");
        writer.setDaemon(true);
        // Set before the writer starts, so it never overwrites the writer's result. Returns at
        // once; the writer thread reports the final result through lastMessage and the banner.
        lastMessage = "Saving clip...";
        writer.start();
        return "Saving clip...";
    }

    /** Takes the lock ClickerLogic holds while it shows "Saving clip...", so a result is shown after it. */
    private static synchronized void announce() {
        ChatTools.bannerTitle = "Replay";
        ChatTools.bannerBody = lastMessage;
        ChatTools.bannerUntil = System.currentTimeMillis() + 3500;
    }

    // ---- long recording ------------------------------------------------------

    public static boolean longRecording() {
        return longOn;
    }

    /** Starts a continuous recording. Returns a user-facing description. */
    public static synchronized String startLong() {
        if (longOn) {
            return "Already recording";
        }
        ReplayCapture.resetDimensions();
        try {
            int[] dims = ReplayCapture.dimensions();
            Path out = newFile("Recording");
            String title = out.getFileName().toString().replace(ReplayFile.EXTENSION, "");
            // dims holds width, height and frame rate, in the order the Writer constructor takes
            // them.
            longWriter = new ReplayFile.Writer(out, dims[0], dims[1], dims[2], title);
            longStartMs = System.nanoTime() / 1_000_000L;
            longOn = true;
            lastMessage = "Recording started";
        } catch (IOException e) {
            lastMessage = "Could not start recording";
        }
        return lastMessage;
    }

    /** Stops the recording and finalises the file. */
    public static synchronized String stopLong() {
        if (!longOn) {
            return "Not recording";
        }
        // Cleared before closing so addFrame stops handing frames to the writer.
        longOn = false;
        ReplayFile.Writer w = longWriter;
        longWriter = null;
        try {
            if (w != null) {
                w.close();
            }
            lastMessage = "Recording saved";
        } catch (IOException e) {
            lastMessage = "Recording could not be finished";
        }
        announce();
        return lastMessage;
    }

    /** Seconds the current recording has run (0 when not recording). */
    public static int longSeconds() {
        ReplayFile.Writer w = longWriter;
        if (!longOn || w == null) {
            return 0;
        }
        return (int) ((System.nanoTime() / 1_000_000L - longStartMs) / 1000);
    }

    // ---- library -------------------------------------------------------------

    /** Replay files in the replay folder, newest first. */
    public static List<ReplayFile> list() {
        // Newest first by created time. Files must match the extension in any case and pass
        // isReplay; files that fail to open are skipped.
        List<ReplayFile> out = new ArrayList<>();
        Path dir = replayDir();
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path p : stream) {
                if (p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(ReplayFile.EXTENSION)
                        && ReplayFile.isReplay(p)) {
                    try {
                        out.add(ReplayFile.open(p));
                    } catch (IOException ignored) {
                        // Truncated or foreign file: leave it off the list.
                    }
                }
            }
        } catch (IOException ignored) {
            // Unreadable folder: keep whatever was read so far.
        }
        Collections.sort(out, (a, b) -> Long.compare(b.created, a.created));
        return out;
    }

    // ---- hud -----------------------------------------------------------------

    /** The "REC" label's position, shifted past whatever sits top-left. */
    static int[] recPosition(class_310 mc) {
        String text = recText();
        return HudLayout.placeBelow(6, 6, mc.field_1772.method_27525(class_2561.method_43470(text)), 10,
                HudLayout.mainHud(mc), InfoHud.topLeftRect(mc));
    }

    static String recText() {
        int s = longSeconds();
        // Minutes do not wrap into hours: 65 s shows "01:05" and 3700 s shows "61:40".
        return "§c● §fREC " + String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    /** Draws the recording indicator top-left while a long recording runs. */
    public static void hud(class_332 ctx, class_310 mc) {
        if (!longOn) {
            return;
        }
        int[] p = recPosition(mc);
        ctx.method_27535(mc.field_1772, class_2561.method_43470(recText()), p[0], p[1], 0xFFFFFFFF);
    }

    // ---- misc ----------------------------------------------------------------

    static void resetForTests() {
        clearRing();
        longOn = false;
        longWriter = null;
        lastMessage = "";
        ringW = 0;
        ringH = 0;
    }

    private static final class Frame {
        final long tsMs;
        final byte[] jpeg;

        Frame(long tsMs, byte[] jpeg) {
            this.tsMs = tsMs;
            this.jpeg = jpeg;
        }
    }
}
