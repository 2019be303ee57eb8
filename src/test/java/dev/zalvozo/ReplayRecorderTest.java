/*
 * Calls ReplayCapture and ReplayRecorder directly, without a game session, to check picture sizes,
 * the JPEG row flip, that encoded frames keep capture order, the 30.5 s ring, clip saving and long
 * recordings. Both classes keep static state, so each test starts and ends with their test resets,
 * the buffer on at quality 1, and the game folder pointed at the temp folder. Clips are written on
 * another thread, so awaitClip polls the recorder's last message before opening the single Clip
 * file.
 */
package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Capture to recorder: picture size, the JPEG row flip, capture order, the 30 s ring, clips, long recordings. */
class ReplayRecorderTest {
    @TempDir
    Path dir;
    /**
     * The game folder in use before this test, put back in tearDown.
     */
    private Path was;

    @BeforeEach
    void setUp() {
        was = TestClient.gameDir(dir);
        clean();
    }

    @AfterEach
    void tearDown() throws Exception {
        // The encoder is drained before a long recording is stopped and state reset, so a frame
        // still encoding cannot land after the reset.
        ReplayCapture.waitForEncoder();
        ReplayRecorder.stopLong();
        clean();
        TestClient.gameDir(was);
    }

    private static void clean() {
        ReplayCapture.resetForTests();
        ReplayRecorder.resetForTests();
        ClickerStore.replayBuffer = true;
        ClickerStore.replayQuality = 1;
    }

    /**
     * Frame times in these tests use this monotonic millisecond clock.
     */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    /** The clip the writer thread saves, once it says so. */
    private static ReplayFile awaitClip() throws Exception {
        // Waits up to 500 × 10 ms, 5 s.
        for (int i = 0; i < 500 && !ReplayRecorder.lastMessage().startsWith("Clip saved"); i++) Thread.sleep(10);
        assertTrue(ReplayRecorder.lastMessage().startsWith("Clip saved"), ReplayRecorder.lastMessage());
        try (Stream<Path> files = Files.list(ReplayRecorder.replayDir())) {
            List<Path> clips = files.filter(p -> p.getFileName().toString().startsWith("Clip ")).toList();
            assertEquals(1, clips.size(), clips.toString());
            return ReplayFile.open(clips.get(0));
        }
    }

    @Test
    void sizeKeepsTheAspectWithEvenSidesAndNeverUpscales() {
        ClickerStore.replayQuality = 2;
        // Before any screen size is known, quality 2 assumes 2560 × 1440 at 30 fps.
        assertArrayEquals(new int[]{2560, 1440, 30}, ReplayCapture.dimensions(), "guess before measuring");

        // Quality 1 on a 2560 × 1440 screen scales down to 1920 × 1080; quality 2 on an 854 × 480
        // screen stays at the screen size instead of growing.
        ReplayCapture.apply(1, 2560, 1440);
        assertArrayEquals(new int[]{1920, 1080, 30}, ReplayCapture.dimensions());
        ReplayCapture.apply(2, 854, 480);
        assertArrayEquals(new int[]{854, 480, 30}, ReplayCapture.dimensions());
        // A 1001 × 601 screen gives 1002 × 600, even on both sides.
        ReplayCapture.apply(9, 1001, 601);
        assertArrayEquals(new int[]{1002, 600, 30}, ReplayCapture.dimensions());

        // A new size empties the clip ring; the same size keeps it.
        ReplayRecorder.addFrame(1000, 1002, 600, new byte[10]);
        ReplayCapture.apply(2, 1001, 601);
        // The screen size is unchanged, so the 10-byte frame stays.
        assertEquals(10, ReplayRecorder.bufferBytes());
        ReplayCapture.apply(0, 1280, 720);
        assertEquals(0, ReplayRecorder.bufferBytes());
    }

