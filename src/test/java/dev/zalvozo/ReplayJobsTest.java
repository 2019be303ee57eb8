/*
 * Runs a live game session to check the replay feature end to end: the always-on buffer and the
 * clips it saves by key or button, quality choices, a long recording from the pause menu, the
 * replay library with its exports and delete, and the viewer screen. Saved files appear under
 * run/fpsreplay in the test folder, so the await helper polls the replays folder until enough
 * files with a name prefix exist. Clipboard checks read through xclip and apply only when no file
 * opener is present or the game reports a copied path.
 */
package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 18 to 21: the replay buffer and clips, long recordings, the library and the viewer. */
class ReplayJobsTest {
    @TempDir
    Path dir;

    private Path replays() {
        return dir.resolve("run/fpsreplay/replays");
    }

    private Path exports() {
        return dir.resolve("run/fpsreplay/exports");
    }

    /** The newest replay file whose name starts with the prefix, once it is written. */
    private ReplayFile await(String prefix, int count) throws Exception {
        // Polls up to 100 times, 100 ms apart, about 10 s in all; count lets a caller wait for its
        // second or third clip.
        for (int i = 0; i < 100; i++) {
            if (Files.isDirectory(replays())) {
                try (Stream<Path> files = Files.list(replays())) {
                    // Names are sorted and the last one is opened.
                    List<Path> found = files.filter(p -> p.getFileName().toString().startsWith(prefix)).sorted().toList();
                    if (found.size() >= count) return ReplayFile.open(found.get(found.size() - 1));
                }
            }
            Game.pause(100);
        }
        throw new AssertionError("no " + count + " " + prefix + " files in " + replays());
    }

    /** What the clipboard holds, as xclip reads it. */
    private static String clipboard() throws Exception {
        // A copy from the export thread is handed to the game thread, which may set it a frame after the notice.
        Game.pause(200);
        // Needs xclip on the PATH; its output is read as UTF-8.
        Process xclip = new ProcessBuilder("xclip", "-o", "-selection", "clipboard").start();
        return new String(xclip.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void openReplayTab(Game game) {
        game.key("Shift_R");
        game.click(">");
        game.click("Replay");
    }

    @Test
    void bufferKeepsTheScreensPicturesAndClipsThemAtEachQuality() throws Exception {
        try (Game game = Game.start(dir, "Steve")) {
            // Lets the buffer hold a couple of seconds before the menu reports it.
            Game.pause(2500);
            openReplayTab(game);
            Matcher buffer = Pattern.compile("Buffer: (\\d+) s").matcher(game.see("^text \"Buffer: "));
            assertTrue(buffer.find() && Integer.parseInt(buffer.group(1)) >= 1, buffer.toString());
            game.key("Escape");
            // K is the default clip key.
            game.key("k");
            ReplayFile clip = await("Clip", 1);
            game.see("^text \"Clip saved: Clip ");
            // 854 × 480 is the window's size, so the clip matches the screen.
            assertEquals(List.of(854, 480, 30), List.of(clip.width, clip.height, clip.fps));
            // 2.5 s of waiting should yield at least 30 frames spanning 1.5 s.
            assertTrue(clip.frames >= 30 && clip.durationMs >= 1500, clip.frames + " frames, " + clip.durationMs + " ms");
            // The screen's own picture: the hotbar's dark slots at the bottom centre, the sky above.
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(clip.jpeg(clip.frames - 1)));
            // Reads the green channel: near 0x40, within 12, at the hotbar, and something else in
            // the sky.
            assertEquals(0x40, picture.getRGB(367, 469) >> 8 & 0xFF, 12);
            assertNotEquals(0x40, picture.getRGB(427, 200) >> 8 & 0xFF);
            openReplayTab(game);
            game.click("Save the last 30 s now");
            await("Clip", 2);
            // Quality steps Medium, High, Low; Low records at 20 fps.
            game.click("Quality: Medium (1080p, 30 fps)");
            game.click("Quality: High (1440p, 30 fps)");
            assertEquals("Quality: Low (720p, 20 fps)", game.button("Quality"));
            Game.pause(1500);
            game.click("Save the last 30 s now");
            assertEquals(20, await("Clip", 3).fps);
            // Off for two seconds and on again: the clip starts with no picture held from before.
            game.click("Always record (last 30 s): ON");
            Game.pause(2000);
            game.click("Always record (last 30 s): OFF");
            Game.pause(1500);
            game.click("Save the last 30 s now");
            ReplayFile resumed = await("Clip", 4);
            // A frame held from before the off time would sit about 2 s before the next one.
            assertTrue(resumed.timeOf(1) - resumed.timeOf(0) <= 1000, resumed.timeOf(1) + " ms");
        }
    }

    @Test
    void longRecordingStartsAndStopsFromThePauseMenu() throws Exception {
        Game.config(dir, "replay.quality=0\n");
        try (Game game = Game.start(dir, "Steve")) {
            // The buffer measures Low's size, then goes off, and Medium is picked with nothing captured.
            Game.pause(1000);
            openReplayTab(game);
            game.click("Always record (last 30 s): ON");
            // Low steps on to Medium, which records at 30 fps.
            game.click("Quality: Low (720p, 20 fps)");
            game.click("Save & Close");
            Game.pause(1500);
            // Escape opens the pause menu, where the recording buttons are.
            game.key("Escape");
            game.click("Start recording");
            game.key("Escape");
            // The banner shows the elapsed time, 1 to 9 s here.
            game.see("^text \"● REC 00:0[1-9]\"");
            game.key("Escape");
            game.click("Stop recording");
            game.see("^text \"Recording saved\"");
            ReplayFile recording = await("Recording", 1);
            assertTrue(recording.frames >= 20, recording.frames + " frames");
            assertEquals(30, recording.fps);
            // Frame times count from the start of the recording, so none is negative.
            assertTrue(recording.timeOf(0) >= 0, recording.timeOf(0) + " ms");
            assertFalse(game.look().stream().anyMatch(l -> l.contains("REC ")));
        }
    }

    @Test
    void libraryListsExportsAndDeletesReplays() throws Exception {
        try (Game game = Game.start(dir, "Steve")) {
            Game.pause(1500);
            game.key("k");
            ReplayFile clip = await("Clip", 1);
            String name = clip.path.getFileName().toString();
            openReplayTab(game);
            game.click("Open replays");
            game.await("^screen Replays");
            game.key("Escape");
            game.send("title");
            game.click("Replay");
            // The library shows the file's name from its sixth character on.
            game.see("^text \"Clip " + name.substring(5, 16));
            // File copies the replay into exports under the same name; Video writes an AVI beside
            // it with .avi added.
            game.click("File");
            assertTrue(Files.isRegularFile(exports().resolve(name)));
            game.click("Video");
            game.see("^text \"Video saved: ");
            Path video = exports().resolve(name + ".avi");
            // With no file manager to show it, the video's path is copied instead.
            boolean opener = Files.isExecutable(Path.of("/usr/bin/xdg-open"));
            if (!opener) assertEquals(video.toString(), clipboard());
            byte[] avi = Files.readAllBytes(video);
            ByteBuffer header = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(avi, 0, 4, StandardCharsets.US_ASCII));
            assertEquals(avi.length - 8, header.getInt(4));
            // After the size come the AVI form type and the first LIST tag.
            assertEquals("AVI LIST", new String(avi, 8, 8, StandardCharsets.US_ASCII));
            game.click("Open folder");
            if (!opener) game.see("^text \"Folder path copied: ");
            // Deleting takes two clicks: X asks, and the red ? confirms.
            game.click("X");
            game.see("^text \"Press the red \\? again to delete ");
            game.click("?");
            game.see("^text \"Deleted Clip ");
            assertFalse(Files.exists(clip.path));
            game.see("^text \"No replays yet\"");
        }
    }

