/*
 * Writes small replay files with ReplayFile.Writer and reads them back through ReplayFile,
 * checking how open treats a file cut mid-frame, one with no frames and one of foreign text, how
 * frameAt picks a frame for a time, and what AviWriter produces from a replay. The AVI checks walk
 * the RIFF layout by byte offset: the hdrl list, the movi chunks and the idx1 index must all agree
 * on sizes.
 */
package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Replay files read back (cut, empty, foreign; the frame at a time) and their AVI export. */
class ReplayFileTest {
    @TempDir
    Path dir;

    /** A replay with one frame per time: frame i is i + 1 bytes of value i. */
    private ReplayFile write(String name, int... times) throws IOException {
        Path file = dir.resolve(name);
        try (ReplayFile.Writer w = new ReplayFile.Writer(file, 64, 36, 20, "Test")) {
            for (int i = 0; i < times.length; i++) {
                byte[] jpeg = new byte[i + 1];
                java.util.Arrays.fill(jpeg, (byte) i);
                w.add(times[i], jpeg);
            }
        }
        // An empty replay cannot open, so with no times the file is written but null is returned.
        return times.length == 0 ? null : ReplayFile.open(file);
    }

    @Test
    void aFileCutInsideAFrameOpensWithTheCompleteOnes() throws Exception {
        // Frames of 1, 2 and 3 bytes at 0, 40 and 90 ms.
        Path file = write("cut.fpsreplay", 0, 40, 90).path;
        // Drop the end marker (12 bytes) and two of the last frame's three bytes.
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
            raf.setLength(raf.length() - 12 - 2);
        }
        ReplayFile f = ReplayFile.open(file);
        // Only the first two frames are whole, so the duration is the last whole frame's time, 40
        // ms.
        assertEquals(2, f.frames);
        assertEquals(40, f.durationMs);
        assertArrayEquals(new byte[]{1, 1}, f.jpeg(1));
    }

    @Test
    void noFramesOrAForeignFileDoNotOpen() throws Exception {
        write("empty.fpsreplay");
        IOException none = assertThrows(IOException.class, () -> ReplayFile.open(dir.resolve("empty.fpsreplay")));
        assertEquals("no frames", none.getMessage());
        try (ReplayFile.Writer w = new ReplayFile.Writer(dir.resolve("zero.fpsreplay"), 64, 36, 20, "")) {
            // A zero-byte picture followed by a one-byte one must leave one frame that opens.
            w.add(0, new byte[0]);
            w.add(50, new byte[]{7});
        }
        assertEquals(1, ReplayFile.open(dir.resolve("zero.fpsreplay")).frames, "an empty picture ended the frames");

        Path other = Files.write(dir.resolve("other.fpsreplay"), "FPSREPLAY2 and more bytes here".getBytes());
        assertFalse(ReplayFile.isReplay(other));
        assertEquals("not a replay file", assertThrows(IOException.class, () -> ReplayFile.open(other)).getMessage());
    }

    @Test
    void frameAtIsTheLastFrameAtOrBeforeTheTime() throws Exception {
        ReplayFile f = write("t.fpsreplay", 0, 100, 250, 251);
        // -5 falls before every frame and still maps to frame 0; 249 maps to 1 because frame 2
        // starts at 250; anything past 251 maps to the last.
        int[] at = {-5, 99, 100, 249, 250, 10_000}, want = {0, 0, 1, 1, 2, 3};
        for (int i = 0; i < at.length; i++) assertEquals(want[i], f.frameAt(at[i]), "at " + at[i]);
    }

    private static String fcc(ByteBuffer b, int at) {
        return new String(new byte[]{b.get(at), b.get(at + 1), b.get(at + 2), b.get(at + 3)});
    }

    @Test
    void aviSizesChunksAndIndexAgree() throws Exception {
        // Frames of 1, 2, 3 bytes at 0, 500 and 1000 ms: 10 fps gives 10 frames.
        Path avi = dir.resolve("out/r.avi");
        assertEquals(10, AviWriter.write(write("r.fpsreplay", 0, 500, 1000), avi, 10, null));
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(avi)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fcc(b, 0));
        // The RIFF size counts everything after its 8-byte header.
        assertEquals(b.capacity() - 8, b.getInt(4));
        // avih data starts at 32, after the 12-byte RIFF header, the 12-byte hdrl list header and
        // 8 bytes of avih header; its total frame count is the fifth int.
        assertEquals(10, b.getInt(48), "avih frame count");
        // The hdrl list data starts at 20 and its size is at 16; 8 more skip the next list's tag
        // and size to land on movi.
        int movi = 20 + b.getInt(16) + 8;
        assertEquals("movi", fcc(b, movi));
        // The movi list size counts from the movi tag, so adding it reaches idx1.
        int idx1 = movi + b.getInt(movi - 4);
        assertEquals("idx1", fcc(b, idx1));
        // 16 bytes per index entry, 10 entries.
        assertEquals(16 * 10, b.getInt(idx1 + 4));
        assertEquals(b.capacity(), idx1 + 8 + 16 * 10);

        int chunk = movi + 4;
        for (int i = 0; i < 10; i++) {
            // Output frame i is at i × 100 ms: 0 to 400 ms show the replay's frame 0, 500 to 900
            // ms frame 1; frame 2 at 1000 ms lies past the last output frame.
            int entry = idx1 + 8 + 16 * i, shown = i < 5 ? 0 : 1;
            // Index offsets are counted from the movi tag.
            assertEquals(chunk, movi + b.getInt(entry + 8), "index offset of frame " + i);
            assertEquals("00dc", fcc(b, chunk));
            assertEquals(shown + 1, b.getInt(chunk + 4));
            assertEquals(shown + 1, b.getInt(entry + 12));
            assertEquals(shown, b.get(chunk + 8), "frame " + i + " shows the frame at or before its time");
            // Odd data is padded to an even length.
            chunk += 8 + shown + 1 + (shown + 1 & 1);
        }
        assertEquals(idx1, chunk);
    }

    @Test
    void aviFrameCountFollowsDurationAndClampedRate() throws Exception {
        ReplayFile replay = write("r.fpsreplay", 0, 2500);
        // 2.5 s at 30 fps is 75 frames; 500 fps gives 150, as 60 per second would; a rate of 0
        // still gives 3, and a single frame with no duration gives 1.
        assertEquals(75, AviWriter.write(replay, dir.resolve("a.avi"), 30, null));
        assertEquals(150, AviWriter.write(replay, dir.resolve("b.avi"), 500, null));
        assertEquals(3, AviWriter.write(replay, dir.resolve("c.avi"), 0, null));
        assertEquals(1, AviWriter.write(write("s.fpsreplay", 0), dir.resolve("d.avi"), 30, null));
    }
}