    @Test
    void encodeTurnsBottomUpRowsTopDown() throws Exception {
        byte[] rgba = new byte[16 * 16 * 4];
        // The first rows in are the bottom of the screen: red there, blue on top.
        for (int i = 0; i < rgba.length; i += 4) rgba[i < rgba.length / 2 ? i : i + 2] = (byte) 255;
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(ReplayCapture.encode(16, 16, rgba)));
        // y 2 is near the top of the image and y 13 near the bottom.
        int top = img.getRGB(8, 2), bottom = img.getRGB(8, 13);
        assertTrue((top & 0xFF) > 200 && (top >> 16 & 0xFF) < 60, Integer.toHexString(top));
        assertTrue((bottom >> 16 & 0xFF) > 200 && (bottom & 0xFF) < 60, Integer.toHexString(bottom));
    }

    @Test
    void framesReachTheRecorderInCaptureOrder() throws Exception {
        Random random = new Random(1);
        // Times start 5 s ago so all 12 frames fall inside the clip window.
        long start = now() - 5_000;
        for (int i = 0; i < 12; i++) {
            byte[] rgba = new byte[320 * 240 * 4];
            // Noise takes longer to compress than a flat frame, so frames finish out of order.
            if (i % 3 == 0) random.nextBytes(rgba);
            // Frames go 100 ms apart, so frame i must come out at i × 100 ms from the first.
            ReplayCapture.submitBlocking(start + i * 100L, 320, 240, rgba);
        }
        ReplayCapture.waitForEncoder();
        // clip returns at once; the file is saved on another thread.
        assertEquals("Saving clip...", ReplayRecorder.clip());
        ReplayFile clip = awaitClip();
        assertEquals(12, clip.frames);
        for (int i = 0; i < 12; i++) assertEquals(i * 100, clip.timeOf(i));
    }

    @Test
    void ringKeepsThirtyAndAHalfSecondsOfOneSize() {
        ReplayRecorder.addFrame(500, 64, 36, new byte[3]);
        ReplayRecorder.addFrame(20_000, 64, 36, new byte[5]);
        // The ring now spans 500 to 31000 ms, 30.5 s.
        ReplayRecorder.addFrame(31_000, 64, 36, new byte[7]);
        assertEquals(30.5f, ReplayRecorder.bufferSeconds(), 1e-3);
        // Keeping the 500 ms frame would make 30.501 s, so it is dropped and 20000 to 31001 ms,
        // 11.001 s, remains.
        ReplayRecorder.addFrame(31_001, 64, 36, new byte[11]);
        assertEquals(11.001f, ReplayRecorder.bufferSeconds(), 1e-3);
        assertEquals(5 + 7 + 11, ReplayRecorder.bufferBytes());
        ReplayRecorder.addFrame(31_050, 128, 72, new byte[13]);
        assertEquals(13, ReplayRecorder.bufferBytes(), "a new size starts the ring over");
    }

    @Test
    void clipNeedsFramesAndSavesTheLastThirtySecondsFromZero() throws Exception {
        assertEquals("Nothing recorded yet", ReplayRecorder.clip());
        // With the buffer off a clip is refused even with frames held.
        ClickerStore.replayBuffer = false;
        ReplayRecorder.addFrame(now() - 2000, 64, 36, new byte[3]);
        ReplayRecorder.addFrame(now(), 64, 36, new byte[3]);
        assertEquals("Recording buffer is turned off", ReplayRecorder.clip());

        ClickerStore.replayBuffer = true;
        long t = now();
        // Frames 30.3, 29, 28 and 1 s old; the oldest is outside 30 s.
        for (long ago : new long[]{30_300, 29_000, 28_000, 1_000}) ReplayRecorder.addFrame(t - ago, 64, 36, new byte[3]);
        assertEquals("Saving clip...", ReplayRecorder.clip());
        ReplayFile clip = awaitClip();
        assertEquals(3, clip.frames, "the frame 30.3 s old stays out");
        // Times count from the oldest kept frame: 29 s old at 0, 28 s at 1000, 1 s at 28000.
        assertEquals(List.of(0, 1000, 28_000), List.of(clip.timeOf(0), clip.timeOf(1), clip.timeOf(2)));
        assertEquals(64, clip.width);
    }

    @Test
    void longRecordingWritesARecordingFile() throws Exception {
        assertEquals("Not recording", ReplayRecorder.stopLong());
        assertEquals("Recording started", ReplayRecorder.startLong());
        assertEquals("Already recording", ReplayRecorder.startLong());
        // Frames are added at the current capture size, which the saved file must report.
        int[] dims = ReplayCapture.dimensions();
        long t = now();
        ReplayRecorder.addFrame(t + 100, dims[0], dims[1], new byte[2]);
        ReplayRecorder.addFrame(t + 600, dims[0], dims[1], new byte[3]);
        assertEquals("Recording saved", ReplayRecorder.stopLong());
        // Added after the stop, so the file holds two frames.
        ReplayRecorder.addFrame(t + 900, dims[0], dims[1], new byte[1]);

        List<ReplayFile> saved = ReplayRecorder.list();
        assertEquals(1, saved.size());
        ReplayFile f = saved.get(0);
        assertTrue(f.title.startsWith("Recording "), f.title);
        assertEquals(2, f.frames);
        assertArrayEquals(dims, new int[]{f.width, f.height, f.fps});
        // 600 − 100 = 500 ms between the two frames.
        assertEquals(500, f.timeOf(1) - f.timeOf(0));
        // The first frame came 100 ms after the start, so its time is at least 100; 2 s leaves
        // room for slow runs.
        assertTrue(f.timeOf(0) >= 100 && f.timeOf(0) < 2_000, "from the start of recording: " + f.timeOf(0));
    }
}