    @Test
    void viewerPlaysPausesSeeksAndDrawsThePicture() throws Exception {
        try (Game game = Game.start(dir, "Steve")) {
            // Three seconds of buffer give the viewer something to play and seek.
            Game.pause(3000);
            game.key("k");
            Path video = exports().resolve(await("Clip", 1).path.getFileName() + ".avi");
            openReplayTab(game);
            game.see("^text \"Clip key: K. Viewer: full quality\"");
            game.click("Open replays");
            game.click("Watch");
            game.await("^screen Replay \\(dev.zalvozo.ReplayViewerScreen\\)");
            // The picture fills 640 x 360 from (107, 16); behind it the screen is near black.
            Game.pause(300);
            // 427, 150 lies inside the 107 to 747 by 16 to 376 picture; a channel sum above 120
            // shows it is not the dark backdrop.
            int rgb = game.screenshot().getRGB(427, 150) & 0xFFFFFF;
            assertTrue((rgb >> 16) + (rgb >> 8 & 0xFF) + (rgb & 0xFF) > 120, Integer.toHexString(rgb));
            game.click("Pause");
            String paused = game.see("^text \"\\d:\\d\\d / ");
            Game.pause(1200);
            // While paused, the time must not move over 1.2 s.
            assertEquals(paused, game.see("^text \"\\d:\\d\\d / "));
            // Seeking back 10 s from under 10 s stops at 0:00.
            game.click("-10s");
            game.see("^text \"0:00 / ");
            game.click("+5s");
            // The speed button steps from 1x to 2x.
            game.click("1x");
            assertTrue(game.buttons().contains("2x"));
            game.click("Play");
            game.see("^text \"0:0[1-3] / ");
            game.click("Pause");
            // Dragging the seek bar (x 277 to 577) to its end shows the full length.
            game.drag(300, 417, 590, 417);
            Matcher time = Pattern.compile("(\\d:\\d\\d) / (\\d:\\d\\d)").matcher(game.see("^text \"\\d:\\d\\d / "));
            assertTrue(time.find() && time.group(1).equals(time.group(2)), time.toString());
            game.click("Open video");
            // With an opener the video opens; otherwise its path is copied and must match the
            // export.
            if (game.see("^text \"(Opened|Video saved, path copied:) Clip ").contains("copied")) {
                assertEquals(video.toString(), clipboard());
            }
        }
    }
}
