package dev.zalvozo;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.lwjgl.glfw.GLFW;

import net.minecraft.class_310;

/** Finished recordings: share the .fpsreplay file, or write a plain video elsewhere. */
public final class ReplayExport {
    /**
     * Empty when idle. It stays at the last percentage if the video write throws.
     */
    public static volatile String progress = "";

    private ReplayExport() {}

    /** Copies the replay file into the export folder. */
    public static Path exportFile(ReplayFile replay) throws IOException {
        Path dir = ReplayRecorder.exportDir();
        Files.createDirectories(dir);
        Path target = dir.resolve(replay.path.getFileName().toString());
        // Replaces a same-named file already in the export folder.
        Files.copy(replay.path, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /** Where the video export of a replay is written, in the export folder. */
    public static Path videoPath(ReplayFile replay) {
        String name = replay.path.getFileName().toString();
        // The match ignores case and the extension is put back, so "Clip.FPSREPLAY" becomes
        // "Clip.fpsreplay.avi".
        if (name.toLowerCase().endsWith(ReplayFile.EXTENSION)) {
            name = name.substring(0, name.length() - ReplayFile.EXTENSION.length());
        }
        return ReplayRecorder.exportDir().resolve(name + ReplayFile.EXTENSION + ".avi");
    }

    public static Path exportVideo(ReplayFile replay) throws IOException {
        Path target = videoPath(replay);
        // The recorded rate, clamped to 10..30 fps (20 when unknown).
        int fps = Math.max(10, Math.min(30, replay.fps > 0 ? replay.fps : 20));
        AviWriter.write(replay, target, fps, (done, total) ->
                progress = "Exporting video " + (done * 100 / total) + "%");
        progress = "";
        return target;
    }

    /** Deletes the recording's file. */
    public static void deleteReplay(ReplayFile replay) throws IOException {
        Files.deleteIfExists(replay.path);
    }

    /** Opens a file or folder with the system's own handler. */
    public static boolean open(Path path) {
        try {
            if (!GraphicsEnvironment.isHeadless()
                    && Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                // Returns true once the file is handed off, not when the handler has opened it.
                Desktop.getDesktop().open(path.toFile());
                return true;
            }
        } catch (Throwable ignored) {
        }
        // Fall back to the platform command so a headless or locked-down JVM still opens it.
        try {
            String os = System.getProperty("os.name", "").toLowerCase();
            ProcessBuilder pb;
            if (os.contains("win")) {
                pb = new ProcessBuilder("explorer", path.toAbsolutePath().toString());
            } else if (os.contains("mac")) {
                pb = new ProcessBuilder("open", path.toAbsolutePath().toString());
            } else {
                pb = new ProcessBuilder("xdg-open", path.toAbsolutePath().toString());
            }
            pb.start();
            // True means only that the process started, not that it opened the path.
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Puts a path on the clipboard as text, through the current GLFW window. */
    public static void copyPath(Path path) {
        try {
            long window = GLFW.glfwGetCurrentContext();
            // 0 means no GLFW context is current on the calling thread (only the game's drawing
            // thread has one), so the copy is handed to the game thread.
            if (window == 0L) {
                class_310.method_1551().execute(() -> copyPath(path));
            } else {
                GLFW.glfwSetClipboardString(window, path.toAbsolutePath().toString());
            }
        } catch (Throwable ignored) {
        }
    }
}
